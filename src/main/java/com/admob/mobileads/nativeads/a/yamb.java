package com.admob.mobileads.nativeads.a;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.Map;

/**
 * NativeAppInstallAdMapper for a Yandex native ad; yama copies the ad's assets onto it. The ad itself
 * tracks the views that the Google SDK hands over.
 */
public final class yamb extends NativeAppInstallAdMapper {
    private final NativeGenericAd a;

    yamb(NativeGenericAd nativeGenericAd, Bundle extras) {
        this.a = nativeGenericAd;
        setExtras(extras);
    }

    @Override
    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
        yama.a(this.a, containerView);
    }

    @Override
    public void untrackView(View view) {
        yama.a(view);
    }
}
