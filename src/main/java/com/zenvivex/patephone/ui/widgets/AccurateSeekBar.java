package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zenvivex.patephone.helpers.Logger;

/**
 * Seek bar that scales down horizontal finger movement while the finger drags well above or below
 * the bar.
 */
public class AccurateSeekBar extends AppCompatSeekBar {
  private float mDivisor;
  private float lastX;
  private float x;
  private float diff;

  public AccurateSeekBar(Context context) {
    super(context);
  }

  public AccurateSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AccurateSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    MotionEvent ev =  event;

    // the farther the finger is from the bar, the finer the movement
    if (!(Math.abs(event.getY()) < 2*getHeight()) ){

      // In this branch dvY is at least 2, so the divisor is 4, 8, or max/width clamped to at least
      // 8. With height 40 and y 100, dvY is 2.5 and the divisor 4, so a 20 px move advances 5 px.
      diff = (event.getX() - lastX) ;
      float dvY = Math.abs(event.getY()) / getHeight();

      if (dvY < 2) mDivisor = 2;
      else if (dvY < 4) mDivisor = 4;
      else if (dvY < 8) mDivisor = 8;
      else {
        // One pixel of finger travel then moves about one progress unit. With max 10000 and width
        // 500, the divisor is 20.
        mDivisor = (float) getMax() / (float) getWidth();
        if (mDivisor < 8) mDivisor = 8;
      }

      diff = diff / mDivisor;
      // x accumulates scaled deltas, so the thumb drifts away from the real finger position.
      x += diff;

      ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getPointerCount(),
          buildPointerProperties(event), buildPointerCoords(event, x), event.getMetaState(), event.getButtonState(),
          event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
      Logger.logInfo(this, "new event: " + ev);

    }
    else x = event.getX();

    // Near the bar the event passes through unchanged and x snaps to its raw X, so fine mode
    // resumes from there.
    lastX = event.getX();
    boolean handled = super.onTouchEvent(ev);
    // The event obtained for fine mode is recycled once handled.
    if (ev != event) ev.recycle();
    return handled;
  }

  /**
   * Builds an array of {@link PointerProperties} for each pointer.
   */
  private PointerProperties[] buildPointerProperties(final MotionEvent e) {
    final PointerProperties[] p = new PointerProperties[e.getPointerCount()];
    for (int i = 0; i < e.getPointerCount(); i++) {
      final PointerProperties pp = new PointerProperties();
      e.getPointerProperties(i, pp);
      p[i] = pp;
    }
    return p;
  }

  /**
   * Builds an array of {@link PointerCoords} for each pointer.
   */
  private PointerCoords[] buildPointerCoords(final MotionEvent e, float x) {
    final PointerCoords[] p = new PointerCoords[e.getPointerCount()];
    for (int i = 0; i < e.getPointerCount(); i++) {
      final PointerCoords pc = new PointerCoords();
      e.getPointerCoords(i, pc);
      p[i] = pc;
      // Every pointer gets the same scaled x; all other coordinates are kept.
      pc.x = x;
    }
    return p;
  }

}
