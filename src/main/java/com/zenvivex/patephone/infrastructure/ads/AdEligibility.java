/*
 * Answers whether an interstitial callback may show an ad; the answer is false for every callback.
 */
package com.zenvivex.patephone.infrastructure.ads;

public final class AdEligibility {

    public static boolean isEligible(AdsManager.InterstitialCallback callback) {
        return false;
    }
}
