/*
 * Drives the one-time move of the legacy progress table. A SQLite "books" table is created in
 * storage.db and the Preferences flag is cleared. Rerunning Application.onCreate must then copy
 * the row into ProgressStore and set the flag again. After anonymous registration, a second start
 * must leave newer progress untouched, import cloud.json and viewed.json into the listened and
 * history lists, delete both files and send the lists to the server. An explicit upload must then
 * bring the newer progress to the server.
 */
package com.zenvivex.patephone.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ListenedManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The legacy progress table is moved into ProgressStore once, at an app start, and the
 * moved progress is uploaded to the server; so are the old app's listened and history lists.
 */
@RunWith(AppTestRunner.class)
public class ProgressMigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void legacyProgressMovesIntoStoreOnlyOnceAndIsUploaded() throws Exception {
        // The first start found no legacy table and still marked the move as done.
        assertTrue(Preferences.isKvDb(app));

        // The row gives book 1001 state 2, play progress 345 and download progress 100, the three
        // values checked after the start.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("storage.db"), null);
        db.execSQL("CREATE TABLE books (bookid INTEGER, state INTEGER, play_progress INTEGER, down_progress INTEGER)");
        db.execSQL("INSERT INTO books VALUES (1001, 2, 345, 100)");
        db.close();

        // An upgraded install: the flag is not set yet when the app starts.
        Preferences.setKvDb(false, app);
        // Calling onCreate again reruns the app start on the same Application, which now finds the
        // legacy table.
        app.onCreate();
        ProgressStore store = ProgressStore.getInstance();
        assertEquals(2, store.getState(1001));
        assertEquals(345, store.getPlayProgress(1001));
        assertEquals(100, store.getDownProgress(1001));
        assertTrue(Preferences.isKvDb(app));

        AtomicReference<Boolean> registered = new AtomicReference<>();
        UserSessionManager.getInstance().registerAnonymously(registered::set);
        Wait.until("registration", () -> Boolean.TRUE.equals(registered.get()));

        // Later starts leave newer progress alone, and move the old app's lists to the server.
        store.setPlayProgress(1001, 400);
        // Each file holds a JSON array of book objects with an id, in the app's private files
        // directory.
        write("cloud.json", "[{\"id\":1002}]");
        write("viewed.json", "[{\"id\":1003}]");
        app.onCreate();
        // 400 survives because the flag set by the first move keeps the table from being read
        // again, which would bring back 345.
        assertEquals(400, store.getPlayProgress(1001));
        assertEquals(1002, ListenedManager.getInstance().getItems(app).get(0).getId());
        assertEquals(1003, HistoryManager.getInstance().getItems(app).get(0).getId());
        // Both files must be gone after the import, so a later start cannot import them twice.
        assertFalse(new File(app.getFilesDir(), "cloud.json").exists() || new File(app.getFilesDir(), "viewed.json").exists());
        Wait.until("lists on the server", () -> playlist("listened").contains(1002) && playlist("history").contains(1003));

        // The upload is started explicitly, and the test then waits until the server reports 400.
        store.uploadPendingProgress();
        Wait.until("progress on the server", () -> serverProgress(1001) == 400);
    }

    /**
     * Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
     */
    private void write(String name, String json) throws java.io.IOException {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An IOException yields an empty list, so the caller's Wait keeps polling instead of failing.
     */
    private static List<Integer> playlist(String name) {
        List<Integer> ids = new ArrayList<>();
        try {
            for (Book b : ApiClient.getInstance().getApi().getPlaylistProducts(name).execute().body().getBooks()) ids.add(b.getId());
        } catch (java.io.IOException e) {
            // none yet
        }
        return ids;
    }

    /**
     * -1 on a network failure never equals a real progress, so the wait keeps polling.
     */
    private static double serverProgress(int bookId) {
        try {
            return ApiClient.getInstance().getApi().getProgress(bookId).execute().body().getProgress().getProgress();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
