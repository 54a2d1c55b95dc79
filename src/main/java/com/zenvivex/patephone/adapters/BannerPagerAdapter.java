/*
 * Drives a banner carousel. setBanners replaces the list of Banner entries and sorts it. For users
 * without an active subscription it then adds one extra entry with pinned set, which stands for a
 * single shared AdMob medium-rectangle AdView. instantiateItem turns a pinned entry into a page
 * hosting that AdView, and any other entry into an image page with a click handler. Ad load
 * results add or remove the pinned entry through addBannerAd and removeBannerAd. Every list change
 * ends in notifyDataSetChanged, which, with POSITION_NONE, rebuilds all pages.
 */
package com.zenvivex.patephone.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.model.Banner;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public interface BannerListener {
        void onBannerClicked(Banner banner);
        void onBannersChanged();
    }

    private final List<Banner> banners = new ArrayList<>();
    private ViewPager pager;
    /**
     * Created once, on the first setBanners call for a non-subscriber, and reused for every ad
     * page.
     */
    private AdView adView;

    /**
     * Set by a failed load and cleared by a successful one. While it is true, the next setBanners
     * call requests a new ad instead of adding the ad page.
     */
    private boolean adFailed = false;
    private BannerListener listener;

    public BannerPagerAdapter(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no op
    }

    @Override
    public void onPageSelected(int position) {
        pager.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no op
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Banner banner = banners.get(position);
        View element;
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // A view can have only one parent, so the shared AdView is detached from the page that
        // last held it before it is added, centred, to this page's container.
        if (banner.pinned) {
            element = inflater.inflate(R.layout.layout_admob_banner, container, false);
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            final FrameLayout frameLayout = element.findViewById(R.id.ad_container);
            frameLayout.addView(adView, layoutParams);
        } else {
            element = inflater.inflate(R.layout.layout_banner, container, false);
            final ImageView imageView = element.findViewById(R.id.image_view);
            // Images are tried in order: first the banner's own image, then the cover of its book
            // together with a title and author overlay, and last the no_cover drawable when the
            // banner has no book.
            final ImageLink imageLink = ImageSelector.findImageForView(banner.getImages(), imageView);
            boolean placed = false;
            if (imageLink != null) {
                final String url = imageLink.getAbsoluteUrl();
                if (url != null) {
                    Picasso.get()
                            .load(url)
                            .fit()
                            .centerInside()
                            .into(imageView);
                    placed = true;
                }
            }

            // placed is true only when the banner image had a non-null URL. A book whose cover has
            // no URL still gets the overlay, but its image view is left as inflated.
            if (!placed) {
                final Book book = banner.getBook();
                if (book != null) {
                    final ImageLink bookImage = ImageSelector.findImageForView(book.getImages(), imageView);
                    if (bookImage != null) {
                        final String url = bookImage.getAbsoluteUrl();
                        if (url != null) {
                            Picasso.get()
                                    .load(url)
                                    .noFade()
                                    .fit()
                                    .centerInside()
                                    .into(imageView);
                        }
                    }

                    element.findViewById(R.id.banner_overlay).setVisibility(View.VISIBLE);
                    final CustomFontTextView titleLabel = element.findViewById(R.id.title_label);
                    titleLabel.setText(book.getTitle());
                    final CustomFontTextView authorsLabel = element.findViewById(R.id.author_label);
                    String authors = book.getAuthorNames(container.getContext());
                    // A null or empty author string hides the label instead of leaving it blank.
                    if (authors != null && authors.length() > 0) {
                        authorsLabel.setText(authors);
                        authorsLabel.setVisibility(View.VISIBLE);
                    } else {
                        authorsLabel.setVisibility(View.GONE);
                        authorsLabel.setText(null);
                    }
                } else {
                    imageView.setImageResource(R.drawable.no_cover);
                }
            }

            // Only non-ad pages get a click handler here.
            element.setOnClickListener(v -> listener.onBannerClicked(banner));
        }

        // The page view is both added to the container and returned as the key that
        // isViewFromObject compares and destroyItem removes.
        container.addView(element);
        return element;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    public void setBanners(List<Banner> banners) {
        // A null list keeps the current entries, but they are still sorted and the listener is
        // still told.
        if (banners != null) {
            this.banners.clear();
            notifyDataSetChanged();
            this.banners.addAll(banners);
            notifyDataSetChanged();
        }

        sortBanners();
        listener.onBannersChanged();

        // Subscribers stop here, so no ad entry is added and no AdView is created.
        if (UserSessionManager.getInstance().isSubscriptionActive()) {
            return;
        }

        if (adView == null) {
            adView = new AdView(pager.getContext());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(pager.getContext().getString(R.string.admob_banner_id));

            // The load callbacks switch the ad page on and off: a failure removes the pinned
            // entry, a success re-adds it, and an open is reported as a click for analytics.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    adFailed = true;

                    Analytics.reportAdmobErrorEvent("Top banner failed to load", errorCode);
                    removeBannerAd();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    adFailed = false;

                    Analytics.reportAdmobEvent("Top banner loaded");

                    Analytics.trackAdmobBannerShow(pager.getContext().getApplicationContext(), "banners");
                    addBannerAd();
                }

                @Override
                public void onAdClosed() {}

                @Override
                public void onAdOpened() {
                    Analytics.reportAdmobEvent("Top banner clicked");
                    Analytics.trackAdmobBannerClick(pager.getContext().getApplicationContext(), "banners");
                    AdsManager.getInstance().reportEvent("banner", "admob");
                }

                @Override
                public void onAdLeftApplication() {}
            });


            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Right after the first creation adFailed is still false, so the ad page is added at once
        // while the ad is still loading, and onAdLoaded later replaces it. After a failure, this
        // branch retries the load instead.
        if (adFailed) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            addBannerAd();
        }
    }

    private synchronized void addBannerAd() {
        // Removing first keeps at most one pinned entry, even when addBannerAd runs both from
        // setBanners and from onAdLoaded.
        removeBannerAd();
        final Banner bannerAd = new Banner();
        bannerAd.pinned = true;
        this.banners.add(bannerAd);
        // Sorting places the new ad entry after the special banners and before the ordinary ones.
        sortBanners();
        notifyDataSetChanged();
    }

    private synchronized void removeBannerAd() {
        List<Banner> toRemove = new ArrayList<>();
        for (Banner banner: this.banners) {
            if (banner.pinned) {
                toRemove.add(banner);
            }
        }
        this.banners.removeAll(toRemove);
        notifyDataSetChanged();
    }

    private synchronized void sortBanners() {
        // The order is special banners, then pinned ones, then the rest. Collections.sort is
        // stable, so entries that compare equal keep their order; for example, [ordinary A, pinned
        // P, special S] becomes [S, P, A].
        Collections.sort(banners, (Banner a, Banner b) -> {
            if (a.isSpecial() && b.isSpecial()) {
                return 0;
            } else if (a.isSpecial()) {
                return -1;
            } else if (b.isSpecial()) {
                return 1;
            } else if (a.pinned && b.pinned) {
                return 0;
            } else if (a.pinned) {
                return -1;
            } else if (b.pinned) {
                return 1;
            }
            return 0;
        });
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page after each change, which also moves
        // the ad page to its new position.
        return POSITION_NONE;
    }
}
