package com.admob.mobileads.nativeads;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdImage;

/**
 * Turns a Yandex image asset into the image type of the Google native ad mappers; no asset gives
 * no image.
 */
public final class NativeAdImageConverter {
    public final NativeAd.Image convert(Context context, NativeAdImage nativeAdImage) {
        if (nativeAdImage == null) {
            return null;
        }
        final Drawable drawable = new BitmapDrawable(context.getResources(), nativeAdImage.getBitmap());
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }

            @Override
            public Uri getUri() {
                // A Yandex image asset is a loaded image, it has no address.
                return null;
            }
        };
    }
}
