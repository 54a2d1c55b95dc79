// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeAdViewBinder: the view a
// native ad is bound to.
package com.yandex.mobile.ads.nativeads;

import android.view.View;

public final class NativeAdViewBinder {
    private final View nativeAdView;

    private NativeAdViewBinder(View nativeAdView) {
        this.nativeAdView = nativeAdView;
    }

    public View getNativeAdView() {
        return nativeAdView;
    }

    public static final class Builder {
        private final View nativeAdView;

        public Builder(View nativeAdView) {
            this.nativeAdView = nativeAdView;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(nativeAdView);
        }
    }
}
