// Stand-in for the PageIndicatorView library's com.rd.PageIndicatorView: a row of dots, one per
// page, the selected one drawn solid and the rest faded.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selected;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * The attributes go only to View: the dot size (8 dp) and the colors are fixed here, whereas
     * the real view reads such settings from its XML attributes.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setSelected(int position) {
        this.selected = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = dotSize();
        setMeasuredDimension(resolveSize(count * dot * 2, widthMeasureSpec),
                resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dot = dotSize();
        float startX = (getWidth() - count * dot * 2) / 2f + dot;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            canvas.drawCircle(startX + i * dot * 2, getHeight() / 2f, dot / 2f, paint);
        }
    }

    private int dotSize() {
        return Math.round(8 * getResources().getDisplayMetrics().density);
    }
}
