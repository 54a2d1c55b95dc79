/*
 * Checks the click counters under a clock that the test advances. nextSnapshot previews the counts
 * the next click would have without storing them; save stores them. In the first test, two saved
 * clicks give a preview of 1/2/2, and one day later the preview is 2/1/3, with the daily count
 * reset and the total carried over. After another two and a half days the test expects day 4 and
 * total 3, because the day-2 preview was never saved. In the dialog test, primary and secondary
 * clicks keep separate daily and total counts, while both move to day 2 together.
 */
package com.zenvivex.patephone.counters;

import static org.junit.Assert.assertEquals;

import com.zenvivex.patephone.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Click counters: a snapshot counts the click only once saved; each new day resets the daily count.
 * The counters' package is instrumented so that their clock is the one the test advances.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.zenvivex.patephone.counters")
public class CountersTest {
    private static void assertSnapshot(long day, long daily, long total, long[] actual) {
        // Compares the values as one "day/daily/total" string, so a failure shows all three
        // numbers at once.
        assertEquals(day + "/" + daily + "/" + total, actual[0] + "/" + actual[1] + "/" + actual[2]);
    }

    /**
     * One overload per snapshot type, because the two Snapshot classes are separate types with the
     * same fields.
     */
    private static long[] of(PlayButtonCounter.Snapshot s) {
        return new long[] {s.dayCount, s.dailyClicks, s.totalClicks};
    }

    private static long[] of(DialogCounter.Snapshot s) {
        return new long[] {s.dayCount, s.dailyClicks, s.totalClicks};
    }

    @Test
    public void playButtonCountsSavedClicksPerDayAndInTotal() {
        PlayButtonCounter counter = PlayButtonCounter.getInstance();
        assertSnapshot(1, 1, 1, of(counter.nextSnapshot()));
        counter.save(counter.nextSnapshot());
        assertSnapshot(1, 2, 2, of(counter.nextSnapshot()));
        counter.save(counter.nextSnapshot());

        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertSnapshot(2, 1, 3, of(counter.nextSnapshot()));
        ShadowSystemClock.advanceBy(Duration.ofDays(2).plusHours(12));
        assertSnapshot(4, 1, 3, of(counter.nextSnapshot()));
    }

    @Test
    public void dialogCountsPrimaryAndSecondaryApartOnOneDayCount() {
        DialogCounter counter = DialogCounter.getInstance();
        counter.savePrimary(counter.nextPrimarySnapshot());
        counter.savePrimary(counter.nextPrimarySnapshot());
        counter.saveSecondary(counter.nextSecondarySnapshot());
        // Two saved primary clicks make the next one the third, while the single secondary save
        // does not count here.
        assertSnapshot(1, 3, 3, of(counter.nextPrimarySnapshot()));
        assertSnapshot(1, 2, 2, of(counter.nextSecondarySnapshot()));

        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertSnapshot(2, 1, 3, of(counter.nextPrimarySnapshot()));
        assertSnapshot(2, 1, 2, of(counter.nextSecondarySnapshot()));
    }
}
