/*
 * Exercises the AdsManager singleton through the running app: playback spending free time until
 * the ResumePlaybackDialogFragment prompt appears, rewards from its watch-ads button, the
 * out-of-app notification, the top-up alarm, offline event caching, and the interstitial before
 * the book screen. The singleton outlives each test while the store under it is emptied, so
 * @Before reopens its storage. Most tests call resetRewardState and then consumeAdBudget to put
 * free time at a known number. runUntil advances the main looper while real time passes for the
 * player's threads, and tapBookOnHome records the interstitial count at the moment BookFragment
 * attaches.
 */
package com.zenvivex.patephone.infrastructure.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.home.BookViewHolder;
import com.zenvivex.patephone.ui.purchase.ResumePlaybackDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** An unpaid user's ads: free time spent while playing, the ad prompt and its reward, the interstitial. */
@RunWith(AppTestRunner.class)
public class AdsFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the same object in every test, which is why freshStore has to reset its
     * storage.
     */
    private final AdsManager ads = AdsManager.getInstance();

    /** A fresh install's ad store: MMKV's shadow is emptied between tests, the singleton is not. */
    @Before
    public void freshStore() {
        // The private storage field is cleared first so that initStorage starts from no storage,
        // as on a fresh install.
        ReflectionHelpers.setField(ads, "storage", null);
        ads.initStorage(app);
    }

    /** Lets the clock run a quarter second at a time (the player's threads run on real time). */
    private static void runUntil(String what, BooleanSupplier condition) {
        // The 40 second limit is wall time, not the looper's shadowed clock.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each pass sleeps 100 ms of real time and then moves the looper 250 ms, so the looper
            // runs about 2.5 times faster than the wall; the 40 s limit covers roughly 100 s of
            // looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * Routed screens are placed in R.id.container, so this is the screen currently shown.
     */
    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void playingSpendsFreeTimeAndAtZeroARewardedAdAddsTenMinutes() {
        MainActivity activity = TestApp.launch().get();
        // Past the first rewarded ad (as after Back on its dialog), with three seconds left.
        ads.resetRewardState();
        // consumeAdBudget returns false while nothing is yet asked of the user; this leaves
        // exactly 3 seconds of free time.
        assertFalse(ads.consumeAdBudget(ads.getFreeTimeLeft() - 3));
        // The ad_event count already received is the baseline that the final wait must exceed.
        int adEvents = ReplacementServer.received("ad_event").size();

        DeepLinkRouter.handleLink("book/1001", activity);
        Wait.until("book screen", () -> screen(activity) instanceof BookFragment && activity.findViewById(R.id.play) != null);
        activity.findViewById(R.id.play).performClick();
        // A one-element array carries the found intent out of the lambda, which may only capture
        // effectively final locals.
        Intent[] start = new Intent[1];
        Wait.until("player service started", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Each getNextStartedService call consumes one intent, so intents for other components
            // are skipped until the PlayerService one or null.
            while (i != null && (i.getComponent() == null || !PlayerService.class.getName().equals(i.getComponent().getClassName()))) {
                i = shadowOf(app).getNextStartedService();
            }
            return (start[0] = i) != null;
        });
        // Robolectric does not run a started service on its own, so the service is built from the
        // captured intent and given its start command here.
        Robolectric.buildService(PlayerService.class, start[0]).create().startCommand(0, 1);

        FragmentManager fm = activity.getSupportFragmentManager();
        // runUntil is used here because the last three seconds are spent by playback in real time.
        runUntil("ads prompt", () -> fm.findFragmentByTag(ResumePlaybackDialogFragment.TAG) != null);
        // The prompt appears only once free time has reached zero.
        assertEquals(0, ads.getFreeTimeLeft());
        // The wait accepts any state other than playing, so paused or stopped both pass.
        runUntil("paused", () -> PlayerService.getPlaybackState() != PlaybackStateCompat.STATE_PLAYING);

        // The button is looked up on the dialog fragment's own view; its reward takes free time
        // from 0 to 600 seconds.
        fm.findFragmentByTag(ResumePlaybackDialogFragment.TAG).getView().findViewById(R.id.watch_ads_button).performClick();
        Wait.until("reward", () -> ads.getFreeTimeLeft() == 600);
        // The prompt comes back after each reward, and each ad adds ten more minutes.
        Wait.until("prompt again", () -> fm.findFragmentByTag(ResumePlaybackDialogFragment.TAG) != null);
        fm.findFragmentByTag(ResumePlaybackDialogFragment.TAG).getView().findViewById(R.id.watch_ads_button).performClick();
        // Second reward: 600 plus another 600 gives 1200.
        Wait.until("second reward", () -> ads.getFreeTimeLeft() == 1200);
        // The reward is also reported, seen as the server's ad_event count rising past the
        // baseline.
        Wait.until("ad event on the server", () -> ReplacementServer.received("ad_event").size() > adEvents);
    }

    @Test
    public void outOfTheAppTheNotificationOfEmptyFreeTimeLeadsToThePrompt() {
        // Pausing and stopping first means free time runs out while the app is in the background.
        TestApp.launch().pause().stop();
        ads.resetRewardState();
        // Spending exactly all of free time returns true, since the budget is used up.
        assertTrue(ads.consumeAdBudget(ads.getFreeTimeLeft()));
        // The notification is looked up under id 1019; its content intent is what a tap would
        // deliver.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1019);
        assertNotNull(notice);

        // The saved intent of the PendingIntent, launched directly, stands in for the user tapping
        // the notification.
        MainActivity activity = TestApp.launch(shadowOf(notice.contentIntent).getSavedIntent()).get();
        Wait.until("ads prompt", () -> activity.getSupportFragmentManager().findFragmentByTag(ResumePlaybackDialogFragment.TAG) != null);
    }

    @Test
    public void theTopUpAlarmReachesItsReceiverWhichPostsTheReminder() throws Exception {
        TestApp.launch();
        ads.resetRewardState();
        // With 100 seconds left an alarm is already scheduled, and its PendingIntent is sent
        // directly instead of waiting for its time.
        assertFalse(ads.consumeAdBudget(ads.getFreeTimeLeft() - 100));
        shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        // idle runs the broadcast's delivery to its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(0);
        assertNotNull(reminder);
        // The reminder's title must be the free_time_increased_format string filled with 10.
        assertEquals(app.getString(R.string.free_time_increased_format, 10), reminder.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startCreatesTheAdsChannelAndSendsEventsKeptWithoutASession() {
        // Reported before any launch and without a session, the event is written to an ads_cache
        // file rather than sent.
        ads.reportEvent("native", "admob");
        Wait.until("event kept in a file", () -> cachedEvents() > 0);
        int sent = ReplacementServer.received("ad_event").size();

        TestApp.launch();
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The first launch has to have created the ads_channel notification channel.
        assertNotNull(notifications.getNotificationChannel("ads_channel"));
        // ensureSession(null) starts getting a session without a callback, so the wait polls for
        // the key.
        UserSessionManager.getInstance().ensureSession(null);
        Wait.until("session", () -> UserSessionManager.getInstance().hasSessionKey());
        // The second launch, now with a session key, sends the kept events; the file count
        // dropping to zero shows the cache is removed once sent.
        TestApp.launch();
        Wait.until("kept event sent", () -> ReplacementServer.received("ad_event").size() > sent && cachedEvents() == 0);
    }

    private int cachedEvents() {
        String[] files = app.getFilesDir().list((dir, name) -> name.startsWith("ads_cache"));
        // list returns null when the directory can't be read, which counts as zero files.
        return files == null ? 0 : files.length;
    }

    /** The first book row in any list under root, or null; else scrolls the outer list down. */
    private static View bookItem(View root, boolean scroll) {
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildViewHolder(list.getChildAt(i)) instanceof BookViewHolder) return list.getChildAt(i);
            }
            // A RecyclerView's own children are not searched further, and only a list without a
            // book row scrolls, by 300 pixels, so a later call can find rows bound lower down.
            if (scroll) list.scrollBy(0, 300);
            return null;
        }
        // Other groups are searched depth first in child order; the first match ends the search,
        // so with scroll on only the lists met before it scroll.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = bookItem(((ViewGroup) root).getChildAt(i), scroll);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first book on the home screen; returns the interstitials shown by the time its screen attached. */
    private int tapBookOnHome(MainActivity activity) {
        // -1 stays if no BookFragment ever attaches, which makes the callers' equality checks
        // fail.
        int[] shownAtBookScreen = {-1};
        // false registers for this manager's fragments only, not for their child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull android.content.Context context) {
                // The count is read as the fragment attaches, so an interstitial shown after the
                // book screen is up is not counted.
                if (f instanceof BookFragment) shownAtBookScreen[0] = ads.getInterstitialShownCount();
            }
        }, false);
        // Polling with scroll on moves the outer list down until a book row is laid out.
        Wait.until("a book on the home screen", () -> bookItem(activity.findViewById(R.id.container), true) != null);
        // A second search without scrolling returns the row just found, leaving the list where it
        // is.
        bookItem(activity.findViewById(R.id.container), false).performClick();
        Wait.until("book screen", () -> screen(activity) instanceof BookFragment);
        // The ads loading indicator must be hidden once the book screen is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.main_ads_loading_indicator).getVisibility());
        return shownAtBookScreen[0];
    }

    @Test
    public void tappingABookShowsTheInterstitialBeforeTheBookScreen() {
        MainActivity activity = TestApp.launch().get();
        int shownBefore = ads.getInterstitialShownCount();
        // Exactly one interstitial is shown between the tap and the book screen attaching.
        assertEquals(shownBefore + 1, tapBookOnHome(activity));
    }

    @Test
    public void subscribersOpenBooksWithoutInterstitial() {
        MainActivity activity = TestApp.launch().get();
        UserSessionManager.getInstance().ensureSession(null);
        Wait.until("anonymous account", () -> UserSessionManager.getInstance().getToken() != null);
        // The anonymous token is marked subscribed for one day (86,400,000 ms) on the replacement
        // server, and the state is then fetched so the client learns of it.
        ReplacementServer.markSubscribed(UserSessionManager.getInstance().getToken(), System.currentTimeMillis() + 86400000L);
        UserSessionManager.getInstance().fetchSubscriptionState(null);
        Wait.until("subscription", () -> UserSessionManager.getInstance().isSubscriptionActive());
        int shownBefore = ads.getInterstitialShownCount();
        // A subscriber sees no interstitial: the count at the book screen equals the one taken
        // before.
        assertEquals(shownBefore, tapBookOnHome(activity));
    }

    @Test
    public void newUsersStartBudgetIsSpentBeforeFreeTime() {
        // On a fresh store the new user has a 20 second budget: 19 leaves one second, the next
        // second spends it and returns true to ask for the first rewarded ad, while free time
        // stays at its full 1800 seconds.
        assertTrue(ads.shouldOfferRewardedAd());
        assertFalse(ads.consumeAdBudget(19));
        assertTrue("budget gone: the first rewarded ad is asked for", ads.consumeAdBudget(1));
        assertEquals(1800, ads.getFreeTimeLeft());
    }
}
