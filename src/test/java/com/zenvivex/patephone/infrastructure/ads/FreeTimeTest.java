/*
 * Checks AdsManager's free-time accounting with a clock the test moves: instrumenting the ads
 * package lets ShadowSystemClock.advanceBy reach the manager's time reads. Running out schedules
 * one top-up alarm, whose receiver posts notification 0, and each passing day raises free time to
 * the daily allowance. The subscription test stores an expiration date in Preferences and
 * reinitialises UserSessionManager so that the manager sees the change.
 */
package com.zenvivex.patephone.infrastructure.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.model.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

/**
 * Free listening time: topped up each day (alarm and reminder), not charged while subscribed. The
 * ads package is instrumented so that its clock is the one the test advances.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.zenvivex.patephone.infrastructure.ads")
public class FreeTimeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdsManager ads = AdsManager.getInstance();

    @Test
    public void runningOutSetsTheTopUpAlarmAndEachDayTopsFreeTimeUp() {
        // The allowance in seconds is the config's minutes times 60, so 10 minutes gives 600.
        int daily = RemoteConfigManager.dailyFreeMinutes * 60;
        ads.resetRewardState();
        // Asking one second more than is left returns true and empties free time; it stops at zero
        // rather than going negative.
        assertTrue(ads.consumeAdBudget(ads.getFreeTimeLeft() + 1));
        assertEquals(0, ads.getFreeTimeLeft());
        // Exactly one alarm is scheduled for the top-up.
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // The alarm's reminder.
        new PushAlarmReceiver().onReceive(context, new Intent());
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));

        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
        // One day and a minute later, free time equals the daily allowance.
        assertEquals(daily, ads.getFreeTimeLeft());
        // A top-up raises free time to the allowance, never lowers it.
        ads.grantFifteenMinuteBreak();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // The break sets 900 seconds, and the next day's top-up leaves the larger value, so with a
        // 600 allowance 900 stays.
        assertEquals(Math.max(900, daily), ads.getFreeTimeLeft());
    }

    @Test
    public void nothingIsChargedWhileSubscribed() {
        ads.resetRewardState();
        // The break gives a known starting point of 900 seconds.
        ads.grantFifteenMinuteBreak();
        Preferences.setExpirationDate(new Date(new Date().getTime() + 3600000), context);
        // initialize reloads the stored expiry, an hour ahead, so the session counts as
        // subscribed.
        UserSessionManager.getInstance().initialize(context);
        assertFalse(ads.consumeAdBudget(1));
        // While subscribed, charging one second returns false and leaves 900.
        assertEquals(900, ads.getFreeTimeLeft());

        // The tick that finds the subscription lapsed is still free; charging resumes after it.
        Preferences.setExpirationDate(new Date(new Date().getTime() - 1000), context);
        UserSessionManager.getInstance().initialize(context);
        assertFalse(ads.consumeAdBudget(1));
        assertEquals(900, ads.getFreeTimeLeft());
        assertFalse(ads.consumeAdBudget(1));
        // The next second is charged, taking 900 to 899.
        assertEquals(899, ads.getFreeTimeLeft());
    }
}
