/*
 * Runs the app's ads from one lazily created instance that is itself the listener for every
 * interstitial, for the rewarded video and for the custom ad dialogs, and it tracks how much
 * ad-free listening a user has left. initialize must run first: it sets the context, opens the
 * MMKV "ads" store and seeds its defaults, creates one interstitial per unit id and preloads the
 * rewarded video. Show requests store a callback, and the SDK callbacks then update per-day
 * counters in the store, report analytics and build an AdEvent that sendEventTask posts to the
 * server or writes to an "ads_cache" file for uploadCachedEvents to send later. consumeAdBudget
 * spends an ad budget and then the free seconds as playback goes on, and asks for an ad once they
 * run out. A finished rewarded ad grants free time through finishEvent, and advanceFreeTimeDays
 * with an exact alarm adds a daily top-up.
 */
package com.zenvivex.patephone.infrastructure.ads;

import com.zenvivex.patephone.AdUnitIds;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.ui.purchase.ResumePlaybackDialogFragment;
import com.zenvivex.patephone.ui.purchase.SubscriptionDialogFragment;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.ui.MainActivity;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton-class to manage ads.
 */
public class AdsManager extends AdListener implements RewardedVideoAdListener, AdsListener {
    /**
     * Read once into a local by getInstance, so after the first creation a call needs no lock.
     */
    private static volatile AdsManager instance = null;

    public static int resumeDialogsInRow;

    /**
     * Keys into the "ads" store. Each ad kind has a timestamp key holding its next daily
     * checkpoint, a counter for the current day and a day counter, and some also have a running
     * total; readCounters rolls them over and the show callbacks save them.
     */
    private final static String INTER_LOAD_TIMESTAMP = "iat";
    private final static String REWARDED_LOAD_TIMESTAMP = "rat";
    private final static String INTER_SHOW_COUNTER = " iavc";
    private final static String INTER_SHOW_DAILY_COUNTER = " iadc";
    private final static String INTER_SHOW_TOTAL_COUNTER = "iatc";
    private final static String HAS_VIDEO_FINISHED_ONCE = "hvfa";
    private final static String REWARD_VIDEO_SHOW_COUNTER = " ravc";
    private final static String REWARDED_SHOW_DAILY_COUNTER = " radc";
    private final static String REWARD_VIDEO_SHOW_TOTAL_COUNTER = " ratc";
    private final static String INTERSTITIAL_APP_START_TIMESTAMP = "iappt";
    private final static String INTERSTITIAL_APP_START_COUNTER = " iappvc";
    private final static String INTERSTITIAL_APP_START_DAILY_COUNTER = " iappdc";
    private final static String INTERSTITIAL_PLAYER_FAB_TIMESTAMP = "pfat";
    private final static String INTERSTITIAL_PLAYER_FAB_COUNTER = " pfavc";
    private final static String INTERSTITIAL_PLAYER_FAB_DAILY_COUNTER = " pfadc";
    /**
     * Ad budget left, lowered by consumeAdBudget. initStorage seeds it with 20 for users who have
     * not opened the player and with 0 for everyone else.
     */
    private final static String NUMBER_ADS_SHOWN_LEFT_KEY = "naslk";
    /**
     * Free listening time in seconds, and the epoch millisecond of the next daily top-up
     * checkpoint.
     */
    private final static String FREE_TIME_LEFT = "ftl";
    private final static String FREE_SECONDS_UNTIL_TIME = "fsut";

    /**
     * 900 seconds, the free time set by grantFifteenMinuteBreak.
     */
    private final static int REWARDED_INTERVAL_SECONDS = 900;

    // How long to wait for interstitial to load before it's considered missing
    private final static int INTERSTITIAL_TIMEOUT_SECONDS = 3;

    /**
     * Set when an interstitial opens and cleared on close, on load failure and on a new request;
     * the timeout task checks it so that it does not dismiss an ad already on screen.
     */
    private boolean interstitialShowing = false;

    /**
     * True while a subscription was active at the last check; consumeAdBudget charges nothing
     * while it is set and on the first call after it clears.
     */
    private boolean adsSuppressed = false;

    /**
     * How many interstitials have been shown in current session
     */
    private int interstitialShownCount;

    /**
     * Event that is sent to the server (or cached)
     */
    private AdEvent currentEvent;

    /**
     * Is any of the ads showing now?
     */
    private boolean adShowing = false;

    /**
     * Moment when ad has been opened. Used to calculate duration.
     */
    private Date shownAt;

    /**
     * -1 means no unit chosen yet. Each load moves the index one step and clamps it at the last
     * element, so with three units the loads go to 0, 1, 2 and then stay at 2.
     */
    private int rewardedAdIndex = -1;
    private int interstitialIndex = -1;

    /**
     * Each callback is cleared after it has been told the outcome, so it hears about one ad only.
     */
    private RewardCallback rewardedCallback;
    private InterstitialCallback interstitialListener;

    private Context context;

    /**
     * Built once and reused, so the alarm that scheduleFreeTimeAlarm sets and the one cancelAlarm
     * cancels use the same PendingIntent.
     */
    private PendingIntent pushIntent;

    /**
     * Current RewardedVideo instance used to show a rewarded ad.
     */
    private RewardedVideoAd rewardedAd;

    /**
     * Null until initStorage runs; setFreeSeconds checks for that, but the other readers expect it
     * to be set.
     */
    private MMKV storage;
    /**
     * Keep a second load request from starting while one is still running.
     */
    private boolean rewardedLoading = false;
    private boolean interstitialLoading = false;

    /**
     * Reward amount from the current rewarded ad, set by onRewarded or onRewardGranted, and read
     * and reset to 0 when the ad closes, where a value above 0 counts as rewarded.
     */
    private int pendingReward = 0;

    /**
     * Time (ms) when rewarded ad loading was stopped because of an error
     */
    private long rewardedFailedAt = 0;

    /**
     * Position in the fallback sequence of showRewardedOrVideo: 0 shows the video, 1 to 4 show the
     * images ad_1 to ad_4, and 5 wraps back to the video.
     */
    private int videoAdStep = 0;

    /**
     * Fires INTERSTITIAL_TIMEOUT_SECONDS after a load starts. If the ad has not opened by then,
     * the listener gets onDismissed(false) and is dropped, and the loading flag is cleared so a
     * later request can load again. A late load is kept for the next request.
     */
    private final Runnable interstitialTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // When an ad is already on screen the timeout came too late to matter and is ignored.
            if (!interstitialShowing) {
                interstitialLoading = false;
                if (interstitialListener != null) {
                    interstitialListener.onDismissed(false);
                    interstitialListener = null;
                }
            }
        }
    };

    /**
     * Sends the current event or, without a session or on any failure, stores it to a file. The
     * event is taken over and currentEvent and shownAt are cleared before sending, so an event
     * started meanwhile is neither cached nor cleared by this send. Success needs an HTTP success,
     * a body, and a body that reports success.
     */
    private final Runnable sendEventTask = new Runnable() {
        @Override
        public void run() {
            final AdEvent event = currentEvent;
            currentEvent = null;
            shownAt = null;
            if (event == null) return;
            if (UserSessionManager.getInstance().hasSessionKey()) {
                ApiClient.getInstance()
                        .getApi()
                        .trackAd(event)
                        .enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                BaseResponse body;
                                // The body is taken inside the condition, so a failed response
                                // never reads it, and a missing body or one that reports no
                                // success caches the event just as a network failure does.
                                boolean success = response.isSuccessful() && (body = response.body()) != null && body.isSuccess();
                                if (!success) {
                                    cacheEvent(event);
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                                cacheEvent(event);
                            }
                        });
            } else {
                cacheEvent(event);
            }
        }
    };
    /**
     * Both handlers are built with the looper of the thread that creates the instance, so the send
     * task and the interstitial timeout run on that thread.
     */
    private final Handler reportHandler = new Handler();
    private final Handler timeoutHandler = new Handler();

    private List<String> rewardedAdUnitIds = new ArrayList<>();
    private List<InterstitialAd> interstitialAds = new ArrayList<>();

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT for the push alarm receiver; building it needs the
     * context to be set already.
     */
    private PendingIntent getAlarmIntent() {
        if (pushIntent == null) {
            Intent intent = new Intent(context, PushAlarmReceiver.class);
            pushIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pushIntent;
    }

    /**
     * 0 when no budget has been stored.
     */
    private int getAdBudget() {
        return storage.getInt(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
    }

    /**
     * Checking also starts a load when no ad is ready. The index test comes first, so
     * currentInterstitial is not called before any unit has been chosen.
     */
    private boolean isInterstitialReady() {
        boolean ready = (interstitialIndex >= 0) && (currentInterstitial().isLoaded());
        if (!ready) {
            loadInterstitial();
        }
        return ready;
    }

    /**
     * rewardedAd has to exist, which means initialize has run; when no ad is ready this starts a
     * load, subject to the back-off in loadRewardedAd.
     */
    private boolean isRewardedReady() {
        boolean ready = (rewardedAdIndex >= 0) && rewardedAd.isLoaded();
        if (!ready) {
            loadRewardedAd();
        }
        return ready;
    }

    /**
     * Returns without loading while a load runs, while an ad is already loaded, or within 30 s of
     * the last failure. rewardedFailedAt of 0 means there has been no failure, so the gap is huge
     * and loading goes ahead. Example: a failure at time t blocks loads at t+20 s and allows them
     * from just after t+30 s.
     */
    private synchronized void loadRewardedAd() {
        if (rewardedLoading || rewardedAd.isLoaded()) return;
        if (System.currentTimeMillis() - rewardedFailedAt <= TimeUnit.SECONDS.toMillis(30)) return;

        rewardedLoading = true;

        // The unit list must not be empty: then the clamp gives -1 and the lookup below throws.
        rewardedAdIndex++;
        if (rewardedAdIndex >= rewardedAdUnitIds.size()) {
            rewardedAdIndex = rewardedAdUnitIds.size() - 1;
        }

        String adUnitId = currentRewardedUnitId();
        // Requests from the listed test devices get test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("61030745DF83E65C27F7C8BFCE3B7926")
                .addTestDevice("28639FA227F626A3A70DA75FDC24A043")
                .build();
        rewardedAd.loadAd(adUnitId, adRequest);
    }

    /**
     * Replaces the stored free time with 1800 seconds rather than adding to it, and setFreeSeconds
     * reschedules or cancels the top-up alarm to match.
     */
    private void grantThirtyMinuteBreak() {
        setFreeSeconds(1800);
        // The same "fsc" local broadcast follows the free-time updates in finishEvent and
        // consumeAdBudget.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
    }

    private void showAdsNotification() {
        // The tap brings up the existing MainActivity with the "startPlay" extra. The request code
        // is sent both as the PendingIntent code and as an extra.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final int requestCode = 1056;
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("startPlay", true);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Has to match the channel made in createNotificationChannel, or the notification is not
        // shown on Android O and later.
        String channelId = "ads_channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_icon);
        builder.setContentTitle(context.getString(R.string.ads_notification_title));
        builder.setContentText(context.getString(R.string.ads_notification_message));
        builder.setContentIntent(pendingIntent);
        builder.setSound(null);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(Notification.CATEGORY_PROMO);
        }
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Id 1019 is shared with cancelAdsNotification, so a later notification replaces this
            // one and starting an ad removes it.
            manager.notify(1019, notification);
        }
    }

    private synchronized void showStartDialog() {
        final FragmentActivity activity = PatephoneApplication.getMainActivity();
        if (activity == null) return;

        final FragmentManager fm = activity.getSupportFragmentManager();
        final Fragment oldFragment = fm.findFragmentByTag(ResumePlaybackDialogFragment.TAG);
        // A resume dialog already added under this tag is left alone, so repeated prompts do not
        // stack dialogs.
        if (oldFragment != null) {
            return;
        }

        final DialogFragment dialogFragment = new ResumePlaybackDialogFragment();
        try {
            // show can throw when the activity has already saved its state; the dialog is then
            // skipped without an error.
            dialogFragment.show(fm, ResumePlaybackDialogFragment.TAG);
        } catch (Throwable ignored) {}
    }

    private void showRewardedPrompt() {
        final Activity activity = PatephoneApplication.getMainActivity();
        if (activity == null) return;

        // The dialog cannot be cancelled, so the user has to pick a button. Cancel only closes it
        // and keeps rewardedCallback, which is then not called.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.ads_notification_title));
        dialog.setMessage(activity.getString(R.string.rewarded_alert_message));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (d, which) -> {
            d.dismiss();
            rewardedAd.show();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (d, which) -> d.dismiss());
        dialog.show();
    }

    private synchronized void showContinueDialog() {
        final AppCompatActivity activity = PatephoneApplication.getMainActivity();
        if (activity == null) return;

        final FragmentManager fm = activity.getSupportFragmentManager();
        // Same rule as showStartDialog: one subscription dialog at a time, found by its tag.
        final Fragment oldFragment = fm.findFragmentByTag(SubscriptionDialogFragment.TAG);
        if (oldFragment != null) {
            return;
        }

        final DialogFragment dialogFragment = SubscriptionDialogFragment.newInstance(
                "First dialog after 20 seconds",
                R.string.continue_with_ads,
                true,
                false,
                () -> {
                    // On confirmation the preference is set before any ad is requested, and an ad
                    // then comes from the rewarded unit or from the custom fallback.
                    Preferences.setLalalaLululu(true, activity);
                    showRewardedOrVideo();
                }
        );
        try {
            dialogFragment.show(fm, SubscriptionDialogFragment.TAG);
        } catch (Throwable ignored) {}
    }

    private void showRewardedOrVideo() {
        // A ready SDK rewarded ad wins; otherwise the custom dialogs are used, with this manager
        // as their AdsListener.
        if (isRewardedReady()) {
            rewardedAd.show();
        } else {
            FragmentActivity activity = PatephoneApplication.getMainActivity();
            if (activity == null) {
                return;
            }
            if (videoAdStep == 0) {
                videoAdStep++;
                CustomAdsDialogFragment.newInstance(R.raw.video_ad_1, true, this)
                        .show(activity.getSupportFragmentManager(), CustomAdsDialogFragment.TAG);
            } else if (videoAdStep < 5) {
                // The drawable is looked up by name in the R class, so ad_1 to ad_4 must exist
                // there.
                int drawableId = Utils.getStaticIntField("ad_" + videoAdStep, R.drawable.class);
                CustomAdsDialogFragment.newInstance(drawableId, false, this)
                        .show(activity.getSupportFragmentManager(), CustomAdsDialogFragment.TAG);
                videoAdStep++;
            } else {
                // After ad_4 the step goes back to 0, and the recursive call shows the video at
                // once. isRewardedReady is false again at that point, so there is only one more
                // level of recursion.
                videoAdStep = 0;
                showRewardedOrVideo();
            }
        }
    }

    /**
     * Parses one cached file as an AdEvent with Gson. Any failure, whether the file is missing,
     * unreadable or holds broken JSON, returns null, and uploadCachedEvents then skips that file
     * and leaves it in place.
     */
    private AdEvent readCachedEvent(String filename) {
        try (FileInputStream fis = context.openFileInput(filename)) {
            InputStreamReader streamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            Type type = new TypeToken<AdEvent>() {}.getType();
            AdEvent result = new Gson().fromJson(bufferedReader, type);
            streamReader.close();
            return result;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private void cancelAdsNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(1019);
        }
    }

    private void cancelAlarm() {
        // Cancels through the shared PendingIntent from getAlarmIntent so that it matches the
        // scheduled alarm.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent());
    }

    /**
     * Moves the checkpoint forward one day at a time until it is in the future, topping up the
     * free time on each pass without ever lowering it. Example: a checkpoint 2.5 days in the past
     * gives three passes; the first raises the free time to dailyFreeMinutes * 60 if it was lower,
     * the later two leave it alone, and the new checkpoint ends up half a day ahead.
     */
    private void advanceFreeTimeDays() {
        long until = storage.getLong(FREE_SECONDS_UNTIL_TIME, 0);
        while (until < System.currentTimeMillis()) {
            until += TimeUnit.DAYS.toMillis(1);
            int freeTimeLeft = storage.getInt(FREE_TIME_LEFT, 0);
            int freeMinutes = RemoteConfigManager.dailyFreeMinutes;
            if (freeTimeLeft < freeMinutes * 60) {
                // The top-up equals the daily allowance and is not below it, so setFreeSeconds
                // cancels the alarm here instead of scheduling one.
                setFreeSeconds(freeMinutes * 60);
            }
            storage.encode(FREE_SECONDS_UNTIL_TIME, until);
        }
    }

    /**
     * Needs an index of 0 or more, which the load methods set before any caller gets here.
     */
    private InterstitialAd currentInterstitial() {
        return interstitialAds.get(interstitialIndex);
    }

    private String currentRewardedUnitId() {
        return rewardedAdUnitIds.get(rewardedAdIndex);
    }

    /**
     * Private, so there is only the instance from getInstance; its fields stay empty until
     * initialize.
     */
    private AdsManager() {
    }

    /**
     * Double-checked locking: the volatile field is read again under the class lock, so two
     * threads racing on the first call create only one manager.
     */
    public static AdsManager getInstance() {
        AdsManager result = instance;
        if (result == null) {
            synchronized (AdsManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new AdsManager();
                }
            }
        }
        return result;
    }

    /**
     * startAds, resumeAds, pauseAds, stopAds and releaseAds pass the activity lifecycle on to
     * Chartboost, and where it applies to the rewarded video.
     */
    public void stopAds(Activity activity) {
        Chartboost.onStop(activity);
    }

    /**
     * Drops the listener without calling onDismissed and stops the timeout. An ad that is already
     * loaded stays available for the next request.
     */
    public void resetInterstitial() {
        interstitialListener = null;
        timeoutHandler.removeCallbacks(interstitialTimeoutTask);
        interstitialShowing = false;
        interstitialLoading = false;
    }

    /**
     * Only Android O and later have channels. The channel has low importance with no lights,
     * vibration or badge, and its id is the "ads_channel" used by showAdsNotification.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.ads_notifications_channel_description);

            NotificationChannel channel = new NotificationChannel("ads_channel", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    public void deleteNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.deleteNotificationChannel("ads_channel");
            }
        }
    }

    /**
     * Applies any daily top-ups that are due before reading, so it can write to the store and
     * change the alarm.
     */
    public int getFreeTimeLeft() {
        advanceFreeTimeDays();
        return storage.getInt(FREE_TIME_LEFT, 0);
    }

    /**
     * In seconds, as stored, before any pending daily top-up.
     */
    public int getStoredFreeTime() {
        return storage.getInt(FREE_TIME_LEFT, 0);
    }

    /**
     * Counts interstitial openings since the last resetShownCount; it is kept only in memory.
     */
    public int getInterstitialShownCount() {
        return interstitialShownCount;
    }

    public boolean hasFreeTime() {
        return getFreeTimeLeft() > 0;
    }

    /**
     * True while ad budget is left, or before the user's first rewarded ad has finished.
     */
    public boolean shouldOfferRewardedAd() {
        return getAdBudget() > 0 || !storage.getBoolean(HAS_VIDEO_FINISHED_ONCE, false);
    }

    public boolean isAdShowing() {
        return adShowing;
    }

    /**
     * Moves to the next unit and clamps, as loadRewardedAd does, so it is the newly chosen unit
     * whose state is checked. A loaded ad is shown only when a listener is waiting; with no
     * listener it stays loaded for a later request. If not loaded and no load is running, a load
     * starts.
     */
    public synchronized void loadInterstitial() {
        interstitialIndex++;
        if (interstitialIndex >= interstitialAds.size()) {
            interstitialIndex = interstitialAds.size() - 1;
        }

        if (currentInterstitial().isLoaded()) {
            if (interstitialListener != null) {
                currentInterstitial().show();
            }
        } else if (!interstitialLoading) {
            interstitialLoading = true;
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("61030745DF83E65C27F7C8BFCE3B7926")
                    .addTestDevice("28639FA227F626A3A70DA75FDC24A043")
                    .build();
            currentInterstitial().loadAd(adRequest);
            // The timeout is armed only for a listener willing to wait. Any earlier pending
            // timeout is removed first, so only one is queued.
            if (interstitialListener != null && interstitialListener.waitForLoad()) {
                timeoutHandler.removeCallbacks(interstitialTimeoutTask);
                timeoutHandler.postDelayed(interstitialTimeoutTask, TimeUnit.SECONDS.toMillis(INTERSTITIAL_TIMEOUT_SECONDS));
            }
        }
    }

    // AdListener

    @Override
    public void onAdClicked() {
        Analytics.reportAdmobEvent("Interstitial clicked");
        reportEvent("interstitial", "admob");
        if (interstitialListener != null) {
            if (interstitialListener.isAppStart()) {
                Analytics.trackAdmobInterstitialClick(context.getApplicationContext(), "app_start");
            } else if (interstitialListener.isPlayerFab()) {
                Analytics.trackAdmobInterstitialClick(context.getApplicationContext(), "player_fab");
            } else {
                Analytics.trackAdmobInterstitialClick(context.getApplicationContext(), "in_app");
            }
        } else {
            Analytics.trackAdmobInterstitialClick(context.getApplicationContext(), "default");
        }
    }

    @Override
    public void onAdClosed() {
        Analytics.reportAdmobEvent("Interstitial closed");
        finishEvent("interstitial", "admob", true, false);
        if (interstitialListener != null) {
            interstitialListener.onDismissed(true);
            interstitialListener = null;
        }
        interstitialShowing = false;
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        interstitialLoading = false;
        timeoutHandler.removeCallbacks(interstitialTimeoutTask);

        if (interstitialListener != null && interstitialListener.isAppStart()) {
            ShowCounter counters = readCounters(INTERSTITIAL_APP_START_TIMESTAMP, INTERSTITIAL_APP_START_COUNTER, INTERSTITIAL_APP_START_DAILY_COUNTER, null);
            String adName = String.format(Locale.US, "Interstitial on app start failed to load (day %d, ad %d)", counters.day, counters.counter);
            Analytics.reportAdmobErrorEvent(adName, errorCode);
        } else if (interstitialListener != null && interstitialListener.isPlayerFab()) {
            ShowCounter counters = readCounters(INTERSTITIAL_PLAYER_FAB_TIMESTAMP, INTERSTITIAL_PLAYER_FAB_COUNTER, INTERSTITIAL_PLAYER_FAB_DAILY_COUNTER, null);
            String adName = String.format(Locale.US, "Interstitial on player FAB click failed to load (day %d, ad %d)", counters.day, counters.counter);
            Analytics.reportAdmobErrorEvent(adName, errorCode);
        } else {
            ShowCounter counters = readCounters(INTER_LOAD_TIMESTAMP, INTER_SHOW_COUNTER, INTER_SHOW_DAILY_COUNTER, INTER_SHOW_TOTAL_COUNTER);
            String adName = String.format(Locale.US, "Interstitial failed to load (day %d, ad %d)", counters.day, counters.counter);
            Analytics.reportAdmobErrorEvent(adName, errorCode);
        }

        // A waiting listener learns that nothing was shown and is dropped.
        if (interstitialListener != null) {
            interstitialListener.onDismissed(false);
            interstitialListener = null;
        }
        interstitialShowing = false;
    }

    @Override
    public void onAdLoaded() {
        interstitialLoading = false;
        Analytics.reportAdmobEvent("Interstitial loaded");
        // Cancel timeout task
        timeoutHandler.removeCallbacks(interstitialTimeoutTask);
        if (interstitialListener != null) {
            // An ad is shown only while the main activity exists; otherwise the listener is told
            // nothing was shown.
            if (PatephoneApplication.getMainActivity() != null) {
                currentInterstitial().show();
            } else {
                interstitialListener.onDismissed(false);
                interstitialListener = null;
                interstitialShowing = false;
            }
        }
    }

    @Override
    public void onAdOpened() {
        adShowing = true;
        if (interstitialListener != null) {
            if (interstitialListener.isAppStart()) {
                ShowCounter counters = readCounters(INTERSTITIAL_APP_START_TIMESTAMP, INTERSTITIAL_APP_START_COUNTER, INTERSTITIAL_APP_START_DAILY_COUNTER, null);
                storage.encode(INTERSTITIAL_APP_START_COUNTER, storage.getInt(INTERSTITIAL_APP_START_COUNTER, 0) + 1);
                Analytics.reportAdmobEvent(String.format(Locale.US, "Interstitial on app start (day %d, ad %d) shown", counters.day, counters.counter));
                Analytics.trackAdmobInterstitialShow(context.getApplicationContext(), "app_start");
            } else if (interstitialListener.isPlayerFab()) {
                ShowCounter counters = readCounters(INTERSTITIAL_PLAYER_FAB_TIMESTAMP, INTERSTITIAL_PLAYER_FAB_COUNTER, INTERSTITIAL_PLAYER_FAB_DAILY_COUNTER, null);
                storage.encode(INTERSTITIAL_PLAYER_FAB_COUNTER, storage.getInt(INTERSTITIAL_PLAYER_FAB_COUNTER, 0) + 1);
                Analytics.reportAdmobEvent(String.format(Locale.US, "Interstitial for player FAB (day %d, ad %d) shown", counters.day, counters.counter));
                Analytics.trackAdmobInterstitialShow(context.getApplicationContext(), "player_fab");
            } else {
                ShowCounter counters = readCounters(INTER_LOAD_TIMESTAMP, INTER_SHOW_COUNTER, INTER_SHOW_DAILY_COUNTER, INTER_SHOW_TOTAL_COUNTER);
                storage.encode(INTER_SHOW_COUNTER, counters.counter);
                storage.encode(INTER_SHOW_TOTAL_COUNTER, counters.total);
                Analytics.reportAdmobEvent(String.format(Locale.US, "Interstitial (day %d, ad %d) shown", counters.day, counters.counter));
                Analytics.trackAdmobInterstitialShow(context.getApplicationContext(), "in_app");
            }
        } else {
            Analytics.reportAdmobEvent("Interstitial shown");
            Analytics.trackAdmobInterstitialShow(context.getApplicationContext(), "default");
        }

        // Starts timing and a new event that finishEvent completes when the ad closes; a click
        // before then sends it early through reportEvent.
        shownAt = new Date();

        currentEvent = new AdEvent();
        currentEvent.provider = "admob";

        // Set before the listener is told, so the timeout task now ignores this request.
        interstitialShowing = true;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShown();
        }
        interstitialShownCount++;
    }

    // RewardedVideoAdListener

    @Override
    public void onRewarded(RewardItem reward) {
        pendingReward = reward.getAmount();
        if (pendingReward > 0) {
            Analytics.trackAdmobRewardedReward(context.getApplicationContext(), "admob");
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        int rewardAmount = pendingReward;
        pendingReward = 0;

        boolean hasVideoFinishedOnce = false;
        if (!storage.getBoolean(HAS_VIDEO_FINISHED_ONCE, false)) {
            storage.encode(HAS_VIDEO_FINISHED_ONCE, true);
            hasVideoFinishedOnce = true;
        }

        if (hasVideoFinishedOnce) {
            Analytics.reportAdmobEvent(String.format(Locale.US, "First rewarded video finished %s reward", rewardAmount > 0 ? "with" : "without"));
        } else {
            ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
            storage.encode(REWARD_VIDEO_SHOW_COUNTER, counters.counter);
            storage.encode(REWARD_VIDEO_SHOW_TOTAL_COUNTER, counters.total);
            Analytics.reportAdmobEvent(String.format(Locale.US, "Rewarded video (day %d, ad %d) finished %s reward", counters.day, counters.counter, rewardAmount > 0 ? "with" : "without"));
            // Milestone analytics only for rewarded closes with a reward: a total of 15 is
            // tracked, 17 is not.
            if (rewardAmount > 0 && counters.total > 0 && (counters.total % 5 == 0 || counters.total == 30 || counters.total == 50 || counters.total == 100)) {
                Analytics.trackAdmobRewardedRewardId(context.getApplicationContext(), counters.total);
            }
        }

        finishEvent("rewarded", "admob", rewardAmount > 0, hasVideoFinishedOnce);

        // Preloads the next rewarded ad before the caller is told, so it may be ready for the next
        // request.
        loadRewardedAd();
        if (rewardedCallback != null) {
            rewardedCallback.onFinished();
            rewardedCallback = null;
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        rewardedLoading = false;
        rewardedFailedAt = System.currentTimeMillis();
        Analytics.reportAdmobErrorEvent("Rewarded video failed to load", errorCode);
        ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
        String adName = String.format(Locale.US, "Rewarded video (day %d, ad %d) failed to load", counters.day, counters.counter);
        Analytics.reportAdmobErrorEvent(adName, errorCode);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        reportEvent("rewarded", "admob");
        Analytics.trackAdmobRewardedClick(context.getApplicationContext(), "admob");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        rewardedLoading = false;
        rewardedFailedAt = 0;
        ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
        String adName = String.format(Locale.US, "Rewarded video (day %d, ad %d) loaded", counters.day, counters.counter);
        Analytics.reportAdmobEvent(adName);
    }

    @Override
    public void onRewardedVideoCompleted() {
        Analytics.reportAdmobEvent("Rewarded video finished");
    }

    @Override
    public void onRewardedVideoStarted() {
        cancelAdsNotification();

        adShowing = true;
        shownAt = new Date();

        currentEvent = new AdEvent();
        currentEvent.provider = "admob";

        ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
        String adName = String.format(Locale.US, "Rewarded video (day %d, ad %d) shown", counters.day, counters.counter);
        Analytics.reportAdmobEvent(adName);
        Analytics.trackAdmobRewardedShow(context.getApplicationContext(), "admob");
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    /**
     * Only the in-memory session count is reset; the stored counters are not touched.
     */
    public void resetShownCount() {
        interstitialShownCount = 0;
    }

    public void uploadCachedEvents() {
        // Works on a background thread because it reads files. Only files whose names start with
        // "ads_cache" are read; files that cannot be parsed, or any file when there is no session
        // key, are left for a later call.
        Thread uploader = new Thread(() -> {
            if (context == null) {
                return;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            File[] files = context.getFilesDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("ads_cache")) {
                        AdEvent event = readCachedEvent(name);
                        if (event != null && UserSessionManager.getInstance().hasSessionKey()) {
                            ApiClient.getInstance()
                                    .getApi()
                                    .trackAd(event)
                                    .enqueue(new FileDeleteCallback(this, file));
                        }
                    }
                }
            }
        });
        uploader.start();
    }

    /**
     * Replaces the stored free time with REWARDED_INTERVAL_SECONDS rather than adding to it.
     */
    public void grantFifteenMinuteBreak() {
        setFreeSeconds(REWARDED_INTERVAL_SECONDS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
    }

    /**
     * Marks the first rewarded video as done and clears the budget, so shouldOfferRewardedAd
     * returns false and consumeAdBudget charges free time from then on.
     */
    public void resetRewardState() {
        storage.encode(HAS_VIDEO_FINISHED_ONCE, true);
        storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
    }

    /**
     * With no main activity the user is reached through a notification; otherwise the resume
     * dialog is shown.
     */
    public void promptForAds() {
        if (PatephoneApplication.getMainActivity() == null) {
            showAdsNotification();
        } else {
            showStartDialog();
        }
    }

    /**
     * During initialize this runs from setContext before rewardedAd exists, so at that point only
     * the analytics id is set. A later call also sets the rewarded user id and its custom data.
     */
    public void setUserIdentity(final String uid) {
        Analytics.setUserProfileId(uid);
        if (rewardedAd != null) {
            rewardedAd.setUserId(uid);
            // The advertising id lookup blocks and must not run on the main thread, so the data is
            // gathered here and only setCustomData is posted back to the main looper.
            Thread gtmListener = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                Map<String, String> eventData = new HashMap<>();
                if (!TextUtils.isEmpty(uid)) {
                    eventData.put("merchantId", uid);
                }
                if (!TextUtils.isEmpty(Utils.appsFlyerUid)) {
                    eventData.put("afId", Utils.appsFlyerUid);
                }

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // The advertising id is added only when the user has not limited ad tracking;
                    // any lookup error just leaves it out.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        String adId = adInfo.getId();
                        if (!TextUtils.isEmpty(adId)) {
                            eventData.put("adId", adId);
                        }
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignored) {}
                final String customData = new Gson().toJson(eventData);
                if (customData != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> rewardedAd.setCustomData(customData));
                }
            });
            gtmListener.start();
        }
    }

    @Override
    public void onRewardGranted() {
        pendingReward = 10;
        Analytics.trackAdmobRewardedReward(context.getApplicationContext(), "custom");
    }

    public void initialize(Activity activity, Context context) {
        // setContext has to come before initStorage, which reads this.context to check whether the
        // player was opened.
        setContext(context);
        initStorage(context);

        MobileAds.initialize(activity, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // The subscription state is taken once here; consumeAdBudget checks it again on every
        // call.
        adsSuppressed = UserSessionManager.getInstance().isSubscriptionActive();

        rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedAd.setRewardedVideoAdListener(this);

        // Stock units
        rewardedAdUnitIds.addAll(Arrays.asList(AdUnitIds.rewardedAdUnitIds));

        // One InterstitialAd per unit id, in the order given, each reporting to this manager. None
        // is loaded until the first request.
        for (String adUnitId : AdUnitIds.interstitialAdUnitIds) {
            InterstitialAd ad = new InterstitialAd(activity);
            ad.setAdUnitId(adUnitId);
            ad.setAdListener(this);
            interstitialAds.add(ad);
        }

        loadRewardedAd();
    }

    public void resumeAds(Activity activity) {
        rewardedAd.resume(activity);
        Chartboost.onResume(activity);
    }

    @Override
    public void onPurchaseStarted() {
        reportEvent("rewarded", "patephone");
        Analytics.trackAdmobRewardedClick(context.getApplicationContext(), "custom");
    }

    public void startAds(Activity activity) {
        Chartboost.onStart(activity);
    }

    // AdsListener

    @Override
    public void onViewCreated() {
        cancelAdsNotification();

        shownAt = new Date();

        currentEvent = new AdEvent();
        currentEvent.provider = "patephone";

        ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
        String adName = String.format(Locale.US, "Rewarded video (day %d, ad %d) shown", counters.day, counters.counter);
        Analytics.reportCustomAdEvent(adName);
        Analytics.trackAdmobRewardedShow(context.getApplicationContext(), "custom");
    }

    /**
     * Runs its body only while storage is null. It seeds every missing default on the first run,
     * and the checkpoint is stored before the free time so that setFreeSeconds can schedule the
     * alarm for it.
     */
    public void initStorage(Context context) {
        if (storage == null) {
            MMKV.initialize(context);
            storage = MMKV.mmkvWithID("ads", 1, Utils.getEncodedKey(context));
            if (!storage.containsKey(FREE_SECONDS_UNTIL_TIME)) {
                storage.encode(FREE_SECONDS_UNTIL_TIME, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
            }
            if (!storage.containsKey(FREE_TIME_LEFT)) {
                setFreeSeconds(1800);
            }
            if (!storage.containsKey(INTER_LOAD_TIMESTAMP)) {
                // A timestamp just in the past makes the first readCounters pass once, moving the
                // checkpoint a day ahead with a counter of 0 and a day count of 1.
                storage.encode(INTER_LOAD_TIMESTAMP, System.currentTimeMillis() - 1);
            }
            if (!storage.containsKey(REWARDED_LOAD_TIMESTAMP)) {
                storage.encode(REWARDED_LOAD_TIMESTAMP, System.currentTimeMillis() - 1);
            }
            if (!storage.containsKey(NUMBER_ADS_SHOWN_LEFT_KEY)) {
                // Users who have already opened the player start with no budget and the first
                // video marked as done; others get 20 and the first-video path.
                if (Preferences.hasOpenedPlayer(this.context)) {
                    storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
                    storage.encode(HAS_VIDEO_FINISHED_ONCE, true);
                } else {
                    storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 20);
                    storage.encode(HAS_VIDEO_FINISHED_ONCE, false);
                }
            }
        }
    }

    /**
     * The listener is stored before the readiness check, because a load started there shows the ad
     * or reports failure to it. A null listener still shows an ad that is ready.
     */
    public void showInterstitial(InterstitialCallback listener) {
        this.interstitialListener = listener;
        interstitialShowing = false;
        if (isInterstitialReady()) {
            currentInterstitial().show();
        } else {
            if (interstitialListener != null) {
                // A listener that waits is served by the load the ready check has started.
                if (!interstitialListener.waitForLoad()) {
                    timeoutHandler.removeCallbacks(interstitialTimeoutTask);
                    interstitialListener.onDismissed(false);
                    interstitialListener = null;
                }
            }
        }
    }

    public void setContext(Context context) {
        // Also passes the merchant id on to analytics and, once it exists, the rewarded ad.
        this.context = context;
        setUserIdentity(Preferences.getMerchantId(context));
    }

    public void showRewardedAd(RewardCallback callback) {
        this.rewardedCallback = callback;
        // Closes open system dialogs such as the notification shade, so that the ad or prompt can
        // be seen.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialog);

        // After the first finished video the ad is shown directly. Before that, the user is asked
        // first when the app is in front, either with the classic dialog or the subscription
        // dialog chosen by remote config, or with a notification when it is not.
        if (storage.getBoolean(HAS_VIDEO_FINISHED_ONCE, false)) {
            showRewardedOrVideo();
        } else if (PatephoneApplication.getMainActivity() != null) {
            cancelAdsNotification();
            if (RemoteConfigManager.useClassicDialog) {
                showRewardedPrompt();
            } else {
                showContinueDialog();
            }
        } else {
            showAdsNotification();
        }
    }

    /**
     * Writes the event as JSON to a private file named with the current millisecond, on a
     * background thread. The lock on the manager orders these writes with the synchronized
     * methods. Errors are ignored, and the event is then lost.
     */
    private void cacheEvent(AdEvent event) {
        if (event == null) return;

        Thread cacher = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            synchronized (AdsManager.this) {
                String json = new Gson().toJson(event);
                if (json != null) {
                    try (FileOutputStream fos = context.openFileOutput("ads_cache_" + System.currentTimeMillis(), Context.MODE_PRIVATE)) {
                        fos.write(json.getBytes());
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        cacher.start();
    }

    /**
     * Does nothing before initStorage. Below the daily allowance the top-up alarm is scheduled for
     * the stored checkpoint; at or above it the alarm is cancelled. Example with 30 daily minutes:
     * 900 s schedules the alarm, 2400 s cancels it.
     */
    private void setFreeSeconds(int seconds) {
        if (storage != null) {
            storage.encode(FREE_TIME_LEFT, seconds);

            if (seconds < RemoteConfigManager.dailyFreeMinutes * 60) {
                scheduleFreeTimeAlarm(storage.getLong(FREE_SECONDS_UNTIL_TIME, 0));
            } else {
                cancelAlarm();
            }
        }
    }

    public void pauseAds(Activity activity) {
        rewardedAd.pause(activity);
        Chartboost.onPause(activity);
    }

    @Override
    public void onCompleted() {
        Analytics.reportCustomAdEvent("Rewarded video finished");
    }

    /**
     * Marks the open event as a click with a duration of 0 and posts it at once. sendEventTask
     * also clears shownAt, so if the ad later closes, finishEvent starts a fresh non-click event
     * with a duration of 0.
     */
    public void reportEvent(String type, String provider) {
        if (currentEvent == null) {
            currentEvent = new AdEvent();
        }
        currentEvent.adType = type;
        currentEvent.provider = provider;
        currentEvent.click = true;
        currentEvent.duration = 0;
        reportHandler.post(sendEventTask);
    }

    /**
     * For each daily checkpoint that has passed, sets the checkpoint a day later, resets the day
     * counter to 0 and adds one to the day count. Example: a checkpoint 1.5 days in the past gives
     * two passes, a day count two higher and a returned counter of 1. Returns the stored counter
     * plus one and the total plus one, or 0 with no total key, without saving either.
     */
    private ShowCounter readCounters(String timestampKey, String counterKey, String dailyCounterKey, String totalCounterKey) {
        long until = storage.getLong(timestampKey, System.currentTimeMillis() - 1);
        while (until < System.currentTimeMillis()) {
            // reset day counter
            until += TimeUnit.DAYS.toMillis(1);
            storage.encode(counterKey, 0);
            int totalDailyCount = storage.getInt(dailyCounterKey, 0);
            storage.encode(dailyCounterKey, ++totalDailyCount);
            // Set next checkpoint
            storage.encode(timestampKey, until);
        }

        long total = 0;
        int counter = storage.getInt(counterKey, 0) + 1;
        int dailyCount = storage.getInt(dailyCounterKey, 1);
        if (totalCounterKey != null) {
            total = storage.getLong(totalCounterKey, 0) + 1;
        }
        return new ShowCounter(dailyCount, counter, total);
    }

    private void scheduleFreeTimeAlarm(long until) {
        cancelAlarm();
        Calendar cal = Calendar.getInstance();
        // The delay is in whole seconds and rounds down. A checkpoint that has passed gives a
        // negative delay and an alarm time in the past, which AlarmManager fires at once.
        long delay = TimeUnit.MILLISECONDS.toSeconds(until - System.currentTimeMillis());
        cal.add(Calendar.SECOND, (int) delay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An exact RTC_WAKEUP alarm, so the top-up receiver runs on time even when the device is
        // asleep.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(), getAlarmIntent());
    }

    /**
     * Closes the current ad event and posts it for sending; sendEventTask takes it over.
     * Duration is in seconds: an ad opened 12,500 ms earlier gives 12.5. Free time changes only
     * for rewarded ads.
     */
    private void finishEvent(String type, String provider, boolean rewarded, boolean firstTime) {
        adShowing = false;
        // No event is open when a click already sent it, so a new non-click event is used.
        if (currentEvent == null) {
            currentEvent = new AdEvent();
            currentEvent.click = false;
        }
        currentEvent.adType = type;
        currentEvent.provider = provider;
        if (shownAt != null) {
            currentEvent.duration = (double) (new Date().getTime() - shownAt.getTime()) / 1000.0;
        }
        reportHandler.post(sendEventTask);

        if (type.equals("rewarded")) {
            // The first finished rewarded ad grants 1800 s with a reward or 900 s without one, and
            // resumes the current book in the player service.
            if (firstTime) {
                if (rewarded) {
                    grantThirtyMinuteBreak();
                } else {
                    grantFifteenMinuteBreak();
                }

                Book book = LocalStorage.getInstance().getCurrent(context);
                if (book != null) {
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.setAction("player.play");
                    intent.putExtra("book", book);
                    intent.putExtra("playWhenReady", true);
                    ContextCompat.startForegroundService(context, intent);
                }

                // Reset budget
                if (!UserSessionManager.getInstance().needsRenewal()) {
                    UserSessionManager.getInstance()
                            .ensureSession(syncResult -> {
                                storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
                            });
                } else if (getAdBudget() > 0) {
                    storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
                }
            } else {
                // Later rewarded ads add 600 s after any pending daily top-up: 300 s left becomes
                // 900 s. Closing without a reward adds nothing.
                if (rewarded) {
                    setFreeSeconds(getFreeTimeLeft() + 600);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
                }
            }
        }
    }

    /**
     * Returns true when playback should stop for an ad. The argument is subtracted as it is from
     * both the ad budget and the stored free seconds.
     */
    public boolean consumeAdBudget(int minutes) {
        synchronized (this) {
            // An active subscription charges nothing. The first call after it ends clears the
            // flag, asks for the subscription state again and also charges nothing.
            if (UserSessionManager.getInstance().isSubscriptionActive()) {
                adsSuppressed = true;
            } else if (adsSuppressed) {
                adsSuppressed = false;
                UserSessionManager.getInstance().fetchSubscriptionState(null);
            } else {
                int adsLeft = getAdBudget();

                // With no budget left after the first video, free time is charged and clamped at
                // 0, and reaching 0 prompts for an ad.
                if (adsLeft <= 0 && storage.getBoolean(HAS_VIDEO_FINISHED_ONCE, false)) {
                    int currentFreeTimeLeft = getFreeTimeLeft() - minutes;
                    if (currentFreeTimeLeft < 0) {
                        currentFreeTimeLeft = 0;
                    }
                    setFreeSeconds(currentFreeTimeLeft);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fsc"));
                    // Free time depleted
                    boolean noFreeTime = currentFreeTimeLeft == 0;
                    if (noFreeTime) {
                        promptForAds();
                    }
                    return noFreeTime;
                } else if (adsLeft - minutes <= 0) {
                    storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, 0);
                    showRewardedAd(null);
                    return true;
                } else {
                    storage.encode(NUMBER_ADS_SHOWN_LEFT_KEY, adsLeft - minutes);
                }
            }
            return false;
        }
    }

    /**
     * Cancels the timeout and drops the listener without calling onDismissed, and clears the
     * loading flag so a later request can load again.
     */
    public void releaseAds(Activity activity) {
        rewardedAd.destroy(activity);
        Chartboost.onDestroy(activity);
        timeoutHandler.removeCallbacks(interstitialTimeoutTask);
        interstitialListener = null;
        interstitialLoading = false;
    }

    // AdsListener

    @Override
    public void onDismissed() {
        int rewardAmount = pendingReward;
        pendingReward = 0;

        boolean hasVideoFinishedOnce = false;
        if (!storage.getBoolean(HAS_VIDEO_FINISHED_ONCE, false)) {
            storage.encode(HAS_VIDEO_FINISHED_ONCE, true);
            hasVideoFinishedOnce = true;
        }

        if (hasVideoFinishedOnce) {
            Analytics.reportCustomAdEvent(String.format(Locale.US, "First rewarded video finished %s reward", rewardAmount > 0 ? "with" : "without"));
        } else {
            ShowCounter counters = readCounters(REWARDED_LOAD_TIMESTAMP, REWARD_VIDEO_SHOW_COUNTER, REWARDED_SHOW_DAILY_COUNTER, REWARD_VIDEO_SHOW_TOTAL_COUNTER);
            storage.encode(REWARD_VIDEO_SHOW_COUNTER, counters.counter);
            storage.encode(REWARD_VIDEO_SHOW_TOTAL_COUNTER, counters.total);
            Analytics.reportCustomAdEvent(String.format(Locale.US, "Rewarded video (day %d, ad %d) finished %s reward", counters.day, counters.counter, rewardAmount > 0 ? "with" : "without"));
        }

        finishEvent("rewarded", "patephone", rewardAmount > 0, hasVideoFinishedOnce);

        loadRewardedAd();
        if (rewardedCallback != null) {
            rewardedCallback.onFinished();
            rewardedCallback = null;
        }
    }

    /**
     * Holds the day count, the 1-based counter for the next show today, and the next total, which
     * is 0 when no total key was given.
     */
    private static class ShowCounter {
        final int day;
        final int counter;
        final long total;

        ShowCounter(int day, int counter, long total) {
            this.day = day;
            this.counter = counter;
            this.total = total;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "AdsShowCounter[day=%d, counter=%d]", day, counter);
        }
    }

    /**
     * Called once, after the rewarded ad or custom dialog closes, and then cleared.
     */
    public interface RewardCallback {
        void onFinished();
    }

    /**
     * JSON body for trackAd and the cached files; duration is in seconds and click marks an event
     * sent early because of a click.
     */
    public static final class AdEvent implements Serializable {
        private static final long serialVersionUID = -4213688520236302283L;
        @SerializedName("provider")
        String provider;
        @SerializedName("ad_type")
        String adType;
        @SerializedName("click")
        boolean click = false;
        @SerializedName("duration")
        double duration = 0;
    }

    /**
     * onDismissed(false) means nothing was shown. After each onDismissed the manager drops the
     * listener. waitForLoad decides whether a missing ad is waited for up to the timeout.
     */
    public interface InterstitialCallback {
        void onDismissed(boolean shown);
        /**
         * Placement flags for analytics and counters; when both are true, app start is the one
         * used.
         */
        default boolean isPlayerFab() {
            return false;
        }
        default boolean isAppStart() {
            return false;
        }
        boolean isRewarded();
        boolean waitForLoad();
        /**
         * Called from onAdOpened after the counters have been saved and the timeout has been
         * disarmed.
         */
        void onInterstitialShown();
    }
}
