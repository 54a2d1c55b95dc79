// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd (not served by
// Maven Central); MobileAds.getRewardedVideoAdInstance hands out the working stand-in.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void setUserId(String userId);

    void setCustomData(String customData);

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
