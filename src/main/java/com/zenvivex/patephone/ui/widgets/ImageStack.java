/*
 * Draws up to three cover images as a pile of shadowed cards. setImages cancels earlier Picasso
 * loads, resets every slot to a placeholder, then loads each URL into its slot's Target, whose
 * callbacks store the bitmap and redraw. onDraw paints the slots from last to first, so slot 0
 * ends on top and each later slot sits smaller and lower.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageStack extends AppCompatImageView {

  /**
   * Slot i is filled only by targets[i], through its StackTarget index.
   */
  private final Bitmap[] bitmaps = new Bitmap[3];
  private final Target[] targets = new Target[3];
  private final Bitmap placeholderBitmap;
  private final Bitmap emptyStackBitmap;

  private final Paint bitmapPaint;
  private final Paint shadowPaint;
  private final Rect drawRect; // rectangle for bitmap drawing
  private final Rect srcRect; // source rectangle for bitmap drawing

  private final int horizontalStep;
  private final int verticalStep;

  public ImageStack(Context context) {
    this(context, null);
  }

  public ImageStack(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageStack(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setClickable(false);

    placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_cover);
    emptyStackBitmap = Utils.drawableToBitmap(getResources().getDrawable(R.drawable.empty_stack_border));

    // Shadow layers on shapes are not drawn by hardware rendering on older Android versions, so a
    // software layer lets shadowPaint's shadow appear.
    setLayerType(LAYER_TYPE_SOFTWARE, null);

    bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      shadowPaint.setColor(getResources().getColor(R.color.image_stack_shadow, null));
    } else {
      shadowPaint.setColor(
          getResources().getColor(R.color.image_stack_shadow));
    }
    shadowPaint.setShadowLayer(12.0f, 0.0f, 8.0f, 0xFF000000);

    drawRect = new Rect();
    srcRect = new Rect();

    // Steps in pixels: at density 2 they are 16 and 24.
    horizontalStep = (int) (8 * getResources().getDisplayMetrics().density);
    verticalStep = (int) (12 * getResources().getDisplayMetrics().density);

    for (int i = 0; i < targets.length; i++) {
      targets[i] = new StackTarget(i);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    int maxRight = getWidth();
    for (int i = bitmaps.length; i > 0; i--) {
      Bitmap bitmap = bitmaps[i - 1];

      // With density 2 and width 300, slot 0 draws in (16,16,284,284), slot 1 in (40,88,260,308)
      // and slot 2 in (64,160,236,332). Each card is square, smaller by two horizontal offsets,
      // and moved down.
      int offsetHorizontal = horizontalStep + verticalStep * (i - 1);
      int offsetVertical = offsetHorizontal + verticalStep * (i - 1) * 2;
      int bottom = verticalStep * (i - 1) * 2 + maxRight - offsetHorizontal;

      drawRect.set(offsetHorizontal, offsetVertical, maxRight - offsetHorizontal, bottom);
      canvas.drawRect(drawRect, shadowPaint);

      // A null or recycled bitmap leaves only the shadowed rectangle for that slot.
      if (bitmap != null && !bitmap.isRecycled()) {
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, srcRect, drawRect, bitmapPaint);
      }
    }
  }

  public void setImages(String... imageUrls) {

    Picasso picasso = Picasso.get();
    for (int i = 0; i < targets.length; i++) {
      picasso.cancelRequest(targets[i]);
      bitmaps[i] = placeholderBitmap;
    }
    invalidate();

    // With no URLs, every slot shows the empty-stack border instead of the placeholder.
    if (imageUrls.length <= 0) {
      for (int i = 0; i < bitmaps.length; i++) {
        bitmaps[i] = emptyStackBitmap;
      }
      invalidate();
      return;
    }

    // URLs beyond the third are ignored. With fewer than three, the remaining slots keep the
    // placeholder.
    int amount = Math.min(bitmaps.length, imageUrls.length);
    for (int i = 0; i < amount; i++) {
      picasso.load(imageUrls[i]).placeholder(R.drawable.no_cover).into(targets[i]);
    }
  }

  private class StackTarget implements Target {

    private final int index;

    StackTarget(int index) {
      this.index = index;
    }

    // called if succeeded
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

      // The previous bitmap is recycled unless it is the shared placeholder or the same bitmap
      // being delivered again.
      if (bitmaps[index] != null && bitmaps[index] != placeholderBitmap && bitmaps[index] != bitmap) {
        // release old bitmap from memory
        bitmaps[index].recycle();
      }

      bitmaps[index] = bitmap;
      invalidate();
    }

    // called if failed
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      // A failed load keeps whatever bitmap the slot already holds, usually the placeholder.
      invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  }
}
