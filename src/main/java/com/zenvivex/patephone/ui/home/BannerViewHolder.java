/*
 * Shows a banner carousel made of a ViewPager fed by BannerPagerAdapter, a page indicator and a
 * progress bar that is hidden once banners arrive. The adapter is both the pager's adapter and one
 * of its page-change listeners. A second listener moves the indicator when a swipe settles. Banner
 * clicks are routed through DeepLinkRouter using the main activity, and adapter change callbacks
 * decide whether the indicator is visible. setBanners is the only entry point for data.
 */
package com.zenvivex.patephone.ui.home;

import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.adapters.BannerPagerAdapter;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Banner;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.ui.MainActivity;
import com.rd.PageIndicatorView;

import java.util.List;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    private final ViewPager pager;
    private final BannerPagerAdapter bannerAdapter;
    private final ProgressBar progressBar;

    /**
     * Assigned at the end of the constructor, after the listeners that use it are registered. They
     * read it only when they fire.
     */
    private PageIndicatorView pageIndicator;

    public BannerViewHolder(View view) {
        super(view);

        pager = view.findViewById(R.id.pager_banners);
        // Keeps two pages on each side of the current one alive, so neighbouring banners are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);

        Resources res = view.getResources();
        boolean isTablet = res.getBoolean(R.bool.is_tablet);
        if (isTablet) {
            // If tablet add a small margin between banners
            pager.setPageMargin((int) Utils.dpToPx(6.0f, view.getContext()));
        }
        // The adapter is given the pager and then registered as a page-change listener, so it
        // receives page events alongside the indicator listener below.
        bannerAdapter = new BannerPagerAdapter(pager);
        pager.addOnPageChangeListener(bannerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The indicator is moved only once state equals SCROLL_STATE_IDLE, so it follows a
                // swipe after it settles, not during it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentItem = pager.getCurrentItem();
                    pageIndicator.setSelected(currentItem);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });


        progressBar = view.findViewById(R.id.progress_banner);
        pager.setAdapter(bannerAdapter);
        bannerAdapter.setListener(new BannerPagerAdapter.BannerListener() {
            @Override
            public void onBannerClicked(Banner banner) {
                // With no main activity available the click is ignored. The "from" value is the
                // banner book's title, or null when the banner has no book.
                MainActivity mainActivity = PatephoneApplication.getMainActivity();
                if (mainActivity != null) {
                    String from = null;
                    Book book = banner.getBook();
                    if (book != null) {
                        from = book.getTitle();
                    }
                    DeepLinkRouter.handleLinkPath(banner.getRoute(), mainActivity, from);
                }
            }

            @Override
            public void onBannersChanged() {
                // The indicator shows only for two or more banners. The progress bar is hidden on
                // every change, including an empty result.
                if (bannerAdapter.getCount() > 1) {
                    pageIndicator.setVisibility(View.VISIBLE);
                } else {
                    pageIndicator.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            }
        });

        pageIndicator = view.findViewById(R.id.pager_banners_indicator);
    }

    /**
     * With a null or empty list the indicator count and pager position are left as they were.
     * Otherwise both reset to the first page, with no scroll animation because of the false flag.
     */
    public void setBanners(List<Banner> banners) {
        bannerAdapter.setBanners(banners);
        if (banners != null && banners.size() > 0) {
            pageIndicator.setCount(bannerAdapter.getCount());
            pageIndicator.setSelected(0);
            pager.setCurrentItem(0, false);
        }
    }

}
