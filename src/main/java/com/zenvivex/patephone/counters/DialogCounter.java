/*
 * Keeps two separate click counters, primary and secondary, in one MMKV store, each with a daily
 * and a total count, plus a day count and day boundary that both share. Each next...Snapshot call
 * rolls the day forward and returns that counter's counts as they would be after this click; the
 * matching save method writes only that counter's pair, so an unsaved snapshot changes nothing.
 * init must run first to open the store and seed missing keys.
 */
package com.zenvivex.patephone.counters;

import android.content.Context;

import com.zenvivex.patephone.helpers.Utils;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.TimeUnit;

public class DialogCounter {

    private volatile static DialogCounter instance;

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
    public static DialogCounter getInstance() {
        DialogCounter localInstance = instance;
        if (localInstance == null) {
            synchronized (DialogCounter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DialogCounter();
                }
            }
        }
        return localInstance;
    }

    private DialogCounter() {

    }

    public void init(Context context) {
        MMKV.initialize(context);
        store = MMKV.mmkvWithID("dialogs", MMKV.SINGLE_PROCESS_MODE, Utils.getEncodedKey(context));

        // dt marks the end of the current day window; seeding it just before now makes the first
        // advanceDay start day 1.
        if (!store.containsKey("dt")) store.encode("dt", System.currentTimeMillis() - 1L);
        if (!store.containsKey("dbbc")) store.encode("dbbc", 0L);
        if (!store.containsKey("tbbc")) store.encode("tbbc", 0L);
        if (!store.containsKey("dc")) store.encode("dc", 0L);

        if (!store.containsKey("dnnbc")) store.encode("dnnbc", 0L);
        if (!store.containsKey("tnnbc")) store.encode("tnnbc", 0L);
    }

    public Snapshot nextSecondarySnapshot() {
        // check if day is advanced
        advanceDay();

        // Don't store immediately; saveSecondary() persists the values
        long dailyClicks = store.getLong("dnnbc", 0L) + 1;
        // Both counters read this same day count.
        long dayCount = store.getLong("dc", 1L);
        long totalClicks = store.getLong("tnnbc", 0L) + 1;
        return new Snapshot(dayCount, dailyClicks, totalClicks);
    }

    /**
     * Writes only the secondary keys; the primary counts and the day count stay as they were.
     */
    public void saveSecondary(Snapshot snapshot) {
        // Store relevant values
        long dailyClicks = snapshot.dailyClicks;
        long totalClicks = snapshot.totalClicks;
        store.encode("dnnbc", dailyClicks);
        store.encode("tnnbc", totalClicks);
    }


    public Snapshot nextPrimarySnapshot() {
        // check if day is advanced
        advanceDay();

        // Don't store immediately; savePrimary() persists the values
        long dailyClicks = store.getLong("dbbc", 0L) + 1;
        long dayCount = store.getLong("dc", 1L);
        long totalClicks = store.getLong("tbbc", 0L) + 1;
        return new Snapshot(dayCount, dailyClicks, totalClicks);
    }

    /**
     * Writes only the primary keys, leaving the secondary counts alone.
     */
    public void savePrimary(Snapshot snapshot) {
        // Store aggregated values
        long dailyClicks = snapshot.dailyClicks;
        long totalClicks = snapshot.totalClicks;
        store.encode("dbbc", dailyClicks);
        store.encode("tbbc", totalClicks);
    }


    private void advanceDay() {
        long timestamp = store.getLong("dt", System.currentTimeMillis() - 1);
        // Each elapsed day clears both daily counts, so a snapshot for one counter also resets the
        // other's daily count once a day boundary has passed; with dt one hour behind now there is
        // one pass, dc goes up by 1 and dt moves 24 hours ahead.
        while (timestamp < System.currentTimeMillis()) {
            timestamp += TimeUnit.DAYS.toMillis(1);
            store.encode("dbbc", 0L);
            store.encode("dnnbc", 0L);
            long dayCount = store.getLong("dc", 0L);
            store.encode("dc", dayCount + 1);
            store.encode("dt", timestamp);
        }
    }
}
