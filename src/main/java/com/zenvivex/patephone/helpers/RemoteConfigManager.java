package com.zenvivex.patephone.helpers;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.f_2;
import com.google.firebase.remoteconfig.g_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds values read from remote config. The field initialisers apply until a fetch succeeds, and
 * the fetch callback overwrites them.
 */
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
    // 0 means no first-launch time was stored yet. The first launch stores it once, so later
    // launches report the same moment.
    if (firstLaunchTs == 0) {
      firstLaunchTs = System.currentTimeMillis();
      Preferences.setFirstLaunchTs(firstLaunchTs, activity);
    }

    // Locale.US keeps the digits ASCII whatever the device locale is.
    final String firstLaunchStr = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(
        new Date(firstLaunchTs));
    FirebaseAnalytics.getInstance(activity).a("first_launch", firstLaunchStr);

    final f_2 remoteConfig = f_2.e();
    g_2.b_2 configBuilder = new g_2.b_2();
    configBuilder.a(3600L);
    remoteConfig.a(configBuilder.a());
    // XML defaults fill any key the fetch does not return.
    remoteConfig.a(R.xml.remote_config_defaults);
    // The fields below change only inside this callback. Until it runs, callers see the
    // initialisers.
    remoteConfig.c().a(activity, task -> {
      if (task.e()) {
        // Empty ids on both sides become "none", so the comparison below compares like with like.
        String prevExperimentId = Preferences.getFirebaseExperiment(activity);
        if (TextUtils.isEmpty(prevExperimentId)) {
          prevExperimentId = "none";
        }

        experimentId = remoteConfig.c("experiment_id");
        if (TextUtils.isEmpty(experimentId)) {
          experimentId = "none";
        }

        // "none"→X reports a start; X→"none" reports over; X→Y reports over for X, then start for
        // Y. The same id reports nothing.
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
        Preferences.setFirebaseExperiment(experimentId, activity);

        useClassicDialog = remoteConfig.a("classic_dialog_scheme");
        dailyFreeMinutes = (int) remoteConfig.b("daily_free_minutes");
        showAdsInfoBubble = remoteConfig.a("show_ads_info_bubble");
      }
    });

    // Runs at once, without waiting for the fetch above.
    AnalyticsTracker.getInstance().syncEvents();
  }

  /**
   * The callback gets exactly one call: the token, or null on any other outcome.
   */
  public static void fetchInstanceToken(final TokenCallback tokenCallback) {
    FirebaseInstanceId.k().b().a(task -> {
      if (task.e() && task.b() != null) {
        final com.google.firebase.iid.a_2 instanceIdResult =
            (com.google.firebase.iid.a_2) task.b();
        tokenCallback.onToken(instanceIdResult.getToken());
      } else {
        tokenCallback.onToken(null);
      }
    });
  }

  /**
   * True only for a non-empty id other than "none".
   */
  static boolean hasExperiment() {
    return !TextUtils.isEmpty(experimentId) && !"none".equals(experimentId);
  }
}
