/*
 * Process-wide singleton that holds the user's session: an access token, an ad session key,
 * subscription state and a site-account flag, mirrored into Preferences. initialize must run
 * first, because it stores the Context that every Preferences call and broadcast uses and reloads
 * the persisted fields. Accounts come from anonymous registration, login by external token, or
 * login with Play purchase receipts; the last two then fetch subscription state. Requests run
 * through Retrofit enqueue. Results return through the small callback interfaces and the local
 * broadcasts user.profile_loaded and user.subs_state_changed.
 */
package com.zenvivex.patephone.model;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.sync.DownloadedBooksManager;
import com.zenvivex.patephone.sync.FavoritesManager;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Encapsulates the lifecycle of the user session: obtains and stores the
 * authentication token, the ad session key, the subscription state and
 * provides all related API interactions.
 */
public class UserSessionManager {

    /**
     * Reports whether a session key was obtained; ensureSession hands it down to fetchSessionKey.
     */
    public interface SyncCallback {
        void onResult(boolean success);
    }

    /**
     * Reports the outcome of login or anonymous registration.
     */
    public interface LoginCallback {
        void onLoginResult(boolean success);
    }

    /**
     * Receives 0 for success and 1 for failure in this class; the reload path in sendPurchases
     * always passes 0, whatever the reload reports.
     */
    public interface SubscriptionCallback {
        void onSubscriptionState(int errorCode);
    }

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile UserSessionManager instance;

    /**
     * Set by initialize; every Preferences access and broadcast uses it, so initialize must come
     * before them.
     */
    private Context context;

    /**
     * Access token. Null means no account yet, which makes subscribe take the receipt-login path
     * and ensureSession register anonymously.
     */
    private String token;

    /**
     * Filled only by fetchSubscriptionState and cleared by logout; it is not persisted or restored
     * by initialize.
     */
    private SubscriptionInfo subscription = null;

    /**
     * Persisted expiry. It is set only when the server reports an active subscription and is not
     * cleared by an inactive answer, so isSubscriptionActive turns false once the date passes.
     */
    private Date subscriptionExpiry;

    private boolean siteAccount;

    /**
     * Ad session key, persisted under the V2 preference with a companion V2Ms value that
     * clearSessionKey and logout reset to 0.
     */
    private String sessionKey;

    /**
     * Double-checked locking: the unsynchronized read is the fast path, and the second read inside
     * the lock stops two threads from each creating an instance.
     */
    public static UserSessionManager getInstance() {
        UserSessionManager localInstance = instance;
        if (localInstance == null) {
            synchronized (UserSessionManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new UserSessionManager();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public SubscriptionInfo getSubscription() {
        return subscription;
    }

    /**
     * An empty key counts as absent, the same as null.
     */
    public boolean hasSessionKey() {
        return !TextUtils.isEmpty(sessionKey);
    }

    /**
     * True when a key is held but the expiry is null or already past.
     */
    public boolean needsRenewal() {
        return !isSubscriptionActive() && hasSessionKey();
    }

    /**
     * Compares the stored expiry with the current clock; with no expiry known the answer is false.
     */
    public boolean isSubscriptionActive() {
        if (subscriptionExpiry != null) {
            Date now = new Date();
            return subscriptionExpiry.after(now);
        }
        return false;
    }

    public boolean isSiteAccount() {
        return siteAccount;
    }

    /**
     * Does nothing without a token. The local push flag is only ever stored from the server's
     * answers, so where it and the server's disagree, the server's value is sent back and its echo
     * stored. Where they agree, the server value is written back locally. A non-empty merchant id
     * from the server replaces the stored user id.
     */
    public void refreshProfile() {
        // Without a token the request is skipped and no profile_loaded broadcast is sent.
        if (token == null) {
            return;
        }
        ApiClient.getInstance().getApi().getSettings().enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful()) {
                    ProfileResponse body = response.body();
                    if (body != null && body.getSettings() != null) {
                        boolean serverMode = body.getSettings().receivePushNotifications;
                        boolean localMode = Preferences.isReceivePush(context);
                        // The server's value wins on disagreement. updateProfileFlag stores the
                        // value the server echoes back once it answers.
                        if (localMode && !serverMode) {
                            updateProfileFlag(false);
                        } else if (!localMode && serverMode) {
                            updateProfileFlag(true);
                        } else {
                            Preferences.setReceivePush(serverMode, context);
                        }

                        String merchantId = body.getSettings().merchantId;
                        if (!TextUtils.isEmpty(merchantId)) {
                            saveUserId(merchantId);
                        }
                    }
                }

                // Sent after any HTTP response, successful or not, but not on a network failure,
                // whose handler is empty.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.profile_loaded"));
            }
        
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Clears the in-memory fields, their persisted copies, and the listened, download, history and
     * favourite data, so a following login starts from an empty local state. The stored session key time is
     * reset to 0 along with the key.
     */
    public void logout() {
        token = null;
        sessionKey = null;
        subscriptionExpiry = null;
        subscription = null;
        siteAccount = false;
        ListenedManager.getInstance().clear(context);
        DownloadedBooksManager.getInstance().clearAll(context);
        HistoryManager.getInstance().clearHistory(context);
        // Favourites are cleared by emptying the list getItems returns, rather than through a
        // dedicated clear call.
        FavoritesManager.getInstance().getItems(context).clear();
        // Goes through saveUserId so the stored merchant id and the ad identity are reset
        // together.
        saveUserId(null);
        Preferences.setAccessToken(null, context);
        Preferences.setV2(null, context);
        Preferences.setV2Ms(0L, context);
        Preferences.setExpirationDate((Date) null, context);
        Preferences.setSiteAccount(false, context);
    }

    /**
     * Drops only the ad session key and its stored time. Token and subscription stay, so
     * ensureSession fetches a new key without registering again.
     */
    public void clearSessionKey() {
        sessionKey = null;
        Preferences.setV2(null, context);
        Preferences.setV2Ms(0L, context);
    }

    /**
     * Single place that keeps the stored merchant id and the ad manager's user identity in step; a
     * null id is passed through to both.
     */
    private void saveUserId(String merchantId) {
        Preferences.setMerchantId(merchantId, context);
        AdsManager.getInstance().setUserIdentity(merchantId);
    }

    /**
     * Updates the key in memory and in Preferences but leaves the stored V2Ms value untouched.
     */
    public void setSessionKey(String value) {
        sessionKey = value;
        Preferences.setV2(sessionKey, context);
    }

    public Date getSubscriptionExpiry() {
        return subscriptionExpiry;
    }

    /**
     * A new token always discards the current ad session key, so a key has to be fetched again
     * afterwards, as ensureSession does.
     */
    private void setToken(String accessToken) {
        token = accessToken;
        Preferences.setAccessToken(token, context);
        setSessionKey(null);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns the persisted merchant id written by saveUserId, not the access token.
     */
    public String getStoredToken() {
        return Preferences.getMerchantId(context);
    }

    /**
     * Requests an ad token and stores it as the session key. The callback gets true only when the
     * HTTP call succeeded and the body reports success, and false on every other path, including
     * network failure; a null callback is allowed.
     */
    private void fetchSessionKey(final SyncCallback callback) {
        ApiClient.getInstance().getApi().getAdToken().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null && result.isSuccess()) {
                        sessionKey = result.getAdToken();
                        // Writes the key directly rather than through setSessionKey; the effect on
                        // memory and Preferences is the same.
                        Preferences.setV2(sessionKey, context);
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else if (callback != null) {
                        callback.onResult(false);
                    }
                } else if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
        
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Restores token, session key, site flag and expiry from Preferences. Subscription details are
     * not restored and stay null until fetchSubscriptionState runs.
     */
    public void initialize(Context context) {
        this.context = context;

        token = Preferences.getAccessToken(this.context);
        sessionKey = Preferences.getV2(this.context);
        siteAccount = Preferences.hasSiteAccount(this.context);
        subscriptionExpiry = Preferences.getExpirationDate(this.context);
    }

    /**
     * Without a token, receipts are paired by index and used to log in through submitReceipts;
     * with a token they are synced to the current account through sendPurchases. The lists must
     * line up by index. In the no-token branch skuList only sets how many pairs are read, so 2
     * skus read purchase and signature entries 0 and 1. A null or empty skuList with no token
     * sends nothing and never calls back.
     */
    public void subscribe(List<String> skuList, ArrayList<String> purchaseDataList, ArrayList<String> signatureList,
                          SubscriptionCallback callback) {
        if (token == null) {
            List<ApiService.BuySubscriptionRequest> params = new ArrayList<>();
            if (skuList != null) {
                for (int i = 0; i < skuList.size(); i++) {
                    params.add(new ApiService.BuySubscriptionRequest(purchaseDataList.get(i),
                            signatureList.get(i)));
                }
            }
            if (params.size() > 0) {
                submitReceipts(params, callback);
            }
        } else {
            // With a token the sku list is not used; the purchase list length drives the loop.
            sendPurchases(purchaseDataList, signatureList, callback);
        }
    }

    /**
     * Posts every purchase and signature pair. An active status updates the expiry, then the
     * subscription state is reloaded. account_inconsistency from the server logs out and retries
     * as a receipt login, which creates a new token.
     */
    private void sendPurchases(List<String> purchaseDataList, List<String> signatureList,
                               final SubscriptionCallback callback) {
        final List<ApiService.BuySubscriptionRequest> params = new ArrayList<>();
        for (int i = 0; i < purchaseDataList.size(); i++) {
            String data = purchaseDataList.get(i);
            String signature = signatureList.get(i);
            params.add(new ApiService.BuySubscriptionRequest(data, signature));
        }

        ApiClient.getInstance().getApi().syncPlayPurchases(params).enqueue(new Callback<SubscriptionResponse>() {
            @Override
            public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                // Set for any parsed body except account_inconsistency, even an unsuccessful one,
                // so only an HTTP error or an empty body reports 1 and broadcasts here.
                boolean reload = false;

                if (response.isSuccessful()) {
                    SubscriptionResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            SubscriptionStatus status = body.getSubscriptionInfo();
                            if (status != null && status.isActive()) {
                                long end = status.getEnd();
                                subscriptionExpiry = new Date(end);
                                Preferences.setExpirationDate(subscriptionExpiry, context);
                            }
                        } else {
                            String message = body.getMessage();

                            if ("account_inconsistency".equals(message)) {
                                // logout wipes local data first, then the same params are reused
                                // for a receipt login into a fresh session; this path hands the
                                // callback over and returns.
                                logout();
                                submitReceipts(params, callback);
                                return;
                            }
                        }
                        reload = true;
                    }
                }

                if (reload) {
                    // The reload sends subs_state_changed itself, so no broadcast is sent here,
                    // and 0 is reported whatever errorCode the reload returns.
                    fetchSubscriptionState(new SubscriptionCallback() {
                        @Override
                        public void onSubscriptionState(int errorCode) {
                            if (callback != null) {
                                callback.onSubscriptionState(0);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onSubscriptionState(1);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
                }
            }

            @Override
            public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onSubscriptionState(1);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
            }
        });
    }

    /**
     * Logs in with Play receipts. On success the new token, merchant id and site flag are stored,
     * and fetchSubscriptionState takes over the callback and the broadcast. On
     * account_inconsistency local data is wiped and, at most once per 5 minutes, a feedback screen
     * opens listing the order ids; that branch neither broadcasts nor calls back. Every other
     * outcome only broadcasts subs_state_changed and leaves the callback uncalled.
     */
    private void submitReceipts(final List<ApiService.BuySubscriptionRequest> params, final SubscriptionCallback callback) {
        ApiClient.getInstance().getApi().loginWithPlayPurchase(params).enqueue(new Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                if (response.isSuccessful()) {
                    AccountResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            AnalyticsTracker.getInstance().logLogin("receipt");

                            // setToken also clears the session key, so the ad key must be fetched
                            // again for this account.
                            setToken(body.getToken());
                            saveUserId(body.getMerchantId());
                            siteAccount = body.isSiteAccount();
                            Preferences.setSiteAccount(siteAccount, context);
                            fetchSubscriptionState(callback);

                            return;
                        } else {
                            String message = body.getMessage();

                            if ("account_inconsistency".equals(message)) {
                                logout();
                                long currentTime = new Date().getTime();
                                // Utils.lastRequestTime is a shared static. With the last report
                                // at 0 ms and now at 240000 ms this gives 4 minutes and no report;
                                // at 300000 ms it gives 5 and the report goes out.
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(currentTime - Utils.lastRequestTime);

                                // make sure it won't be fired more often than 5 minutes.
                                if (minutes >= 5) {
                                    // Stamped before the report is built, so the 5-minute window
                                    // starts even if no activity is available to show it.
                                    Utils.lastRequestTime = currentTime;

                                    // send purchase details
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(context.getString(R.string.account_inconsistency_header));
                                    builder.append("\n");
                                    builder.append(context.getString(R.string.purchase_timestamp));
                                    builder.append(" ");
                                    builder.append(currentTime);
                                    builder.append("\n");
                                    builder.append(context.getString(R.string.purchases_list));
                                    builder.append("\n");

                                    // Each purchase contributes its orderId when its data parses
                                    // as JSON with that key; otherwise the raw purchase data
                                    // string is used.
                                    for (ApiService.BuySubscriptionRequest item : params) {
                                        String data = item.getData();
                                        String orderId = null;

                                        try {
                                            JSONObject jsonObject = new JSONObject(data);
                                            orderId = jsonObject.getString("orderId");
                                        } catch (JSONException e) {
                                            // do nothing
                                        } finally {
                                            // Runs whether parsing succeeded or not, so a parse
                                            // error or an empty orderId falls back to the whole
                                            // data string.
                                            if (TextUtils.isEmpty(orderId)) {
                                                orderId = data;
                                            }
                                        }

                                        builder.append(orderId);
                                        builder.append("\n");
                                    }

                                    // Without a main activity the report is dropped, though the
                                    // time stamp has already moved forward.
                                    Activity mainActivity = PatephoneApplication.getMainActivity();

                                    if (mainActivity != null) {
                                        Intent intent = new Intent(context, FeedbackActivity.class);
                                        intent.putExtra("message", builder.toString());
                                        intent.putExtra("include_details", true);
                                        mainActivity.startActivity(intent);
                                    }
                                }
                                // Returns early, so this branch skips the subs_state_changed
                                // broadcast.
                                return;
                            }
                        }
                    }
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
            }
        
            @Override
            public void onFailure(Call<AccountResponse> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
            }
        });
    }

    /**
     * Success means an HTTP 2xx with a body reporting success; it gives the callback 0, and
     * anything else gives 1. Both outcomes broadcast subs_state_changed. An empty token returns at
     * once, with no callback and no broadcast.
     */
    public void fetchSubscriptionState(final SubscriptionCallback callback) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        ApiClient.getInstance().getApi().getSubscriptionStatus().enqueue(new Callback<SubscriptionResponse>() {
            @Override
            public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                boolean success = false;
                if (response.isSuccessful()) {
                    SubscriptionResponse body = response.body();
                    if (body != null && body.isSuccess()) {
                        success = true;
                        // Replaced by whatever the body holds on each successful answer, while the
                        // expiry below changes only for an active status.
                        subscription = body.getSubscriptionStatus();
                        SubscriptionStatus status = body.getSubscriptionInfo();

                        // An inactive status leaves the previous expiry in place, so
                        // isSubscriptionActive keeps using that date until it passes.
                        if (status != null && status.isActive()) {
                            long end = status.getEnd();
                            subscriptionExpiry = new Date(end);
                            Preferences.setExpirationDate(subscriptionExpiry, context);
                        }
                    }
                }

                if (success) {
                    if (callback != null) {
                        callback.onSubscriptionState(0);
                    }
                } else {
                    if (callback != null) {
                        callback.onSubscriptionState(1);
                    }
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
            }

            @Override
        
            public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onSubscriptionState(1);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.subs_state_changed"));
            }
        });
    }

    public String getToken() {
        return token;
    }

    /**
     * Clears token and session key while the request is in flight, so getToken returns null
     * meanwhile, and restores both on any failure. On success the callback fires with true before
     * the subscription fetch completes, and profile_loaded follows once it does. The new session
     * starts with no ad key.
     */
    public void login(final String email, final LoginCallback callback) {
        final String oldToken = token;
        token = null;
        final String oldKey = sessionKey;
        sessionKey = null;

        ApiClient.getInstance().getApi().loginWithExternalToken(email).enqueue(new Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                boolean result = false;

                if (response.isSuccessful()) {
                    AccountResponse accountResponse = response.body();

                    if (accountResponse != null && accountResponse.isSuccess()) {
                        result = true;
                        // logout runs only after the server accepted the login, so a failed
                        // attempt never wipes the current account's data.
                        logout();
                        AnalyticsTracker.getInstance().logLogin("site_user");
                        setToken(accountResponse.getToken());
                        saveUserId(accountResponse.getMerchantId());
                        siteAccount = accountResponse.isSiteAccount();
                        Preferences.setSiteAccount(siteAccount, context);
                        // profile_loaded is broadcast whatever the fetch returns; the fetch runs
                        // after setToken, so it sees the new token.
                        fetchSubscriptionState(new SubscriptionCallback() {
                            @Override
                            public void onSubscriptionState(int errorCode) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.profile_loaded"));
                            }
                        });
                    } else {
                        // Puts back the values cleared before the request; logout is not called on
                        // this path.
                        token = oldToken;
                        sessionKey = oldKey;
                    }

                    if (callback != null) {
                        callback.onLoginResult(result);
                    }
                } else {
                    token = oldToken;
                    sessionKey = oldKey;

                    if (callback != null) {
                        callback.onLoginResult(result);
                    }
                }
            }

            @Override
        
            public void onFailure(Call<AccountResponse> call, Throwable t) {
                token = oldToken;
                sessionKey = oldKey;

                if (callback != null) {
                    callback.onLoginResult(false);
                }
            }
        });
    }

    /**
     * Creates a new server account and stores its token, merchant id and site flag. Unlike the
     * receipt and login paths, it does not fetch subscription state. Analytics get a start event
     * here and exactly one finish event per outcome, with a reason string on failure.
     */
    public void registerAnonymously(final LoginCallback callback) {
        Analytics.reportNewUserRequest();

        ApiClient.getInstance().getApi().createNewUser("").enqueue(new Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                if (response.isSuccessful()) {
                    boolean success = false;

                    AccountResponse accountResponse = response.body();

                    if (accountResponse != null && accountResponse.isSuccess()) {
                        success = true;

                        AnalyticsTracker.getInstance().logLogin("new_user");
                        setToken(accountResponse.getToken());
                        saveUserId(accountResponse.getMerchantId());
                        siteAccount = accountResponse.isSiteAccount();
                        Preferences.setSiteAccount(siteAccount, context);
                    }

                    String reason = null;

                    if (!success) {
                        reason = "Unknown error";
                    }

                    Analytics.reportNewUserRequestFinished(success, reason);
                    if (callback != null) {
                        callback.onLoginResult(success);
                    }
                } else {
                    // The error body is read once as text for the analytics reason; a read failure
                    // or an empty body becomes Unknown error.
                    String errorBody = null;
                    ResponseBody body = response.errorBody();

                    try {
                        errorBody = body != null ? body.string() : null;
                    } catch (IOException e) {
                        errorBody = null;
                    } finally {
                        if (TextUtils.isEmpty(errorBody)) {
                            errorBody = "Unknown error";
                        }
                    }

                    Analytics.reportNewUserRequestFinished(false, errorBody);
                    if (callback != null) {
                        callback.onLoginResult(false);
                    }
                }
            }

            @Override
        
            public void onFailure(Call<AccountResponse> call, Throwable t) {
                // Uses the exception message as the reason, falling back to Unknown error when it
                // is null or empty.
                String errorBody = t.getMessage();

                if (TextUtils.isEmpty(errorBody)) {
                    errorBody = "Unknown error";
                }

                Analytics.reportNewUserRequestFinished(false, errorBody);
                if (callback != null) {
                    callback.onLoginResult(false);
                }
            }
        });
    }

    /**
     * Ensures a token exists, then always requests a fresh session key. With no token it registers
     * first and fetches the key only if registration worked, so a first call makes two requests
     * and a later call makes one.
     */
    public void ensureSession(final SyncCallback callback) {
        if (token == null) {
            registerAnonymously(new LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                    if (success) {
                        fetchSessionKey(callback);
                    } else if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
        } else {
            fetchSessionKey(callback);
        }
    }

    /**
     * Sends only the push flag and stores the value the server returns, not the requested one,
     * then broadcasts profile_loaded. A failed or empty answer changes nothing locally.
     */
    public void updateProfileFlag(final boolean receivePush) {
        ProfileResponse.ProfileSettings settings = new ProfileResponse.ProfileSettings();
        settings.receivePushNotifications = receivePush;
        ApiClient.getInstance().getApi().updateSettings(settings).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful()) {
                    ProfileResponse body = response.body();
                    if (body != null && body.getSettings() != null) {
                        Preferences.setReceivePush(body.getSettings().receivePushNotifications, context);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("user.profile_loaded"));
                    }
                }
            }

            @Override
        
            public void onFailure(Call<ProfileResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the new push token together with the previously stored one and a fixed version string.
     * The new token is stored only after the server confirms success, so after a failure the old
     * stored value is still the one sent as previous.
     */
    public void registerDevice(final String gcmToken) {
        ApiClient.getInstance().getApi().registerDevice(gcmToken, Preferences.getGcmToken(context),
                "10.8.12 (307)").enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null && body.isSuccess()) {
                        Preferences.setGcmToken(gcmToken, context);
                    }
                }
            }

            @Override
        
            public void onFailure(Call<BaseResponse> call, Throwable t) {

            }
        });
    }
}
