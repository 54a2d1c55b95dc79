// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.NativeAdAssets: the assets of a
// native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {
    String getAge();

    String getBody();

    String getCallToAction();

    String getDomain();

    NativeAdImage getIcon();

    NativeAdImage getImage();

    NativeAdMedia getMedia();

    String getPrice();

    Float getRating();

    String getReviewCount();

    String getSponsored();

    String getTitle();

    String getWarning();
}
