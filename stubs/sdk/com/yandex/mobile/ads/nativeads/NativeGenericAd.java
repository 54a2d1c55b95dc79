// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeGenericAd:
// a loaded native ad as the AdMob mediation mappers read it.
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
    NativeAdAssets getAdAssets();
}
