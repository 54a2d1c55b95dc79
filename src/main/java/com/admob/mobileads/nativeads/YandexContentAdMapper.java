package com.admob.mobileads.nativeads;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.NativeContentAdMapper;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.Map;

/**
 * NativeContentAdMapper for a Yandex native ad; YandexAdMapperFactory copies the ad's assets onto it. The ad itself
 * tracks the views that the Google SDK hands over.
 */
public final class YandexContentAdMapper extends NativeContentAdMapper {
    private final NativeGenericAd nativeGenericAd;

    YandexContentAdMapper(NativeGenericAd nativeGenericAd, Bundle extras) {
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
