package com.admob.mobileads.nativeads.a;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

/**
 * UnifiedNativeAdMapper for a Yandex native ad; yama copies the ad's assets onto it.
 */
public final class yamd extends UnifiedNativeAdMapper {
    yamd(NativeGenericAd nativeGenericAd, Bundle extras) {
        setExtras(extras);
    }
}
