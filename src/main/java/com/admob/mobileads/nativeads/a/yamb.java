package com.admob.mobileads.nativeads.a;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

/**
 * NativeAppInstallAdMapper for a Yandex native ad; yama copies the ad's assets onto it.
 */
public final class yamb extends NativeAppInstallAdMapper {
    yamb(NativeGenericAd nativeGenericAd, Bundle extras) {
        setExtras(extras);
    }
}
