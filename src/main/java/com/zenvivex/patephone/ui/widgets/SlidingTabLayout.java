/*
 * Shows a ViewPager's pages as a horizontal tab strip and keeps it in step with the pager.
 * setViewPager clears the strip, listens to the pager's scroll and selection events, and builds
 * one equally wide tab per adapter page. Each event passes the page position and scroll fraction
 * to TabStrip, which marks one tab selected and draws an underline that slides between tabs as
 * pages are dragged. setCustomTabView must be called before setViewPager, because only
 * populateTabStrip reads the custom layout.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title, the selected
 * tab underlined and marked selected. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's only child; it holds one tab view per page, in page order.
     */
    private final TabStrip tabStrip;
    /**
     * 0 means no custom layout, so each tab is a plain centred TextView.
     */
    private int tabViewLayoutId;
    /**
     * Must name a TextView inside the custom layout, because the page title is written to it.
     */
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the scroll view's width, so the weighted
        // tabs fill the visible row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(@LayoutRes int layoutResId, @IdRes int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * The colours are used in turn, one per tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // TabStrip reads the array on every draw as colors[position % length], so with two colours
        // tab 2 gets the first one again.
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed even when viewPager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // positionOffset is the fraction, from 0 to 1, of the way from page position
                    // to position + 1.
                    tabStrip.scrolledTo(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    // A settled selection has no offset, so the underline snaps fully under the
                    // chosen tab.
                    tabStrip.scrolledTo(position, 0f);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have its adapter, because the loop reads the page count and
        // titles from it.
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                tabView = titleView;
            }
            titleView.setText(adapter.getPageTitle(i));

            final int position = i;
            // Each listener captures its own final copy of the index, so a tap opens that tab's
            // page.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the current page's tab and places the underline at once, without waiting for a
        // scroll event.
        tabStrip.scrolledTo(viewPager.getCurrentItem(), 0f);
    }

    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int[] colors = {0xFF33B5E5};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout normally skips onDraw; without this line the underline would never be
            // drawn.
            setWillNotDraw(false);
            // 3 dp converted to pixels; a density of 2 gives 6 px.
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void scrolledTo(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            // The selected flag moves to the next tab once the drag passes halfway, so position 1
            // with offset 0.6 marks tab 2.
            int selected = offset > 0.5f ? position + 1 : position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == selected);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before tabs exist or when the stored position is past the last tab.
            if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
                return;
            }
            View selectedTab = getChildAt(selectedPosition);
            float left = selectedTab.getLeft();
            float right = selectedTab.getRight();
            // Moves the indicator toward the next tab while the pager scrolls.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTab = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs' edges: left 0, next left 200 and
                // offset 0.25 give 50.
                left += selectionOffset * (nextTab.getLeft() - left);
                right += selectionOffset * (nextTab.getRight() - right);
            }
            indicatorPaint.setColor(colors[selectedPosition % colors.length]);
            // A bar along the strip's bottom edge, indicatorHeight tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
