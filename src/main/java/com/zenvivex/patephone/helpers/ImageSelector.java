/*
 * Picks which size variant of an image to load for a view or for a pixel width. findImageForView
 * measures the view, forcing a measurement when layout has not happened yet. findImageForWidth
 * then maps that width to an image type and, when the list lacks that type, falls back to the next
 * larger size.
 */
package com.zenvivex.patephone.helpers;

import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.shared.ImageType;

import java.util.List;

public class ImageSelector {
  /**
   * A view that has not been laid out yet reports 0. It is then measured from its layout params,
   * match_parent filling the screen's width.
   */
  private static int measureWidth(View view) {
    int measuredWidth = view.getMeasuredWidth();
    if (measuredWidth == 0) {
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
      // The parent spec is exactly the screen width, so match_parent yields the screen width,
      // wrap_content at most that, and a fixed size its own value; height is left unconstrained.
      view.measure(
          ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), 0, lp.width),
          ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.height));
      measuredWidth = view.getMeasuredWidth();
    }
    return measuredWidth;
  }

  public static ImageLink findImageForView(List<ImageLink> items, View view) {
    int viewWidth = measureWidth(view);
    return findImageForWidth(items, viewWidth);
  }

  /**
   * Widths of 1242 or more, and 0, map to image_1242; -1 maps to card_1242; neither case has a
   * fallback. Otherwise lowerBound holds the next larger threshold. For example, width 700 tries
   * image_640, then retries with 750 (image_750), then with 1242 (image_1242), where the search
   * stops. Widths below 120 try image_90 first and then image_120.
   */
  public static ImageLink findImageForWidth(List<ImageLink> items, int width) {
    if (items == null) return null;

    ImageType type;
    int lowerBound = 120;
    if (width == -1) {
      type = ImageType.card_1242;
      lowerBound = -1;
    } else if (width < 1242 && width != 0)  {
      if (width >= 750) {
        type = ImageType.image_750;
        lowerBound = 1242;
      } else if (width >= 640) {
        type = ImageType.image_640;
        lowerBound = 750;
      } else if (width >= 320) {
        type = ImageType.image_320;
        lowerBound = 640;
      } else if (width >= 240) {
        type = ImageType.image_240;
        lowerBound = 320;
      } else if (width >= 180) {
        type = ImageType.image_180;
        lowerBound = 240;
      } else if (width >= 120) {
        type = ImageType.image_120;
        lowerBound = 180;
      } else {
        type = ImageType.image_90;
      }
    } else {
      type = ImageType.image_1242;
      lowerBound = -1;
    }

    ImageLink linkImage = findImageOfType(items, type);
    if (linkImage == null && lowerBound != -1) {
      linkImage = findImageForWidth(items, lowerBound);
    }
    return linkImage;
  }

  public static ImageLink findImageOfType(List<ImageLink> items, ImageType type) {
    if (items == null) return null;

    ImageLink foundImage = null;
    for (ImageLink item : items) {
      if (item.getType() == type) {
        foundImage = item;
        break;
      }
    }

    return foundImage;
  }
}
