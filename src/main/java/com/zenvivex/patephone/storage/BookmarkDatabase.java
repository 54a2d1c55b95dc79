/*
 * Keeps user bookmarks in a local SQLite file, "bookmarks.db", at schema version 1. The table is
 * created on first open, and the upgrade and downgrade hooks leave existing data as it is.
 * addBookmark opens a writable connection for each insert and closes it afterwards.
 */
package com.zenvivex.patephone.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDatabase extends SQLiteOpenHelper {
    public BookmarkDatabase(Context context) {
        super(context, "bookmarks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY,bookid INTEGER,remoteId INTEGER,title TEXT,timestamp TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addBookmark(String title, int timestamp, int bookId) {
        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        // Under SQLite's TEXT column affinity, this int is stored as text.
        values.put("timestamp", timestamp);
        values.put("title", title);
        // A remoteId of 0 is written for every new bookmark.
        values.put("remoteId", 0);
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("bookmarks", "nullable", values);
        // Closing here means the next call to getWritableDatabase opens a new connection.
        db.close();
    }
}
