/*
 * Span that draws and measures text in a typeface loaded from an app asset path. Loaded typefaces
 * sit in a static LRU cache of 12 entries, keyed by asset path and shared by all spans, so
 * repeated spans for the same font reuse one Typeface.
 */
package com.zenvivex.patephone.helpers;

import androidx.collection.LruCache;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    /** An <code>LruCache</code> for previously loaded typefaces. */
    private static final LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    private Typeface typeface;

    /**
     * Load the {@link Typeface} from the assets, reusing a cached one if present.
     */
    public CustomTypefaceSpan(Context context, String assetPath) {
        typeface = typefaceCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), assetPath);

            // Cache the loaded Typeface
            typefaceCache.put(assetPath, typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring with the same typeface and subpixel flag as drawing keeps measured widths in
        // line with the drawn text.
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
