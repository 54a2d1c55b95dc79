/*
 * Counts listening seconds per book in a local SQLite table and uploads them to the API in
 * batches. recordProgress adds elapsed time, scaled by playback speed, to a row keyed by bookId.
 * Opening the database starts a 30-second handler loop that runs flushStats, which reads pending
 * rows, subtracts the amounts being sent and uploads them through sendStats. A failed upload adds
 * the amounts back through restoreProgress, and the syncing flag stops a second upload from
 * starting while one is in flight. ADS uses its own file and table; every other StatsType uses
 * "stats".
 */
package com.zenvivex.patephone.infrastructure.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class StatsDatabase extends SQLiteOpenHelper {
    /**
     * Set when a batch is taken for upload, and cleared by the upload callbacks or when nothing is
     * pending; flushStats returns early while it is set.
     */
    private boolean syncing = false;
    private SQLiteDatabase database;
    private final String tableName;
    private final StatsType type;
    /**
     * Created on the constructing thread, so the sync loop runs on that thread's Looper.
     */
    private final Handler handler;

    /**
     * Start of the interval not yet counted, in epoch seconds; 0 means no interval is open, so the
     * next recordProgress only starts timing.
     */
    private long lastUpdateSeconds;
    private final Runnable syncRunnable = new Runnable() {
            @Override
            public void run() {
                flushStats();
                // Reposting inside run keeps the flush repeating every 30 seconds until close
                // removes the callback.
                handler.postDelayed(syncRunnable, 30 * 1000);
            }
        };

    private StatsDatabase(String name, int version, StatsType type, Context context) {
        super(context, name, null, version);
        this.type = type;

        switch (type) {
            case ADS:
                tableName = "stats_ad";
                break;
            default:
                tableName = "stats";
                break;
        }
        handler = new Handler();
        lastUpdateSeconds = 0;
    }

    private void flushStats() {
        // When offline the tick skips the flush, the rows stay, and the next tick tries again.
        if (!Utils.isNetworkAvailable(false, null)) {
            return;
        }

        if (syncing) {
            return;
        }

        syncing = true;

        if (database == null) {
            openDatabase();
        }

        // Rows holding 1 second or less wait until more time builds up.
        Cursor cursor = database.rawQuery("SELECT bookId,progress,downloaded FROM "
                + tableName + " WHERE progress>1", null);

        final List<ApiService.StatsRecord> statsRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("bookId"));
            // getInt truncates the REAL progress value, and only the truncated amount is
            // subtracted below, so any fraction stays in the row.
            int duration = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
            // recordProgress writes 1 here for streamed playback, so the third argument is true
            // only for streamed rows.
            boolean isStreaming = cursor.getInt(
                    cursor.getColumnIndexOrThrow("downloaded")) == 1;
            statsRecords.add(new ApiService.StatsRecord(bookId, duration, isStreaming));
        }
        cursor.close();

        if (statsRecords.size() > 0) {
            database.beginTransaction();
            try {
                for (ApiService.StatsRecord rec : statsRecords) {
                    // Subtracting rather than deleting keeps the row, so later recordProgress
                    // calls keep adding to it and restoreProgress can add the amount back.
                    database.execSQL("UPDATE " + tableName
                            + " SET progress=progress-" + rec.duration
                            + " WHERE bookId=" + rec.product_id);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                // VACUUM runs after the transaction ends because SQLite rejects it inside a
                // transaction.
                database.execSQL("VACUUM");
            }

            sendStats(statsRecords);
        } else {
            // With nothing to send the flag is released here; otherwise the upload callbacks
            // release it.
            syncing = false;
        }
    }

    @Override
    public void close() {
        // Stops the flush loop before closing; the next openDatabase starts it again.
        handler.removeCallbacks(syncRunnable);
        if (database != null) {
            database.close();
        }
        database = null;
    }

    StatsType getType() {
        return type;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // bookId as primary key gives one row per book, which the INSERT OR IGNORE in
        // recordProgress relies on.
        db.execSQL("CREATE TABLE " + tableName +
                " (bookId INTEGER PRIMARY KEY, progress REAL DEFAULT 0," +
                " downloaded INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack the downloaded column; create opens both databases at version 2.
        if (oldVersion == 1) {
            // upgrade to add new column
            db.execSQL("ALTER TABLE " + tableName +
                    " ADD COLUMN downloaded INTEGER DEFAULT 0");
        }
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default, which throws, so opening at a lower
     * version leaves the existing table unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void openDatabase() {
        database = this.getWritableDatabase();
        // Each call posts another loop; within this class it is called only while database is
        // null, so one loop runs per open.
        handler.postDelayed(syncRunnable, 30 * 1000);
    }

    private void sendStats(final List<ApiService.StatsRecord> statsRecords) {
        if (type == StatsType.ADS) {
            ApiClient.getInstance().getApi().sendAdStats(statsRecords)
                    .enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(
                        @NonNull Call<BaseResponse> call,
                        @NonNull Response<BaseResponse> response) {
                    // Success needs an HTTP 2xx response, a body, and the body's own success flag;
                    // anything else restores the seconds for the next flush.
                    boolean retry = !(response.isSuccessful()
                            && response.body() != null
                            && response.body().isSuccess());
                    if (retry) {
                        restoreProgress(statsRecords);
                    }
                    syncing = false;
                }

                @Override
                public void onFailure(@NonNull Call<BaseResponse> call,
                              @NonNull Throwable t) {
                    restoreProgress(statsRecords);
                    syncing = false;
                }
            });
        } else {
            ApiClient.getInstance().getApi().sendWriteDurations(statsRecords)
                    .enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(
                        @NonNull Call<BaseResponse> call,
                        @NonNull Response<BaseResponse> response) {
                    boolean retry = !(response.isSuccessful()
                            && response.body() != null
                            && response.body().isSuccess());
                    if (retry) {
                        restoreProgress(statsRecords);
                    }
                    syncing = false;
                }

                @Override
                public void onFailure(@NonNull Call<BaseResponse> call,
                              @NonNull Throwable t) {
                    restoreProgress(statsRecords);
                    syncing = false;
                }
            });
        }
    }

    /**
     * Both kinds use schema version 2; they differ in file name and, through the constructor, in
     * table name.
     */
    static StatsDatabase create(StatsType type, Context context) {
        if (type == StatsType.ADS) {
            return new StatsDatabase("stats_ad.db", 2, type, context);
        }
        return new StatsDatabase("stats.db", 2, type, context);
    }

    void recordProgress(
            boolean isPaused,
            int bookId,
            boolean isStreaming,
            float playbackSpeed) {
        // A pause, an invalid bookId or no open interval only resets the start time. Paused time
        // is therefore never counted, and the first call after resuming starts a fresh interval.
        if (isPaused || bookId <= 0 || lastUpdateSeconds <= 0) {
            lastUpdateSeconds = System.currentTimeMillis() / 1000L;
            return;
        }

        if (database == null) {
            openDatabase();
        }

        long newUpdateSeconds = System.currentTimeMillis() / 1000L;
        long diffUpdateSeconds = newUpdateSeconds - lastUpdateSeconds;
        // Elapsed seconds are scaled by speed and truncated: 10 s at 1.5x adds 15. When the result
        // is 0, such as 1 s at 0.5x, the start time is kept, so a later call 2 s after it counts
        // 1.
        long increment = (long) (diffUpdateSeconds * playbackSpeed);

        if (increment > 0) {
            lastUpdateSeconds = newUpdateSeconds;

            // Update-then-insert forms an upsert. An existing row gets the increment and the
            // latest downloaded value, and the insert is ignored on the key conflict; a new book
            // matches no row and is inserted. In the reverse order a new row would get the
            // increment twice.
            database.execSQL(
                    "UPDATE OR IGNORE " + tableName
                    + " SET progress=progress+" + increment + ",downloaded="
                    + (isStreaming ? 1 : 0) + " WHERE bookId=" + bookId);

            database.execSQL(
                    "INSERT OR IGNORE INTO " + tableName
                    + " (bookId, progress, downloaded) VALUES (" + bookId + ","
                    + increment + "," + (isStreaming ? 1 : 0) + ")");
        }
    }

    private void restoreProgress(List<ApiService.StatsRecord> statsRecords) {
        // Closed while the upload ran: the seconds go back without starting the flush cycle again.
        boolean closed = database == null;
        if (database == null) {
            database = getWritableDatabase();
        }

        database.beginTransaction();
        try {
            // Adds back exactly what flushStats subtracted, so those seconds go out again on the
            // next flush.
            for (ApiService.StatsRecord rec : statsRecords) {
                database.execSQL("UPDATE " + tableName
                        + " SET progress=progress+" + rec.duration
                        + " WHERE bookId=" + rec.product_id);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            if (closed) {
                close();
            }
        }
    }

    enum StatsType {
        SUBSCRIPTION,
        ADS,
        NONE
    }
}
