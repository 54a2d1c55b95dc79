// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeAdMedia (a media asset).
package com.yandex.mobile.ads.nativeads;

public final class NativeAdMedia {
}
