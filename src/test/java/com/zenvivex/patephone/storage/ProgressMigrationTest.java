package com.zenvivex.patephone.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 25: the legacy progress table is moved into ProgressStore once, at an app start, and the
 * moved progress is uploaded to the server.
 */
@RunWith(AppTestRunner.class)
public class ProgressMigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void legacyProgressMovesIntoStoreOnlyOnceAndIsUploaded() throws Exception {
        // The first start found no legacy table and still marked the move as done.
        assertTrue(Preferences.isKvDb(app));

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("storage.db"), null);
        db.execSQL("CREATE TABLE books (bookid INTEGER, state INTEGER, play_progress INTEGER, down_progress INTEGER)");
        db.execSQL("INSERT INTO books VALUES (1001, 2, 345, 100)");
        db.close();

        // An upgraded install: the flag is not set yet when the app starts.
        Preferences.setKvDb(false, app);
        app.onCreate();
        ProgressStore store = ProgressStore.getInstance();
        assertEquals(2, store.getState(1001));
        assertEquals(345, store.getPlayProgress(1001));
        assertEquals(100, store.getDownProgress(1001));
        assertTrue(Preferences.isKvDb(app));

        // Later starts leave newer progress alone.
        store.setPlayProgress(1001, 400);
        app.onCreate();
        assertEquals(400, store.getPlayProgress(1001));

        AtomicReference<Boolean> registered = new AtomicReference<>();
        UserSessionManager.getInstance().registerAnonymously(registered::set);
        Wait.until("registration", () -> Boolean.TRUE.equals(registered.get()));
        store.uploadPendingProgress();
        Wait.until("progress on the server", () -> serverProgress(1001) == 400);
    }

    private static double serverProgress(int bookId) {
        try {
            return ApiClient.getInstance().getApi().getProgress(bookId).execute().body().getProgress().getProgress();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
