package com.admob.mobileads.nativeads.a;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NativeContentAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

/**
 * NativeContentAdMapper for a Yandex native ad; yama copies the ad's assets onto it.
 */
public final class yamc extends NativeContentAdMapper {
    yamc(NativeGenericAd nativeGenericAd, Bundle extras) {
        setExtras(extras);
    }
}
