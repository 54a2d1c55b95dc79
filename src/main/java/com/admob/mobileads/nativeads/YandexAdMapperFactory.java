/*
 * Turns a loaded Yandex native ad into one of three Google mediation mapper types: app install,
 * content or unified. Each factory method follows the same path. It swaps a null bundle for an
 * empty one and turns on click and impression overrides. It copies the Yandex assets onto the
 * mapper, converting images through one shared converter, and attaches a fresh MediaView and an
 * extras bundle. The static trackView and untrackView methods later connect the mapped ad to the
 * view that the Google SDK shows, and disconnect it.
 */
package com.admob.mobileads.nativeads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.ArrayList;
import java.util.List;

public final class YandexAdMapperFactory {
    /**
     * One converter instance serves the icon and image conversions of every mapper this factory
     * builds.
     */
    private final NativeAdImageConverter imageConverter = new NativeAdImageConverter();

    public final YandexAppInstallAdMapper createAppInstallAdMapper(Context context, NativeGenericAd nativeGenericAd, Bundle bundle) {
        Bundle nonNullBundle;
        // A null bundle is replaced, so the mapper constructor never receives null.
        if (bundle == null) {
            nonNullBundle = new Bundle();
        } else {
            nonNullBundle = bundle;
        }
        YandexAppInstallAdMapper adMapper = new YandexAppInstallAdMapper(nativeGenericAd,nonNullBundle);
        // With both overrides on, clicks and impressions come from the Yandex ad once trackView
        // binds the view.
        adMapper.setOverrideClickHandling(true);
        adMapper.setOverrideImpressionRecording(true);
        NativeAdAssets adAssets = nativeGenericAd.getAdAssets();
        adMapper.setBody(adAssets.getBody());
        adMapper.setCallToAction(adAssets.getCallToAction());
        adMapper.setHeadline(adAssets.getTitle());
        adMapper.setPrice(adAssets.getPrice());
        // The icon goes to the converter as is; images are null-checked in createImages, but the
        // icon is not checked here.
        adMapper.setIcon(this.imageConverter.convert(context, adAssets.getIcon()));
        adMapper.setImages(createImages(context, adAssets.getImage()));
        // The store field is filled from the ad's domain, which also goes into the extras.
        adMapper.setStore(adAssets.getDomain());
        // Rating is optional; when it is null the mapper keeps its default. This mapper takes a
        // float, while the unified one takes a double.
        if (adAssets.getRating() != null) {
            adMapper.setStarRating(adAssets.getRating().floatValue());
        }
        // Video content is reported whenever any media asset exists, but a MediaView is attached
        // in every case.
        boolean hasMediaContent = adAssets.getMedia() != null;
        adMapper.setHasVideoContent(hasMediaContent);
        adMapper.setMediaView(new MediaView(context));
        adMapper.setExtras(createExtras(adAssets));
        return adMapper;
    }

    /**
     * Content ads carry no price, store, icon or rating; the advertiser comes from the sponsored
     * asset.
     */
    public final YandexContentAdMapper createContentAdMapper(Context context, NativeGenericAd nativeGenericAd, Bundle bundle) {
        Bundle nonNullBundle;
        if (bundle == null) {
            nonNullBundle = new Bundle();
        } else {
            nonNullBundle = bundle;
        }
        YandexContentAdMapper adMapper = new YandexContentAdMapper(nativeGenericAd,nonNullBundle);
        adMapper.setOverrideClickHandling(true);
        adMapper.setOverrideImpressionRecording(true);
        NativeAdAssets adAssets = nativeGenericAd.getAdAssets();
        adMapper.setAdvertiser(adAssets.getSponsored());
        adMapper.setBody(adAssets.getBody());
        adMapper.setCallToAction(adAssets.getCallToAction());
        adMapper.setHeadline(adAssets.getTitle());
        adMapper.setImages(createImages(context, adAssets.getImage()));
        boolean hasMediaContent = adAssets.getMedia() != null;
        adMapper.setHasVideoContent(hasMediaContent);
        adMapper.setMediaView(new MediaView(context));
        adMapper.setExtras(createExtras(adAssets));
        return adMapper;
    }

    /**
     * The unified mapper combines the fields of the other two: advertiser, price, store, icon and
     * a double rating.
     */
    public final YandexUnifiedAdMapper createUnifiedAdMapper(Context context, NativeGenericAd nativeGenericAd, Bundle bundle) {
        Bundle nonNullBundle;
        if (bundle == null) {
            nonNullBundle = new Bundle();
        } else {
            nonNullBundle = bundle;
        }
        YandexUnifiedAdMapper adMapper = new YandexUnifiedAdMapper(nativeGenericAd,nonNullBundle);
        adMapper.setOverrideClickHandling(true);
        adMapper.setOverrideImpressionRecording(true);
        NativeAdAssets adAssets = nativeGenericAd.getAdAssets();
        adMapper.setAdvertiser(adAssets.getSponsored());
        adMapper.setBody(adAssets.getBody());
        adMapper.setCallToAction(adAssets.getCallToAction());
        adMapper.setHeadline(adAssets.getTitle());
        adMapper.setPrice(adAssets.getPrice());
        adMapper.setStore(adAssets.getDomain());
        adMapper.setIcon(this.imageConverter.convert(context, adAssets.getIcon()));
        adMapper.setImages(createImages(context, adAssets.getImage()));
        if (adAssets.getRating() != null) {
            adMapper.setStarRating(adAssets.getRating().doubleValue());
        }
        boolean hasMediaContent = adAssets.getMedia() != null;
        adMapper.setHasVideoContent(hasMediaContent);
        adMapper.setMediaView(new MediaView(context));
        adMapper.setExtras(createExtras(adAssets));
        return adMapper;
    }

    /**
     * Puts five string assets under fixed keys. A null asset is stored as a null value, so the key
     * is present but holds null. Domain and sponsored are copied here as well as onto mapper
     * fields.
     */
    private static Bundle createExtras(NativeAdAssets nativeAdAssets) {
        Bundle bundle = new Bundle();
        bundle.putString("age", nativeAdAssets.getAge());
        bundle.putString("domain", nativeAdAssets.getDomain());
        bundle.putString("review_count", nativeAdAssets.getReviewCount());
        bundle.putString("sponsored", nativeAdAssets.getSponsored());
        bundle.putString("warning", nativeAdAssets.getWarning());
        return bundle;
    }

    /**
     * Hands the view that the Google SDK tracks to the Yandex ad, which counts its impressions and
     * takes its clicks from then on.
     */
    static void trackView(NativeGenericAd nativeGenericAd, View view) {
        try {
            // The binder wraps only the given view, with no child asset views.
            nativeGenericAd.bindNativeAd(new NativeAdViewBinder.Builder(view).build());
        } catch (NativeAdException e) {
            // An ad that doesn't fit the view stays untracked.
        }
    }

    /**
     * Takes the ad's clicks off a view that the Google SDK gives up.
     */
    static void untrackView(View view) {
        // Only the click listener is removed; the ad object is not needed to do this.
        view.setOnClickListener(null);
    }

    /**
     * Returns a new list with zero or one image and never null, so a missing image gives an empty
     * list.
     */
    private List<NativeAd.Image> createImages(Context context, NativeAdImage nativeAdImage) {
        List<NativeAd.Image> images = new ArrayList<>();
        if (nativeAdImage != null) {
            images.add(this.imageConverter.convert(context, nativeAdImage));
        }
        return images;
    }
}
