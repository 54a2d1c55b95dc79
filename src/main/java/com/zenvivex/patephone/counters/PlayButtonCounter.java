/*
 * Counts play-button clicks per day and in total in its own MMKV store, which keeps them across
 * restarts. init opens the store and seeds missing keys before any other call. nextSnapshot rolls
 * the day forward and returns the counts as they would be after this click, without storing them;
 * save persists the daily and total counts from that snapshot.
 */
package com.zenvivex.patephone.counters;

import android.content.Context;

import com.zenvivex.patephone.helpers.Utils;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.TimeUnit;

public class PlayButtonCounter {

    private volatile static PlayButtonCounter instance;

    private MMKV store;

    public static final class Snapshot {

        public final long dayCount;
        public final long dailyClicks;
        public final long totalClicks;

        Snapshot(long dayCount, long dailyClicks, long totalClicks) {
            this.dayCount = dayCount;
            this.dailyClicks = dailyClicks;
            this.totalClicks = totalClicks;
        }
    }

    /**
     * Double-checked locking on the volatile field keeps a single shared instance across threads.
     */
    public static PlayButtonCounter getInstance() {
        PlayButtonCounter localInstance = instance;
        if (localInstance == null) {
            synchronized (PlayButtonCounter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PlayButtonCounter();
                }
            }
        }
        return localInstance;
    }

    private PlayButtonCounter() {

    }

    public void init(Context context) {
        MMKV.initialize(context);
        store = MMKV.mmkvWithID("play_button", MMKV.SINGLE_PROCESS_MODE, Utils.getEncodedKey(context));

        // dt is the end of the current day window; starting it just before now lets the first
        // advanceDay open day 1.
        if (!store.containsKey("dt")) store.encode("dt", System.currentTimeMillis() - 1L);
        if (!store.containsKey("dbc")) store.encode("dbc", 0L);
        if (!store.containsKey("tbc")) store.encode("tbc", 0L);
        if (!store.containsKey("dc")) store.encode("dc", 0L);
    }

    public Snapshot nextSnapshot() {
        // check if day is advanced
        advanceDay();

        // Don't store immediately; save() persists the values
        long dailyClicks = store.getLong("dbc", 0L) + 1;
        // Read after advanceDay, so it already counts any days that have passed; save leaves it
        // unchanged.
        long dayCount = store.getLong("dc", 1L);
        long totalClicks = store.getLong("tbc", 0L) + 1;
        return new Snapshot(dayCount, dailyClicks, totalClicks);
    }

    public void save(Snapshot snapshot) {
        // Store aggregated values
        long dailyClicks = snapshot.dailyClicks;
        long totalClicks = snapshot.totalClicks;
        store.encode("dbc", dailyClicks);
        store.encode("tbc", totalClicks);
    }

    private void advanceDay() {
        long timestamp = store.getLong("dt", System.currentTimeMillis() - 1);
        // One pass per elapsed day: each pass clears the daily clicks, adds one to the day count
        // and moves dt a day ahead; if dt is 3 days behind, the loop runs 3 times and the day
        // count rises by 3.
        while (timestamp < System.currentTimeMillis()) {
            timestamp += TimeUnit.DAYS.toMillis(1);
            store.encode("dbc", 0L);
            long dayCount = store.getLong("dc", 0L);
            store.encode("dc", dayCount + 1);
            store.encode("dt", timestamp);
        }
    }
}
