package com.admob.mobileads.nativeads;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.Map;

/**
 * NativeAppInstallAdMapper for a Yandex native ad; YandexAdMapperFactory copies the ad's assets onto it. The ad itself
 * tracks the views that the Google SDK hands over.
 */
public final class YandexAppInstallAdMapper extends NativeAppInstallAdMapper {
    private final NativeGenericAd nativeGenericAd;

    YandexAppInstallAdMapper(NativeGenericAd nativeGenericAd, Bundle extras) {
        this.nativeGenericAd = nativeGenericAd;
        setExtras(extras);
    }

    @Override
    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
        YandexAdMapperFactory.trackView(this.nativeGenericAd, containerView);
    }

    @Override
    public void untrackView(View view) {
        YandexAdMapperFactory.untrackView(view);
    }
}
