/*
 * RecyclerView decoration that reserves space between list items and draws a divider drawable in
 * it. The divider goes above each item in a vertical list, or before it in a horizontal one.
 * getItemOffsets opens the gap and onDraw paints into it, and both skip positions at or below
 * startPosition. Callers can pick an alternate drawable for some positions and, in vertical lists,
 * exclude positions from drawing. A null divider turns the decoration off, and both methods read
 * the orientation from the parent's LinearLayoutManager.
 */
package com.zenvivex.patephone.ui.decorations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private Drawable alternateDivider;
    /**
     * -1 skips nothing, since adapter positions start at 0. For example, 2 leaves no divider above
     * positions 0, 1 and 2.
     */
    private int startPosition = -1;

    private Set<Integer> excludedPositions = new HashSet<>();
    private Set<Integer> alternatePositions = new HashSet<>();

    /**
     * Reads android:listDivider from the given attributes and theme; if none resolves, divider is
     * null and the decoration does nothing.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        final TypedArray array = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
        this.alternateDivider = null;
    }

    public DividerItemDecoration(Drawable divider, Drawable alternateDivider) {
        this.divider = divider;
        this.alternateDivider = alternateDivider;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * The caller's set is copied, so later changes to it have no effect; null clears the set.
     */
    public void setExcludedPositions(Set<Integer> positions) {
        this.excludedPositions.clear();
        if (positions != null) {
            this.excludedPositions.addAll(positions);
        }
    }

    /**
     * Same copy-and-clear rule; these positions use alternateDivider only when one was given.
     */
    public void setAlternatePositions(Set<Integer> positions) {
        this.alternatePositions.clear();
        if (positions != null) {
            this.alternatePositions.addAll(positions);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(c, parent, state);
            return;
        }

        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();

            // The loop starts at child index 1, so the first attached child never gets a divider
            // drawn above it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                // NO_POSITION (-1), returned for a child with no adapter position, is at or below
                // the default startPosition, so such children are skipped.
                if (position <= startPosition) {
                    continue;
                }

                if (excludedPositions.contains(position)) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                Drawable drawable;
                if (alternateDivider != null && alternatePositions.contains(position)) {
                    drawable = alternateDivider;
                } else {
                    drawable = divider;
                }

                final int dividerHeight = drawable.getIntrinsicHeight();

                // The divider ends at the child's top margin, in the room left above it, and is as
                // tall as the chosen drawable.
                final int bottom = child.getTop() - params.topMargin;
                // For example, a child with top 100, top margin 4 and a 2-pixel divider gets
                // bounds from 94 to 96.
                final int top = bottom - dividerHeight;

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position <= startPosition) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                Drawable drawable;
                if (alternateDivider != null && alternatePositions.contains(position)) {
                    drawable = alternateDivider;
                } else {
                    drawable = divider;
                }

                final int dividerWidth = drawable.getIntrinsicWidth();

                // The divider ends at the child's left margin, in the room left before it, and is
                // as wide as the chosen drawable.
                final int right = child.getLeft() - params.leftMargin;
                // For example, a child with left 200, left margin 0 and a 3-pixel-wide divider
                // gets bounds from 197 to 200.
                final int left = right - dividerWidth;

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // super leaves outRect all zero, so skipped positions get no extra space.
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }

        int itemPosition = parent.getChildAdapterPosition(view);
        // Position 0, positions up to startPosition, and NO_POSITION (-1) get no space, as onDraw
        // draws no divider there. The reserved space always uses the main divider's size, even at
        // alternate positions.
        if (itemPosition < 1 || itemPosition <= startPosition) {
            return;
        }

        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    private int getOrientation(RecyclerView parent) {
        // GridLayoutManager extends LinearLayoutManager and passes this check; any other manager
        // makes both getItemOffsets and onDraw throw IllegalStateException.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }

        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }
}
