/*
 * Sets up the app-wide services once, when the process starts. These cover analytics and crash
 * reporting, install attribution, the user session, ads and counters, progress storage, the API
 * client, and listened and history sync. It also keeps track of the resumed MainActivity through a
 * static weak reference that callers read with getMainActivity. That reference is set when a
 * MainActivity resumes and cleared when any activity pauses, so callers get null whenever no
 * MainActivity is in the foreground.
 */
package com.zenvivex.patephone;

import androidx.multidex.MultiDexApplication;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.zenvivex.patephone.counters.AddFreeTimeCounter;
import com.zenvivex.patephone.counters.DialogCounter;
import com.zenvivex.patephone.counters.PlayButtonCounter;
import com.zenvivex.patephone.di.ComponentManager;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

public class PatephoneApplication extends MultiDexApplication {
    /**
     * A weak reference, so holding it here never keeps the activity alive.
     */
    private static WeakReference<MainActivity> activityRef = null;

    /**
     * Returns null before the first resume, after any pause, or once the activity has been
     * collected.
     */
    public static MainActivity getMainActivity() {
        if (null != activityRef) {
            return activityRef.get();
        }
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ComponentManager.Companion.getInstance().initialize(this);

        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY");
        // Activation comes before auto-tracking is switched on for this application's activities.
        YandexMetrica.activate(getApplicationContext(), configBuilder.build());
        YandexMetrica.enableActivityAutoTracking(this);

        Fabric.with(getApplicationContext(), new Crashlytics());

        AnalyticsTracker.getInstance().init(getApplicationContext());

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // A missing media_source or campaign key passes null through to the attribution
                // call; the other callbacks ignore their results.
                Analytics.setAttribution(conversionData.get("media_source"), conversionData.get("campaign"), getApplicationContext());
            }
        };
        // The listener is given at init, so conversion data comes back through it after
        // startTracking.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);


        UserSessionManager.getInstance().initialize(getApplicationContext());

        // A random UUID is stored once, on the first run or whenever the stored value is empty;
        // later launches keep the same value.
        if (TextUtils.isEmpty(Preferences.getFuckOff(this))) {
            Preferences.setFuckOff(UUID.randomUUID().toString(), this);
        }

        // The ads manager receives the application context before its storage is initialised.
        AdsManager.getInstance().setContext(getApplicationContext());
        AdsManager.getInstance().initStorage(getApplicationContext());

        DialogCounter.getInstance().init(getApplicationContext());
        PlayButtonCounter.getInstance().init(getApplicationContext());
        AddFreeTimeCounter.getInstance().init(getApplicationContext());

        ProgressStore.getInstance().init(this);
        // The store is initialised first, so migration from legacy data can write into it;
        // migration runs only while the key-value flag is false.
        if (!Preferences.isKvDb(this)) {
            ProgressStore.getInstance().migrateFromLegacy(this);
        }

        Utils.initUserAgent();
        // The AppsFlyer UID is read after AppsFlyer has been initialised and started above.
        Utils.appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        Utils.connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

        // The API client is set up before the listened and history managers, which send their
        // lists to the server.
        ApiClient.getInstance().init(getApplicationContext());
        // The old app's listened and history lists, like its progress above, go to the server
        // once a token is held.
        ListenedManager.getInstance().load(this);
        HistoryManager.getInstance().syncLocalHistory(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only MainActivity instances are stored; resumes of other activities leave the
                // reference unchanged.
                if (activity instanceof MainActivity) {
                    activityRef = new WeakReference<MainActivity>((MainActivity) activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Any activity's pause clears the reference, not only a pause of MainActivity.
                if (null != activityRef) {
                    activityRef.clear();
                    activityRef = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
