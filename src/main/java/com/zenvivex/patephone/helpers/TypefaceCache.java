/*
 * Caches typefaces loaded from app assets by file name; the method is synchronized, so concurrent
 * callers share one instance per name.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
  private static final Map<String, Typeface> typefaceCache = new HashMap<>();

  public synchronized static Typeface loadTypeface(Context context, String fontName) {
    if (!typefaceCache.containsKey(fontName)) {
      try {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        typefaceCache.put(fontName, typeface);
      } catch (Exception e) {
        // A failed load caches nothing, so the next call for that name tries again.
        return null;
      }
    }

    return typefaceCache.get(fontName);
  }
}
