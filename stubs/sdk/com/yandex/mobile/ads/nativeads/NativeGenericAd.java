// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeGenericAd:
// a loaded native ad as the AdMob mediation mappers read it. Once bound to a view, the ad counts
// its own impressions and takes the view's clicks (its click listener).
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
    NativeAdAssets getAdAssets();

    void bindNativeAd(NativeAdViewBinder viewBinder) throws NativeAdException;
}
