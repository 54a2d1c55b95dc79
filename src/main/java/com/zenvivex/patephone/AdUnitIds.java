/*
 * Holds the interstitial, banner and rewarded ad unit ID arrays, each with one entry.
 */
package com.zenvivex.patephone;

public final class AdUnitIds {

    public static final String[] interstitialAdUnitIds = new String[]{"YOUR_INTERSTITIAL_AD_UNIT_ID"};
    public static final String[] bannerAdUnitIds = new String[]{"YOUR_BANNER_AD_UNIT_ID"};
    public static final String[] rewardedAdUnitIds = new String[]{"YOUR_REWARDED_AD_UNIT_ID"};

}
