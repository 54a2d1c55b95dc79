/*
 * Builds and holds the app's shared Retrofit API service on top of an OkHttp client with two
 * interceptors. The header interceptor adds identity, session and cache headers. The response
 * interceptor picks up the ad session key from responses and recovers from some 400 errors by
 * logging out or fetching a new ad key and resending. It also checks an incidents feed when
 * requests fail. getInstance returns the one object, and init must run before getApi, which
 * returns null until then. Incident checks are throttled and show at most one alert dialog at a
 * time. Below API 22 the client also gets a socket factory and connection specs that enable TLS
 * 1.0 to 1.2.
 */
package com.zenvivex.patephone.infrastructure.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.BuildConfig;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.Logger;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.CodeResponse;
import com.zenvivex.patephone.model.UserSessionManager;
import com.google.gson.Gson;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built object.
     */
    private static volatile ApiClient instance;
    /**
     * Assigned only by init; getApi returns null before that.
     */
    private ApiService apiService;
    /**
     * Set before the dialog is posted to the main thread, so a check that runs before the dialog
     * appears still finds it set and returns.
     */
    private boolean statusDialogShown = false;
    /**
     * Wall-clock time of the last incidents fetch attempt, used to throttle checkIncidents; the
     * initial 0 lets the first call through.
     */
    private long lastIncidentCheck = 0;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private ApiClient() {
    }

    /**
     * Fetches the incidents list and may show one entry as a dialog on the main activity. Both
     * callers in init hold the ApiClient monitor, which serializes access to the throttle and
     * dialog fields. Any network, JSON or date-parsing failure ends the check silently.
     */
    private void checkIncidents() {
        // 5 * 60 * 1000 = 300,000 ms, so a call within five minutes of the previous attempt
        // returns at once.
        if (System.currentTimeMillis() - lastIncidentCheck < 5 * 60 * 1000) {
            return;
        }

        URL url;
        HttpURLConnection urlConnection;
        InputStream in = null;
        String responseString = null;
        try {
            // Uses a plain HttpURLConnection outside the OkHttp client, so this request gets none
            // of the interceptor headers and cannot re-enter checkIncidents.
            url = new URL(BuildConfig.API_ENDPOINT + "/api/v1/incidents");
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            // readLine drops line breaks, so the body is joined into one line; JSON parsing does
            // not depend on them.
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            responseString = total.toString();
        } catch (IOException ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Recorded whether or not the fetch succeeded, so a failing endpoint is also tried at most
        // once every five minutes.
        lastIncidentCheck = System.currentTimeMillis();

        // A failed fetch leaves responseString null, and both null and empty end the check here.
        if (TextUtils.isEmpty(responseString)) {
            return;
        }

        try {
            JSONObject responseJSON = new JSONObject(responseString);
            JSONArray dataArray = responseJSON.getJSONArray("data");

            JSONObject postmortem = null;
            // Only the first entry with visible == 1 counts: the loop breaks on it, and it becomes
            // the dialog source only if its status is not 4. Example: entries [visible 0, visible
            // 1 with status 4, visible 1 with status 1] show nothing.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject entity = dataArray.getJSONObject(i);
                if (entity.getInt("visible") == 1) {
                    if (entity.getInt("status") != 4) {
                        postmortem = entity;
                    }

                    break;
                }
            }

            if (postmortem != null) {
                String title = postmortem.getString("name");
                String message = postmortem.getString("message");
                // getString throws JSONException on a missing key, which ends the whole check
                // without a dialog.
                String date = postmortem.getString("scheduled_at");
                StringBuilder titleBuilder = new StringBuilder(title);
                if (!TextUtils.isEmpty(date)) {
                    // The stored time is read as Moscow time, then formatted in the device's
                    // default zone and locale with a medium date and a short time, and appended to
                    // the title as "name: date".
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                    Date parsedDate = df.parse(date);
                    DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
                    date = sdf.format(parsedDate);
                    titleBuilder.append(": ").append(date);
                }

                // Incident messages are Markdown; render to HTML before showing
                Node root = Parser.builder().build().parse(message);
                String html = HtmlRenderer.builder().build().render(root);
                Spanned msgSpanned;
                // The flags overload of Html.fromHtml exists only from API 24; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    msgSpanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    msgSpanned = Html.fromHtml(html);
                }

                // Returning here leaves statusDialogShown unset, so a later check can still show
                // the dialog.
                AppCompatActivity activity = PatephoneApplication.getMainActivity();
                if (activity == null) {
                    return;
                }

                // The flag is cleared when the dialog closes, by a button, back or an outside tap,
                // so no second dialog is queued while one is open.
                if (!statusDialogShown) {
                    statusDialogShown = true;
                } else {
                    return;
                }
                String finalTitle = titleBuilder.toString();
                // Interceptors may run off the main thread, so building and showing the dialog is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setPositiveButton(R.string.details, (dialogInterface, i) -> {
                        // The Details button opens the API endpoint base URL with ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.API_ENDPOINT));
                        activity.startActivity(intent);
                        statusDialogShown = false;
                    });
                    builder.setNeutralButton(android.R.string.ok, (dialogInterface, i) -> statusDialogShown = false);
                    builder.setOnCancelListener(dialogInterface -> statusDialogShown = false);
                    builder.setTitle(finalTitle);
                    builder.setMessage(msgSpanned);
                    builder.show();
                });
            }
        } catch (JSONException | ParseException ignored) {
        }
    }

    /**
     * Double-checked lazy creation: the volatile field is read once into a local without locking,
     * and only if it is null is it read again under the lock before the instance is created. The
     * lock object is UserSessionManager.class, not ApiClient.class. The new instance has no
     * service until init runs.
     */
    public static ApiClient getInstance() {
        ApiClient apiClient = instance;
        if (apiClient == null) {
            synchronized (UserSessionManager.class) {
                apiClient = instance;
                if (apiClient == null) {
                    instance = apiClient = new ApiClient();
                }
            }
        }
        return apiClient;
    }

    /**
     * Builds the OkHttp client and the Retrofit service. The context supplies the cache directory
     * and is captured by the 400 handler for BillingManager. A second call replaces apiService
     * with one using a new client and cache.
     */
    public void init(Context context) {
        UserSessionManager sessionManager = UserSessionManager.getInstance();

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        // Decorates every outgoing request with client, session and cache headers. It is added
        // after the response interceptor below, so a retried request is decorated again with the
        // token and ad key current at that moment.
        Interceptor headerInterceptor = chain -> {
            Request originalRequest = chain.request();
            Request.Builder builder = originalRequest.newBuilder();

            // header() replaces any header of the same name already on the request, so these
            // values override any that ApiService annotations set.
            builder.header("X-CLIENT-IDENTIFIER", "YOUR_CLIENT_IDENTIFIER");
            builder.header("X-APPSFLYER-UID", Utils.appsFlyerUid);
            builder.header("User-Agent", Utils.userAgent);
            builder.header("X-FEATURES", "F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH");
            String token = sessionManager.getToken();
            if (!TextUtils.isEmpty(token)) {
                builder.header("X-AUTH-TOKEN", token);
            }
            // The ad key goes only to users without an active subscription, and only if one is
            // stored.
            if (!sessionManager.isSubscriptionActive()) {
                String sessionKey = sessionManager.getSessionKey();
                if (!TextUtils.isEmpty(sessionKey)) {
                    builder.header("X-AD-TOKEN", sessionKey);
                }
            }
            String deviceId = Utils.sessionToken;
            if (deviceId != null) {
                builder.header("X-DEVICE-ID", deviceId);
            }
            // Online, cached responses may be reused for up to 60 s. Offline, only cached data is
            // accepted, even if it is stale by up to 60*60*24*14 = 1,209,600 s (14 days). With no
            // cached copy, OkHttp answers 504, which the outer interceptor treats as a failure and
            // answers with an incidents check.
            if (Utils.isNetworkAvailable(false, null)) {
                builder.header("Cache-Control", "public, max-age=60");
            } else {
                builder.header("Cache-Control", "public, only-if-cached, max-stale=" + (60 * 60 * 24 * 14));
            }

            // Per-request timeouts arrive as pseudo-headers and are stripped before sending
            String connectTimeout = originalRequest.header("CONNECT_TIMEOUT");
            String readTimeout = originalRequest.header("READ_TIMEOUT");
            String writeTimeout = originalRequest.header("WRITE_TIMEOUT");
            // A missing value defaults to 5000 ms, and a non-numeric one makes Integer.valueOf
            // throw NumberFormatException. Example: loginWithPlayPurchase sends
            // READ_TIMEOUT:60000, so it reads for up to 60 s while connecting still times out
            // after 5 s.
            int connectTimeoutValue = TextUtils.isEmpty(connectTimeout) ? 5000 : Integer.valueOf(connectTimeout);
            int readTimeoutValue = TextUtils.isEmpty(readTimeout) ? 5000 : Integer.valueOf(readTimeout);
            int writeTimeoutValue = TextUtils.isEmpty(writeTimeout) ? 5000 : Integer.valueOf(writeTimeout);
            builder.removeHeader("CONNECT_TIMEOUT");
            builder.removeHeader("READ_TIMEOUT");
            builder.removeHeader("WRITE_TIMEOUT");

            return chain
                    .withConnectTimeout(connectTimeoutValue, TimeUnit.MILLISECONDS)
                    .withReadTimeout(readTimeoutValue, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(writeTimeoutValue, TimeUnit.MILLISECONDS)
                    .proceed(builder.build());
        };

        // Outer interceptor: it sees each request before the header interceptor and each response
        // after it. Its synchronized blocks lock the ApiClient instance, because this inside a
        // lambda is the enclosing object.
        okHttpBuilder.addInterceptor(chain -> {
            Request request = chain.request();
            Response response;
            try {
                // An IOException means no response at all, such as a timeout or no connection. The
                // incidents feed is checked and the exception still reaches the caller.
                response = chain.proceed(request);
            } catch (IOException e) {
                synchronized (this) {
                    checkIncidents();
                }
                throw e;
            }

            // A 2xx body is read whole to pick up a fresh ad token, then swapped for a new body
            // with the same text. A response body can be read only once, and the try block closes
            // the original.
            if (response.isSuccessful()) {
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) {
                        String responseBodyString = responseBody.string();
                        if (!TextUtils.isEmpty(responseBodyString)) {
                            BaseResponse resp = new Gson().fromJson(responseBodyString, BaseResponse.class);
                            if (resp != null) {
                                String sessionKey = resp.getAdToken();
                                if (!TextUtils.isEmpty(sessionKey)) {
                                    sessionManager.setSessionKey(sessionKey);
                                }
                            }
                        }
                        return response.newBuilder().body(ResponseBody.create(responseBody.contentType(), responseBodyString)).build();
                    }
                }
            } else if (response.code() == 400) {
                // 400 handling runs under the instance lock, so failing requests on other threads
                // cannot log out or fetch an ad key in parallel. A request is resent at most once
                // here, and the resent response is returned without being inspected by this
                // interceptor.
                synchronized (this) {
                    String oldToken = sessionManager.getToken();
                    String errorBody = response.body().string();
                    CodeResponse resp = new Gson().fromJson(errorBody, CodeResponse.class);
                    String tmpSessionKey = sessionManager.getSessionKey();
                    // First case: a logged-in user whose account the server does not find is
                    // logged out, purchases are queried again and the same request is resent. The
                    // header interceptor then adds headers from the logged-out session.
                    if (!TextUtils.isEmpty(oldToken) && resp != null && "account_not_found".equals(resp.getCode())) {
                        sessionManager.logout();
                        BillingManager.getInstance().queryPurchases(context, null);
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            responseBody.close();
                        }
                        return chain.proceed(request.newBuilder().build());
                    } else if (!TextUtils.isEmpty(oldToken) && TextUtils.isEmpty(tmpSessionKey)) {
                        // Second case: a logged-in user with no stored ad key. The token is
                        // fetched synchronously through this same client, so that call passes
                        // through both interceptors too. Example: token present, key empty, server
                        // returns key k1. Then k1 is stored and the request is resent, carrying
                        // X-AD-TOKEN k1 if no subscription is active.
                        BaseResponse adTokenResponse = getApi().getAdToken().execute().body();
                        if (adTokenResponse != null && adTokenResponse.isSuccess()) {
                            tmpSessionKey = adTokenResponse.getAdToken();
                        }

                        // If no key was obtained, control falls through and the original 400 is
                        // returned with its rebuilt body.
                        if (!TextUtils.isEmpty(tmpSessionKey)) {
                            sessionManager.setSessionKey(tmpSessionKey);
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                responseBody.close();
                            }
                            return chain.proceed(request.newBuilder().build());
                        }
                    }
                    // The error body was consumed above, so the response gets a new one with the
                    // same content.
                    return response.newBuilder().body(ResponseBody.create(response.body().contentType(), errorBody)).build();
                }
            } else {
                // Any other non-2xx status, such as a 5xx or the 504 of an offline cache miss,
                // starts an incidents check; the response itself is returned unchanged.
                synchronized (this) {
                    checkIncidents();
                }
            }
            return response;
        });
        okHttpBuilder.addInterceptor(headerInterceptor);

        File cacheDir = new File(context.getCacheDir(), "responses");
        // 5 * 1024 * 1024 = 5,242,880 bytes of disk cache in a "responses" folder under the app
        // cache directory; the Cache-Control headers set above decide what it serves.
        Cache cache = new Cache(cacheDir, 5 * 1024 * 1024);
        okHttpBuilder.cache(cache);

        okHttpBuilder = enableModernTls(okHttpBuilder);

        OkHttpClient client = okHttpBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(BuildConfig.API_ENDPOINT);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.client(client);
        Retrofit retrofit = retrofitBuilder.build();

        apiService = retrofit.create(ApiService.class);
    }

    /**
     * On API levels below 22 (LOLLIPOP_MR1), installs TlsSocketFactory with the default X509 trust
     * manager and sets connection specs. On newer levels the builder is returned untouched. Any
     * exception is only logged, so the builder keeps whatever settings were applied before the
     * failure.
     */
    private static OkHttpClient.Builder enableModernTls(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                X509TrustManager trustManager = null;
                for (TrustManager tm : trustManagers) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }

                TlsSocketFactory socketFactory = new TlsSocketFactory(SSLContext.getDefault().getSocketFactory());
                builder.sslSocketFactory(socketFactory, trustManager);
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_0.javaName(), TlsVersion.TLS_1_1.javaName(), TlsVersion.TLS_1_2.javaName())
                        .build();

                // OkHttp tries these specs in order. CLEARTEXT keeps plain http URLs usable, since
                // OkHttp refuses them when it is absent from the list.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                Logger.logVerbose(ApiClient.class, "Error while setting TLS: " + exc);
            }
        }
        return builder;
    }

    /**
     * Returns null until init has run.
     */
    public ApiService getApi() {
        return apiService;
    }
}
