/*
 * Holds app settings tuned through Firebase Remote Config, with the in-code defaults in effect
 * until a fetch succeeds. initialize records the first launch time as an analytics user property
 * and starts a fetch-and-activate. On success it reports any change of A/B experiment and
 * overwrites the static fields. fetchInstanceToken passes the Firebase instance id token, or null
 * on failure, to a callback.
 */
package com.zenvivex.patephone.helpers;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteConfigManager {
  public interface TokenCallback {
    void onToken(String token);
  }

  public static int dailyFreeMinutes = 10;
  static String experimentId = "none";
  public static boolean useClassicDialog;
  public static boolean showAdsInfoBubble = true;

  public static void initialize(Activity activity) {
    long firstLaunchTs = Preferences.getFirstLaunchTs(activity);
    // 0 means no time has been stored yet, so the first run stores the current time and later runs
    // reuse it.
    if (firstLaunchTs == 0) {
      firstLaunchTs = System.currentTimeMillis();
      Preferences.setFirstLaunchTs(firstLaunchTs, activity);
    }

    // Gives a 14-digit timestamp string in the device time zone; the US locale keeps the digits
    // ASCII.
    final String firstLaunchStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(
        new Date(firstLaunchTs));
    FirebaseAnalytics.getInstance(activity).setUserProperty("first_launch", firstLaunchStr);

    final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
    // Cached values are reused for up to an hour before a fetch goes to the network again.
    configBuilder.setMinimumFetchIntervalInSeconds(3600L);
    remoteConfig.setConfigSettingsAsync(configBuilder.build());
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    remoteConfig.fetchAndActivate().addOnCompleteListener(activity, task -> {
      if (task.isSuccessful()) {
        String prevExperimentId = Preferences.getFirebaseExperiment(activity);
        if (TextUtils.isEmpty(prevExperimentId)) {
          prevExperimentId = "none";
        }

        experimentId = remoteConfig.getString("experiment_id");
        if (TextUtils.isEmpty(experimentId)) {
          experimentId = "none";
        }

        // From none to X reports a start, from X to none an end, and from X to Y an end of X
        // followed by a start of Y; an unchanged id reports nothing.
        if (!prevExperimentId.equals(experimentId)) {
          if ("none".equals(prevExperimentId)) {
            Analytics.reportAbTestStart(experimentId);
          } else if ("none".equals(experimentId)) {
            Analytics.reportAbTestOver(prevExperimentId);
          } else {
            Analytics.reportAbTestOver(prevExperimentId);
            Analytics.reportAbTestStart(experimentId);
          }
        }
        // Stored even when unchanged, so the next successful fetch compares against this value.
        Preferences.setFirebaseExperiment(experimentId, activity);

        useClassicDialog = remoteConfig.getBoolean("classic_dialog_scheme");
        dailyFreeMinutes = (int) remoteConfig.getLong("daily_free_minutes");
        showAdsInfoBubble = remoteConfig.getBoolean("show_ads_info_bubble");
      }
    });

    // Runs right after the fetch is started, without waiting for it to complete.
    AnalyticsTracker.getInstance().syncEvents();
  }

  public static void fetchInstanceToken(final TokenCallback tokenCallback) {
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
      if (task.isSuccessful() && task.getResult() != null) {
        tokenCallback.onToken(task.getResult().getToken());
      } else {
        tokenCallback.onToken(null);
      }
    });
  }

  static boolean hasExperiment() {
    return !TextUtils.isEmpty(experimentId) && !"none".equals(experimentId);
  }
}
