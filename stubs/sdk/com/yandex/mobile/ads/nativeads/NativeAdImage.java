// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeAdImage (an image asset).
package com.yandex.mobile.ads.nativeads;

public final class NativeAdImage {
}
