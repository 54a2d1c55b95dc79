/*
 * Feeds a RecyclerView one vertical list: the header view handed in, then an optional block of
 * series rows under their own header, then an optional block of books under a second header, and,
 * while more pages may follow, a progress row at the end. setBooks and setSeries replace their
 * lists and redraw. setBooks also weaves native-ad placeholders (books with id -1) into the book
 * list unless the subscription is active. When no ad is stored yet, one is requested and its load
 * callback runs insertAds again, and every placeholder row renders that single stored ad. Binding
 * the progress row calls onLoadMore, so scrolling to the end asks the host for the next page.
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
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.home.BookViewHolder;
import com.zenvivex.patephone.ui.home.GenreBooksViewHolder;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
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

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host hooks: onBookClicked fires for taps on regular book rows, and onLoadMore fires every
     * time the progress row is bound.
     */
    public interface BookListCallbacks {
        void onBookClicked(final Book book);

        void onLoadMore();
    }

    private static final int VIEW_TYPE_REGULAR = 1;
    private static final int VIEW_TYPE_LOAD_INDICATOR = 2;
    private static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_GENRE_BOOKS_LIST = 3;
    private static final int VIEW_TYPE_GENRE_BOOKS_HEADER = 4;
    private static final int VIEW_TYPE_YOU_MAY_LIKE_HEADER = 5;
    private static final int VIEW_TYPE_AD = 6;

    private final LayoutInflater inflater;
    private final List<Book> books;
    private final View headerView;
    /**
     * Series shown before the books; when non-empty it adds one header row plus one row per
     * series.
     */
    private List<BookCollection> series;
    /**
     * False means another page may follow, which adds the progress row after everything else.
     */
    private boolean isComplete = false;
    private BookListCallbacks listener;
    private MainActivity activity;
    /**
     * The one ad every placeholder row renders. Only the load callback sets it, and setBooks keeps
     * it, so later setBooks calls place ads at once without a new request.
     */
    private UnifiedNativeAd nativeAd;

    public BookListAdapter(MainActivity activity, View header, BookListCallbacks listener) {
        this.inflater = LayoutInflater.from(activity);
        this.books = new ArrayList<>();
        this.series = new ArrayList<>();
        this.headerView = header;
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Null counts as an empty list. The list is first redrawn without ads; insertAds then either
     * rearranges it at once with the stored ad or starts a load and rearranges it later.
     */
    public void setBooks(List<Book> books, boolean isComplete) {
        this.books.clear();
        if (books != null) this.books.addAll(books);
        this.isComplete = isComplete;
        notifyDataSetChanged();

        // With an active subscription no placeholders are added and no ad is requested.
        if (!UserSessionManager.getInstance().isSubscriptionActive()) insertAds();
    }

    /**
     * Rebuilds the ad layout from scratch. Earlier placeholders are removed first so repeated
     * calls don't stack ads. On phones an ad fills every 11th slot and on tablets every 25th, plus
     * one extra at index 2 when there are more than 3 slots. Example on a phone with 22 books:
     * 22/10 + 22 = 24 slots, ads at 11 and 22, then index 2, giving 25 rows.
     */
    private void insertAds() {
        if (nativeAd != null) {
            List<Book> nativeAds = new ArrayList<>();

            for (Book book : this.books) {
                // Placeholders are recognised only by id -1; stripping them first keeps
                // selectionLimit based on the real books alone.
                if (book.getId() == -1) {
                    nativeAds.add(book);
                }
            }

            this.books.removeAll(nativeAds);

            boolean isTablet = this.activity.getResources().getBoolean(R.bool.is_tablet);

            int adFreq = 11;
            // Allows one extra slot per 10 books, enough for an ad in every 11th slot. Slots the
            // loop never reaches stay null and are stripped below.
            int selectionLimit = this.books.size() / 10 + this.books.size();

            int adPos = 2;
            Iterator<Book> iterator = this.books.iterator();

            Book[] newArray = new Book[selectionLimit];
            // On tablets fewer ads are placed, so more of the trailing slots stay null.
            int adBlockSize = (isTablet) ? 25 : adFreq;
            // One shared placeholder instance fills every ad slot; the rest of the adapter looks
            // only at its id of -1.
            Book nativeAdBook = Book.create(-1, null);

            for (int i = 0; i < selectionLimit; i++) {
                if (i > 0 && i % adBlockSize == 0) {
                    newArray[i] = nativeAdBook;
                } else if (iterator.hasNext()) {
                    newArray[i] = iterator.next();
                } else {
                    // Stopping here leaves the remaining slots null for the removeAll below.
                    break;
                }
            }

            this.books.clear();
            this.books.addAll(Arrays.asList(newArray));

            if (selectionLimit > 3) {
                // Inserted after the periodic pass, so every later row shifts down by one: with 22
                // books the ads at 11 and 22 end up at 12 and 23.
                this.books.add(adPos, nativeAdBook);
            }

            this.books.removeAll(Collections.singleton(null));
            notifyDataSetChanged();
        } else {
            // No ad stored yet: request one, and its callback comes back into this method.
            loadNativeAd();
        }
    }

    /**
     * Requests one native ad. With image URLs returned instead of downloaded images, the icon is
     * fetched with Picasso when the ad row is bound.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this.inflater.getContext(),
                this.inflater.getContext().getString(R.string.recommendations_native_ad_id))
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // An earlier load may have stored its ad already; it is replaced, not leaked.
                    if (BookListAdapter.this.nativeAd != null) BookListAdapter.this.nativeAd.destroy();
                    BookListAdapter.this.nativeAd = unifiedNativeAd;
                    insertAds();
                })
                .withAdListener(new AdListener() {

                    @Override
                    public void onAdClicked() {
                        Analytics.reportAdmobEvent("Native clicked (book)");
                        AdsManager.getInstance().reportEvent("native", "admob");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load is only reported. No placeholders are inserted, and the
                        // list stays ad-free until a later setBooks requests an ad again.
                        Analytics.reportAdmobErrorEvent("Native (book) failed to load", errorCode);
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
        // Base is the top header row, plus the progress row while more pages may follow, and each
        // non-empty section adds its own header row. Example with 3 series, 5 books and loading
        // incomplete: 2 + 4 + 6 = 12.
        int count = isComplete ? 1 : 2;

        if (this.series.size() > 0) {
            count += this.series.size() + 1;
        }

        if (this.books.size() > 0) {
            count += this.books.size() + 1;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) { //header
            return VIEW_TYPE_HEADER;
        } else {
            // From here on, position counts from the first row after the header. Each section
            // subtracts its size as it is passed, which mirrors getItemCount.
            position--;
        }

        if (this.series.size() > 0) {
            if (position == 0) {
                return VIEW_TYPE_GENRE_BOOKS_HEADER;
            } else if (position <= this.series.size()) {
                return VIEW_TYPE_GENRE_BOOKS_LIST;
            } else {
                position -= (this.series.size() + 1);
            }
        }

        if (this.books.size() > 0) {
            if (position == 0) {
                return VIEW_TYPE_YOU_MAY_LIKE_HEADER;
            } else if (position <= this.books.size()) {
                // position - 1 skips the books header. Placeholders get their own view type so
                // they are inflated as ad views.
                Book book = this.books.get(position - 1);
                if (book.getId() == -1) {
                    return VIEW_TYPE_AD;
                } else {
                    return VIEW_TYPE_REGULAR;
                }
            } else {
                position -= (this.books.size() + 1);
            }
        }

        // Anything past both sections is the progress row. -1 comes back only for a complete list
        // and a position beyond getItemCount.
        if (!this.isComplete) return VIEW_TYPE_LOAD_INDICATOR;
        return -1;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows have no bind case: the top header arrives ready-made, and the section labels
        // are set once at creation.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_REGULAR:
                // Undo the offsets in the order getItemViewType applies them: top header, series
                // block, books header. Example with 3 series: position 6 becomes 5, then 1, then
                // 0, which is books[0].
                position--;
                if (this.series.size() > 0) {
                    position -= (this.series.size() + 1);
                }
                position--;
                ((BookViewHolder)holder).bind(this.books.get(position));
                break;

            case VIEW_TYPE_LOAD_INDICATOR:
                // The progress row is bound when it scrolls into view, and each rebind requests
                // the next page again.
                this.listener.onLoadMore();
                break;

            case VIEW_TYPE_GENRE_BOOKS_LIST:
                ((GenreBooksViewHolder)holder).bind(this.series.get(position - 2));
                break;

            case VIEW_TYPE_AD:
                // Filled on every bind, so a recycled ad row shows the current ad and not one
                // replaced and destroyed since.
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
            case VIEW_TYPE_HEADER:
                // Wraps the one header view passed to the constructor instead of inflating a new
                // one.
                return new RecyclerView.ViewHolder(this.headerView) {};
            case VIEW_TYPE_LOAD_INDICATOR:
                View progressView = inflater.inflate(R.layout.item_progress, parent, false);
                return new RecyclerView.ViewHolder(progressView) {};
            case VIEW_TYPE_GENRE_BOOKS_LIST:
                View genreBooksView = inflater.inflate(R.layout.item_genre_books_plate, parent, false);
                // Series rows route a tapped inner item through DeepLinkRouter, reading the Book
                // from the clicked view's tag.
                return new GenreBooksViewHolder(genreBooksView,
                        param -> DeepLinkRouter.showItemWithAd((Book)param.getTag(), activity), activity);
            case VIEW_TYPE_GENRE_BOOKS_HEADER:
                View headerView = inflater.inflate(R.layout.layout_book_desc_header, parent, false);
                HeaderViewHolder viewHolder = new HeaderViewHolder(headerView);
                // Labels are fixed at creation. The two section headers use separate view types,
                // so a recycled holder never carries the other header's label.
                viewHolder.headerLabel.setText(R.string.included_in_series);
                return viewHolder;
            case VIEW_TYPE_YOU_MAY_LIKE_HEADER:
                headerView = inflater.inflate(R.layout.layout_book_desc_header, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                viewHolder.headerLabel.setText(R.string.you_may_like);
                return viewHolder;
            case VIEW_TYPE_AD:
                // Ad content is bound in onBindViewHolder. Every ad row shows the same nativeAd, so it
                // must be non-null whenever a placeholder is in the list.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_native_ads, parent, false);

                TextView adHeadlineView = adView.findViewById(R.id.ad_headline);
                adView.setHeadlineView(adHeadlineView);

                TextView adBodyView = adView.findViewById(R.id.ad_body);
                adView.setBodyView(adBodyView);

                ImageView adIconView = adView.findViewById(R.id.ad_app_icon);
                adView.setIconView(adIconView);
                return new RecyclerView.ViewHolder(adView) {};
            default:
                View view = inflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder bookVH = new BookViewHolder(view);
                // Taps go to the host's onBookClicked; long presses are ignored.
                bookVH.setClickListener(new BookListener() {

                    @Override
                    public void onBookSelected(Book book) {
                        listener.onBookClicked(book);
                    }

                    @Override
                    public void onBookLongClicked(Book book) {
                        // do nothing
                    }
                });
                return bookVH;
        }
    }

    /**
     * Null counts as empty. Unlike setBooks, this touches no ads.
     */
    public void setSeries(List<BookCollection> series) {
        this.series.clear();
        if (series != null) this.series.addAll(series);
        notifyDataSetChanged();
    }

    /**
     * Walks every row through getItemViewType and returns the first position with the given type,
     * or -1 if there is none. The cost grows with the row count.
     */
    public int findPositionForType(int viewType) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == viewType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps a section header's label so onCreateViewHolder can set its text once.
     */
    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView headerLabel;

        HeaderViewHolder(View view) {
            super(view);
            headerLabel = view.findViewById(R.id.header_label);
        }
    }
}
