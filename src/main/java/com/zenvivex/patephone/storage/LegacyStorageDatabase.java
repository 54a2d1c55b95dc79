/*
 * Reads per-book progress from the old "storage.db" file so it can be moved to the key-value
 * store. Every lifecycle hook does nothing, so this helper never creates or changes a table. It
 * only reads the "books" table that an existing file may hold. loadBookStates turns each row into
 * a BookProgress keyed by book id. A missing table or file makes it return an empty array.
 */
package com.zenvivex.patephone.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

@Deprecated
public class LegacyStorageDatabase extends SQLiteOpenHelper {
    LegacyStorageDatabase(Context context) {
        // Version 2 has to match the version already on disk, because onUpgrade and onDowngrade do
        // nothing.
        super(context, "storage.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //NOOP
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //NOOP
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //NOOP
    }

    SparseArray<BookProgress> loadBookStates() {
        SparseArray<BookProgress> output = new SparseArray<>();
        // Try-with-resources closes both the cursor and the database, even when the read fails
        // partway.
        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("books", null, null, null, null, null, null)) {
            // An empty table skips the loop, because moveToFirst would fail and there would be no
            // row to read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                    BookProgress progress = new BookProgress();
                    progress.state = cursor.getInt(cursor.getColumnIndex("state"));
                    progress.playProgress = cursor.getInt(cursor.getColumnIndex("play_progress"));
                    progress.downProgress = cursor.getInt(cursor.getColumnIndex("down_progress"));
                    // The timestamp columns may be missing from a legacy table; getColumnIndex
                    // then returns -1 and the field stays 0L.
                    if (cursor.getColumnIndex("localtimestamp") != -1) {
                        progress.localTimestamp = cursor.getLong(cursor.getColumnIndex("localtimestamp"));
                    }
                    if (cursor.getColumnIndex("servertimestamp") != -1) {
                        progress.serverTimestamp = cursor.getLong(cursor.getColumnIndex("servertimestamp"));
                    }
                    // If two rows share a bookid, the later row replaces the earlier one.
                    output.put(bookId, progress);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ignore) {
        }
        return output;
    }
}
