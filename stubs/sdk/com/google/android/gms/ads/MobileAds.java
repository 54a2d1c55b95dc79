// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not served by Maven
// Central). Its rewarded video ad loads at once (onRewardedVideoAdLoaded) and, on show, reports
// opened, started, completed, onRewarded (one unit) and closed, as a video watched to the end.
// Callbacks run on the main looper; nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static final String VERSION = "stand-in";

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    public static String getVersionString() {
        // A fixed string, where the library returns the SDK's version.
        return VERSION;
    }

    private static final class StandInRewardedVideoAd implements RewardedVideoAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private volatile boolean loaded;
        private String userId;
        private String customData;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            // adUnitId and the request are ignored and loading never fails, where the library can
            // report onRewardedVideoAdFailedToLoad.
            handler.post(() -> {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            handler.post(() -> {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                // Every show grants an amount of 1 whatever the ad unit, where the library's
                // amount comes from the ad unit's settings.
                listener.onRewarded(() -> 1);
                listener.onRewardedVideoAdClosed();
            });
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public void setCustomData(String customData) {
            this.customData = customData;
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void destroy(Context context) {
            listener = null;
            loaded = false;
        }
    }
}
