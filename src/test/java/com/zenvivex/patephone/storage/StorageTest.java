/*
 * Checks two storage paths against real SQLite files in the Robolectric environment.
 * BookmarkDatabase rows are added, queried per book with raw SQL and deleted by _id, the way a
 * screen would. LegacyStorageDatabase reads back a books table that the test writes itself, and
 * the last test expects an empty result when no such table was written.
 */
package com.zenvivex.patephone.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.zenvivex.patephone.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks stored, listed per book and deleted; the legacy progress table read back. */
@RunWith(AppTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarksAreStoredListedPerBookAndDeleted() {
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        // Two bookmarks go to book 7 and one to book 8, so the per-book query below must leave out
        // the third row and count 2, not 3.
        bookmarks.addBookmark("Start", 90, 7);
        bookmarks.addBookmark("* * *", 300, 7);
        bookmarks.addBookmark("Other book", 10, 8);

        // Listed and deleted the way the bookmarks screen does it.
        SQLiteDatabase db = bookmarks.getWritableDatabase();
        // The book id is joined into the SQL text. The test takes the first row returned to be the
        // first bookmark added, "Start" at 90.
        try (Cursor cursor = db.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + 7, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Start", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            assertEquals(90, cursor.getInt(cursor.getColumnIndexOrThrow("timestamp")));
            // Deletes by that row's _id, passed as a bound LIKE argument with no wildcards, so
            // only the equal id string matches. Afterwards only book 7's bookmark at 300 is left.
            db.delete("bookmarks", "_id LIKE ?", new String[] {String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))});
        }
        try (Cursor cursor = db.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + 7, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(300, cursor.getInt(cursor.getColumnIndexOrThrow("timestamp")));
        }
        db.close();
    }

    @Test
    public void legacyProgressIsReadBackLaterRowsWinning() {
        // Writes the legacy file directly, at the path the context gives for storage.db, before
        // the reader class is created.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("storage.db"), null);
        db.execSQL("CREATE TABLE books (bookid INTEGER, state INTEGER, play_progress INTEGER, down_progress INTEGER, localtimestamp INTEGER)");
        // Book 5 has two rows. The expected state 3, progress 77/50 and timestamp 333 show that
        // the later row replaces the earlier one, so 3 rows give 2 entries.
        db.execSQL("INSERT INTO books VALUES (5, 1, 10, 0, 111), (9, 2, 42, 100, 222), (5, 3, 77, 50, 333)");
        db.setVersion(2);
        db.close();

        SparseArray<BookProgress> states = new LegacyStorageDatabase(context).loadBookStates();
        assertEquals(2, states.size());
        BookProgress five = states.get(5);
        assertEquals(3, five.state);
        assertEquals(77, five.playProgress);
        assertEquals(50, five.downProgress);
        assertEquals(333L, five.localTimestamp);
        // No column of the legacy table holds a server timestamp, and it is expected back as 0.
        assertEquals(0L, five.serverTimestamp);
        assertEquals(42, states.get(9).playProgress);
    }

    @Test
    public void missingLegacyTableGivesNothing() {
        // With no books table written in this test, loading gives an empty array rather than
        // failing.
        assertEquals(0, new LegacyStorageDatabase(context).loadBookStates().size());
    }
}
