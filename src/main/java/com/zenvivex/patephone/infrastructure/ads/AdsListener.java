/*
 * Events that the ad dialog reports: view built, reward granted, ad completed, purchase started
 * and dismissal.
 */
package com.zenvivex.patephone.infrastructure.ads;

public interface AdsListener {
    void onDismissed();
    void onCompleted();

    void onPurchaseStarted();

    void onViewCreated();

    void onRewardGranted();
}
