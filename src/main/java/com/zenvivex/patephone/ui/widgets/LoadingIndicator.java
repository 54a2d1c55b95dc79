/*
 * Draws a circular progress overlay on an image view. While state is 1, onDraw paints a pie sector
 * stroked in the tint color, starting at twelve o'clock and sweeping clockwise by the setProgress
 * value, and then a filled dark circle in the middle. onLayout insets the arc bounds by half the
 * stroke width so the stroke stays inside the view. The color setters store the new color and
 * rebuild every paint through initPaints before redrawing.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvivex.freelibrary.R;

public class LoadingIndicator extends AppCompatImageView {

  private final Paint strokePaint;
  private final Paint darkPaint;
  private final Paint tintPaint;
  private float circleRadius;
  private int viewWidth;

  private float strokeHalfWidth;
  private final RectF arcBounds;
  private float sweepAngle;
  /**
   * Any value other than 1 draws only the underlying image.
   */
  private int state = 0; // 1 - in progress
  private int tintColor = 0xFFFFFFFF;
  private int darkColor = 0x00000000;

  public LoadingIndicator(Context context) {
    super(context);
    arcBounds = new RectF();

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    initPaints();
  }

  public LoadingIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    arcBounds = new RectF();

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    initPaints();
  }

  public LoadingIndicator(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    arcBounds = new RectF();

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    initPaints();
  }

  private void initPaints(){
    // Stroke width and circle radius come from dimension resources and are recomputed on every
    // initPaints call.
    float strokeWidth = getResources().getDimensionPixelSize(R.dimen.default_space_quarter);
    strokeHalfWidth = strokeWidth * 0.5f;
    circleRadius = getResources().getDimensionPixelSize(R.dimen.space_10dp);

    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(tintColor);
    strokePaint.setStrokeWidth(strokeWidth);

    darkPaint.setStyle(Paint.Style.FILL);
    darkPaint.setColor(darkColor);

    tintPaint.setStyle(Paint.Style.FILL);
    tintPaint.setColor(tintColor);
  }

  @Override
  protected void onDraw(Canvas canvas){
    super.onDraw(canvas);
    if (state == 1){
      // useCenter is true, so the arc is closed with lines to the center, forming a pie slice.
      canvas.drawArc(arcBounds, -90, sweepAngle, true, strokePaint);
      // The width is used for both center coordinates, so the circle sits at the center of a
      // square view.
      canvas.drawCircle(viewWidth/2f, viewWidth/2f, circleRadius, darkPaint);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    viewWidth = getWidth();

    // Half-stroke insets keep the outer edge of the stroke within the view's bounds.
    arcBounds.left = 0 + strokeHalfWidth;
    arcBounds.top = 0 + strokeHalfWidth;
    arcBounds.right = right - left - strokeHalfWidth;
    arcBounds.bottom = bottom - top - strokeHalfWidth;
  }

  public void setDarkColor(int color){
    darkColor = color;
    initPaints();
    invalidate();
  }

  public void setProgress(int value){
    // Maps 0 to 100 onto 0 to 360 degrees: for example, 25 sweeps 90 degrees, a quarter circle.
    sweepAngle = 3.6f * value;
    invalidate();
  }

  public void setState(int newState){
    state = newState;
    invalidate();
  }

  public void setTintColor(int color){
    tintColor = color;
    initPaints();
    invalidate();
  }

}
