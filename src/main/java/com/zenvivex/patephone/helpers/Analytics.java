/*
 * Sends app events to analytics services through static methods. Most methods build a parameter
 * map with createEventParams and report it to YandexMetrica under a fixed event name;
 * createEventParams adds the current A/B experiment id when RemoteConfigManager has one. The
 * trackAdmob methods send to AppsFlyer instead. Attribution values and the analytics user id live
 * in static fields shared by all calls. setAttribution and setUserProfileId each store their part
 * and then re-send the whole user profile, so whichever runs later reports both, and
 * setAttribution also copies the attribution to Firebase user properties.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.EventListResponse.Event;
import com.zenvivex.patephone.model.SubscriptionProduct;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.ui.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Profile ID attached to every user profile report; it stays null until setUserProfileId runs,
     * so profiles sent before that carry a null ID.
     */
    private static String analyticsUserId;

    /**
     * The fields are assigned before both sends because sendUserProfile and
     * sendFirebaseAttribution read the static fields rather than taking arguments.
     */
    public static void setAttribution(String mediaSource, String campaign, Context context) {
        Analytics.mediaSource = mediaSource;
        Analytics.campaign = campaign;
        sendUserProfile();
        sendFirebaseAttribution(context);
    }

    /**
     * Kept after setAttribution so that a later setUserProfileId can re-send them with the new ID;
     * null or empty means not known.
     */
    private static String mediaSource;
    private static String campaign;

    /**
     * Builds the profile only from non-empty values: a null or empty media source or campaign is
     * left out rather than sent blank, so the profile may carry no custom attributes at all.
     */
    private static void sendUserProfile() {
        UserProfile.Builder builder = UserProfile.newBuilder();
        if (!TextUtils.isEmpty(mediaSource)) {
            builder.apply(Attribute.customString("af_media_source").withValue(mediaSource));
        }
        if (!TextUtils.isEmpty(campaign)) {
            builder.apply(Attribute.customString("af_campaign").withValue(campaign));
        }
        // The ID is set before the report so the profile is attached to the current user id.
        YandexMetrica.setUserProfileID(analyticsUserId);
        YandexMetrica.reportUserProfile(builder.build());
    }

    public static void reportNewUserRequest() {
        YandexMetrica.reportEvent("New user request started");
    }

    /**
     * Package-private, like reportTransaction and reportPurchase, so only classes in this package
     * can report billing outcomes.
     */
    static void reportBuyError(String error) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Error", error);
        YandexMetrica.reportEvent("Buy process error", eventParameters);
    }

    public static void reportCustomAdEvent(String ad_id) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Event", ad_id);
        YandexMetrica.reportEvent("Custom ad event", eventParameters);
    }

    /**
     * Sends the bare event name with no parameter map, so unlike most methods here no experiment
     * id is attached.
     */
    public static void reportEvent(String eventName) {
        YandexMetrica.reportEvent(eventName);
    }

    /**
     * Subscription state is read at report time. The current book's product id is added only when
     * the main activity exists, because LocalStorage is given it as a context, and only when a
     * current book is stored.
     */
    public static void reportPlayerError(String error) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Error", error);
        eventParameters.put("Has subscription", UserSessionManager.getInstance().isSubscriptionActive());
        MainActivity activity = PatephoneApplication.getMainActivity();
        if (activity != null) {
            Book book = LocalStorage.getInstance().getCurrent(activity);
            if (book != null) {
                eventParameters.put("Product ID", book.getId());
            }
        }

        YandexMetrica.reportEvent("Player error", eventParameters);
    }

    /**
     * Keys here are snake_case (name, has_subscription, is_playing_book), while most other events
     * use spaced, capitalized keys.
     */
    public static void reportScreenView(String screenName) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("name", screenName);
        eventParameters.put("has_subscription", UserSessionManager.getInstance().isSubscriptionActive());
        // Every state other than the three excluded below, such as playing, buffering or error,
        // makes is_playing_book true.
        int playerState = PlayerService.getPlaybackState();
        // none, stopped and paused count as no book playing
        eventParameters.put("is_playing_book", playerState != PlaybackStateCompat.STATE_NONE && playerState != PlaybackStateCompat.STATE_PAUSED && playerState != PlaybackStateCompat.STATE_STOPPED);
        YandexMetrica.reportEvent("Screen view", eventParameters);
    }

    /**
     * Re-sends the profile at once, so attribution stored by an earlier setAttribution goes out
     * under the new ID.
     */
    public static void setUserProfileId(String userId) {
        analyticsUserId = userId;
        sendUserProfile();
    }

    /**
     * A null or empty name leaves the Event key out, so the event may carry only the experiment
     * id; reportAdmobErrorEvent reports under the same event name.
     */
    public static void reportAdmobEvent(String admob_event) {
        Map<String, Object> eventParameters = createEventParams();
        if (!TextUtils.isEmpty(admob_event)) {
            eventParameters.put("Event", admob_event);
        }

        YandexMetrica.reportEvent("Admob event", eventParameters);
    }

    /**
     * Like the other trackAdmob methods, goes to AppsFlyer rather than YandexMetrica, with the
     * slot id under the key type next to any experiment id.
     */
    public static void trackAdmobRewardedReward(Context context, String slotId) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slotId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_rewarded_reward", eventValues);
    }

    public static void trackAdmobInterstitialShow(Context context, String slotId) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slotId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_interstitial_show", eventValues);
    }

    public static void trackAdmobRewardedClick(Context context, String slotId) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slotId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_rewarded_click", eventValues);
    }

    /**
     * Only non-empty values are set, so an empty argument leaves any earlier Firebase user
     * property as it was.
     */
    private static void sendFirebaseAttribution(Context context) {
        if (!TextUtils.isEmpty(mediaSource)) {
            FirebaseAnalytics.getInstance(context).setUserProperty("af_media_source", mediaSource);
        }
        if (!TextUtils.isEmpty(campaign)) {
            FirebaseAnalytics.getInstance(context).setUserProperty("af_campaign", campaign);
        }
    }

    public static void reportPlayerFabClick(boolean empty) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("empty", empty);
        YandexMetrica.reportEvent("Player FAB click", eventParameters);
    }

    /**
     * The screenTitle argument is reported under the Button key; day, inDayCount and totalCount
     * are passed through as supplied.
     */
    public static void reportNotNowButton(String source, String screenTitle,
                                          long day, long inDayCount, long totalCount) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Day", day);
        eventParameters.put("In day count", inDayCount);
        eventParameters.put("Total count", totalCount);
        eventParameters.put("Button", screenTitle);
        YandexMetrica.reportEvent("Not now button", eventParameters);
    }

    public static void trackAdmobRewardedShow(Context context, String slotId) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slotId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_rewarded_show", eventValues);
    }

    /**
     * Subscription state comes from the caller here, whereas reportPlayerError and
     * reportScreenView read it from UserSessionManager.
     */
    public static void reportPlayButtonPressed(String source, boolean has_subscription,
                                               long day, long inDayCount, long totalCount, int productId) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Product ID", productId);
        eventParameters.put("Day", day);
        eventParameters.put("In day count", inDayCount);
        eventParameters.put("Total count", totalCount);
        eventParameters.put("Has subscription", has_subscription);
        YandexMetrica.reportEvent("Play button pressed", eventParameters);
    }

    public static void trackAdmobInterstitialClick(Context context, String slotId) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slotId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_interstitial_click", eventValues);
    }

    /**
     * A null sku still reports a Transaction event, with a fixed placeholder product id and
     * Success set to false whatever success was passed; a non-null sku reports the arguments as
     * they are.
     */
    static void reportTransaction(String source, String sku, boolean success, int responseCode) {
        if (sku != null) {
            Map<String, Object> eventParameters = createEventParams();
            eventParameters.put("Source", source);
            eventParameters.put("Product ID", sku);
            eventParameters.put("Success", success);
            eventParameters.put("Result code", responseCode);
            YandexMetrica.reportEvent("Transaction", eventParameters);
        } else {
            Map<String, Object> eventParameters = createEventParams();
            eventParameters.put("Source", source);
            eventParameters.put("Product ID", "No product ID");
            eventParameters.put("Success", false);
            eventParameters.put("Result code", responseCode);
            YandexMetrica.reportEvent("Transaction", eventParameters);
        }
    }

    /**
     * product must not be null, since its product id is read directly.
     */
    public static void reportBuySubscriptionButton(String source, SubscriptionProduct product, long day, long inDayCount, long totalCount) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Product ID", product.getProductId());
        eventParameters.put("Day", day);
        eventParameters.put("In day count", inDayCount);
        eventParameters.put("Total count", totalCount);
        YandexMetrica.reportEvent("Buy subscription button", eventParameters);
    }

    public static void reportBuyBookButton(String source, String productId, long day, long inDayCount, long totalCount) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Product ID", productId);
        eventParameters.put("Day", day);
        eventParameters.put("In day count", inDayCount);
        eventParameters.put("Total count", totalCount);
        YandexMetrica.reportEvent("Buy book button", eventParameters);
    }

    public static void reportAdBlock(boolean hasAdBlock) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("has_ad_block", hasAdBlock);
        YandexMetrica.reportEvent("AdBlock", eventParameters);
    }

    public static void trackAdmobBannerShow(Context context, String slot) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slot);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_banner_show", eventValues);
    }

    /**
     * A response code of 0 is left out: responseCode 7 adds Result code 7, while 0 adds no key.
     * Unlike reportTransaction, a null sku is put into the map as is.
     */
    static void reportPurchase(String source, String sku, boolean success, int responseCode) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Product ID", sku);
        eventParameters.put("Success", success);
        if (responseCode != 0) {
            eventParameters.put("Result code", responseCode);
        }
        YandexMetrica.reportEvent("Purchase", eventParameters);
    }

    public static void reportAbTestStart(String experimentId) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("experiment_id", experimentId);
        YandexMetrica.reportEvent("ab_test_start", eventParameters);
    }

    public static void reportDownloadButtonAction(String bookState, String source) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Book state", bookState);
        eventParameters.put("Source", source);
        YandexMetrica.reportEvent("Download button action", eventParameters);
    }

    /**
     * Key styles differ between playback events: this one uses Product ID and Stream, while
     * reportPlaybackStop uses book_id and seconds_played.
     */
    public static void reportPlaybackStarted(int bookId, boolean stream, boolean subscribed) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Product ID", bookId);
        eventParameters.put("Stream", stream);
        eventParameters.put("Subscribed", subscribed);
        YandexMetrica.reportEvent("Playback started", eventParameters);
    }

    public static void reportPlaybackStop(int bookId, long secondsPlayed, boolean hasSubscription) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("book_id", bookId);
        eventParameters.put("seconds_played", secondsPlayed);
        eventParameters.put("has_subscription", hasSubscription);
        YandexMetrica.reportEvent("Playback stop", eventParameters);
    }

    /**
     * Error is added only when non-empty, so a call with a null error reports just the Success
     * flag and any experiment id.
     */
    public static void reportNewUserRequestFinished(boolean success, String error) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Success", success);
        if (!TextUtils.isEmpty(error)) {
            eventParameters.put("Error", error);
        }
        YandexMetrica.reportEvent("New user request finished", eventParameters);
    }

    /**
     * Shares the Admob event name with reportAdmobEvent; the Error key, which is always added
     * here, is what sets these reports apart.
     */
    public static void reportAdmobErrorEvent(String admob_event, int error_code) {
        Map<String, Object> eventParameters = createEventParams();
        if (!TextUtils.isEmpty(admob_event)) {
            eventParameters.put("Event", admob_event);
        }
        eventParameters.put("Error", error_code);
        YandexMetrica.reportEvent("Admob event", eventParameters);
    }

    public static void reportAdsDialog(String source, boolean subscription_only) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Subscription only", subscription_only);
        YandexMetrica.reportEvent("Ads dialog", eventParameters);
    }

    public static void reportDownloadToExternal(boolean external) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("external", external);
        YandexMetrica.reportEvent("Download to external", eventParameters);
    }

    /**
     * The reward id is appended to the event name, so rewardId 3 gives admob_rewarded_reward3. No
     * parameter map is sent, so this event carries no experiment id.
     */
    public static void trackAdmobRewardedRewardId(Context context, long rewardId) {
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_rewarded_reward" + rewardId, null);
    }

    public static void trackAdmobBannerClick(Context context, String slot) {
        Map<String, Object> eventValues = createEventParams();
        eventValues.put("type", slot);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "admob_banner_click", eventValues);
    }

    public static void reportAddTimeButtonPressed(String source, long day, long inDayCount, long totalCount) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Source", source);
        eventParameters.put("Day", day);
        eventParameters.put("In day count", inDayCount);
        eventParameters.put("Total count", totalCount);
        YandexMetrica.reportEvent("Add time button pressed", eventParameters);
    }

    public static void reportBookClick(boolean book_playing, boolean ad_requested, boolean ad_shown) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("Book playing", book_playing);
        eventParameters.put("Ad requested", ad_requested);
        eventParameters.put("Ad shown", ad_shown);
        YandexMetrica.reportEvent("Book click", eventParameters);
    }

    public static void reportAbTestOver(String experimentId) {
        Map<String, Object> eventParameters = createEventParams();
        eventParameters.put("experiment_id", experimentId);
        YandexMetrica.reportEvent("ab_test_over", eventParameters);
    }

    /**
     * Returns a new mutable HashMap on each call so every caller can add its own keys. The map
     * holds ab_experiment_id only while RemoteConfigManager.hasExperiment() is true and is empty
     * otherwise.
     */
    private static Map<String, Object> createEventParams() {
        Map<String, Object> eventParams = new HashMap<>();
        if (RemoteConfigManager.hasExperiment()) {
            eventParams.put("ab_experiment_id", RemoteConfigManager.experimentId);
        }

        return eventParams;
    }

    /**
     * Event name and parameters come from the Event object. params must be non-null because the
     * HashMap copy constructor reads it, and product_id is written last, so it replaces any
     * product_id key already in params. createEventParams is not used, so no experiment id is
     * added.
     */
    public static void reportProductEvent(Event event) {
        String eventName = event.getEventName();
        String productId = event.getProductId();
        Map<String, String> params = event.getParams();

        Map<String, Object> yandexParams = new HashMap<>(params);
        yandexParams.put("product_id", productId);
        YandexMetrica.reportEvent(eventName, yandexParams);
    }

}
