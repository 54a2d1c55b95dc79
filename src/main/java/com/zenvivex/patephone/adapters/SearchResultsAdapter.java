/*
 * Shows search results as a flat RecyclerView list in which row N is books[N], with no header or
 * progress row. setBooks destroys any stored ad, replaces the list and reports the book count to
 * the inherited count listener. Unless the subscription is active, it then requests a native ad,
 * whose load callback stores the ad and runs insertAds to weave id -1 placeholders into the same
 * list. Tapped books open through DeepLinkRouter, and every placeholder row renders the one stored
 * ad.
 */
package com.zenvivex.patephone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.home.BookViewHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SearchResultsAdapter extends CountAwareAdapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_REGULAR = 0;
    private static final int VIEW_TYPE_AD = 1;

    private final LayoutInflater inflater;
    private final List<Book> books;
    private final MainActivity activity;
    /**
     * The single ad that all placeholder rows show. setBooks clears it, and only the load callback
     * sets it.
     */
    private UnifiedNativeAd nativeAd;

    public SearchResultsAdapter(MainActivity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.books = new ArrayList<>();
        this.activity = activity;
    }

    /**
     * Null counts as no results.
     */
    public void setBooks(final List<Book> books) {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
        }

        this.books.clear();
        notifyDataSetChanged();

        if (books != null) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }
        // The count is taken before any placeholder exists, since the ad was just destroyed, so it
        // is the number of real results.
        if (countListener != null) {
            countListener.onCountChanged(this.books.size());
        }

        // This always leads to an ad request, because nativeAd was cleared above.
        if (!UserSessionManager.getInstance().isSubscriptionActive()) insertAds();
    }

    /**
     * Removes old placeholders, then puts an ad after every 11 slots on phones or every 25 on
     * tablets, plus one at index 2 if there are more than 3 slots. Example with 5 books: 5/10 + 5
     * = 5 slots, no periodic ad, one at index 2, giving 6 rows.
     */
    private void insertAds() {
        if (this.nativeAd != null) {
            List<Book> nativeAds = new ArrayList<>();

            for (Book book : this.books) {
                if (book.getId() == -1) {
                    nativeAds.add(book);
                }
            }

            this.books.removeAll(nativeAds);

            boolean isTablet = this.activity.getResources().getBoolean(R.bool.is_tablet);

            int adFreq = 11;
            // One extra slot per 10 books, so every book gets a slot. Unfilled trailing slots stay
            // null until the removeAll below.
            int selectionLimit = this.books.size() / 10 + this.books.size();

            int adPos = 2;
            Iterator<Book> iterator = this.books.iterator();

            Book[] newArray = new Book[selectionLimit];
            int adBlockSize = (isTablet) ? 25 : adFreq;
            // One shared placeholder object with id -1 fills every ad slot.
            Book nativeAdBook = Book.create(-1, null);

            for (int i = 0; i < selectionLimit; i++) {
                if (i > 0 && i % adBlockSize == 0) {
                    newArray[i] = nativeAdBook;
                } else if (iterator.hasNext()) {
                    newArray[i] = iterator.next();
                } else {
                    // The remaining slots stay null for the removeAll below.
                    break;
                }
            }

            this.books.clear();
            this.books.addAll(Arrays.asList(newArray));

            if (selectionLimit > 3) {
                // Added after the periodic pass, shifting every later row: with 22 books the ads
                // at 11 and 22 end up at 12 and 23.
                this.books.add(adPos, nativeAdBook);
            }

            this.books.removeAll(Collections.singleton(null));
            notifyDataSetChanged();
        } else {
            // Reached when no ad is stored; once one arrives, the callback calls insertAds again.
            loadNativeAd();
        }
    }

    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this.inflater.getContext(),
                this.inflater.getContext().getString(R.string.search_native_ad_id))
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // An earlier load may have stored its ad already; it is replaced, not leaked.
                    if (SearchResultsAdapter.this.nativeAd != null) SearchResultsAdapter.this.nativeAd.destroy();
                    SearchResultsAdapter.this.nativeAd = unifiedNativeAd;
                    insertAds();
                })
                .withAdListener(new AdListener() {

                    @Override
                    public void onAdClicked() {
                        Analytics.reportAdmobEvent("Native clicked (search)");
                        AdsManager.getInstance().reportEvent("native", "admob");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Only logged. The results stay ad-free until the next setBooks.
                        Analytics.reportAdmobErrorEvent("Native (search) failed to load", errorCode);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public int getItemCount() {
        // Includes ad placeholders, unlike the count sent to the count listener.
        return this.books.size();
    }

    @Override
    public long getItemId(int position) {
        // Every placeholder returns -1.
        return this.books.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        Book book = this.books.get(position);
        // id -1 marks an ad placeholder.
        if (book.getId() == -1) {
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_REGULAR;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_REGULAR:
                ((BookViewHolder)holder).bind(this.books.get(position));
                break;
            case VIEW_TYPE_AD:
                // Filled on every bind, so a recycled ad row shows the current ad and not one that
                // setBooks has destroyed since.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
                TextView adHeadlineView = adView.findViewById(R.id.ad_headline);
                adHeadlineView.setText(this.nativeAd.getHeadline());
                TextView adBodyView = adView.findViewById(R.id.ad_body);
                adBodyView.setText(this.nativeAd.getBody());
                ImageView adIconView = adView.findViewById(R.id.ad_app_icon);
                NativeAd.Image image = nativeAd.getIcon();
                if (image != null) {
                    Picasso.get().load(image.getUri()).into(adIconView);
                } else {
                    adIconView.setImageDrawable(null);
                }

                adView.setNativeAd(nativeAd);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_AD:
                // The ad itself is filled in onBindViewHolder, which relies on nativeAd being
                // non-null while any placeholder is in the list.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_native_ads, parent, false);

                TextView adHeadlineView = adView.findViewById(R.id.ad_headline);
                adView.setHeadlineView(adHeadlineView);

                TextView adBodyView = adView.findViewById(R.id.ad_body);
                adView.setBodyView(adBodyView);

                ImageView adIconView = adView.findViewById(R.id.ad_app_icon);
                adView.setIconView(adIconView);
                return new RecyclerView.ViewHolder(adView) {
                };
            default:
                View view = inflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder bookVH = new BookViewHolder(view);
                // Taps open the book through DeepLinkRouter with the activity; long presses are
                // ignored.
                bookVH.setClickListener(new BookListener() {

                    @Override
                    public void onBookSelected(Book book) {
                        DeepLinkRouter.showItemWithAd(book, activity);
                    }

                    @Override
                    public void onBookLongClicked(Book book) {
                        // do nothing
                    }
                });
                return bookVH;
        }
    }
}
