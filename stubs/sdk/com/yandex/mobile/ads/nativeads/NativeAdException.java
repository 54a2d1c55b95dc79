// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeAdException: an ad that
// can't be bound to the given views.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
}
