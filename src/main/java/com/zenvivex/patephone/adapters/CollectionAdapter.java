/*
 * Lays out a collection screen as one RecyclerView list: a header row with the collection's title
 * and HTML description, then its books, then a progress row while loading is unfinished, and
 * binding that row calls onLoadMore. setBooks replaces the books and destroys any stored ad; for
 * non-subscribers it then requests a new ad. When the ad arrives, the load callback stores it and
 * insertAds weaves id -1 placeholders into the same items list. Row N shows items[N - 1], and
 * placeholders are told apart from books only by that id.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.home.BookViewHolder;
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

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Book taps arrive through the inherited BookListener methods; onLoadMore fires each time the
     * progress row is bound.
     */
    public interface CollectionListener extends BookListener {
        void onLoadMore();
    }

    private static final int VIEW_TYPE_REGULAR = 0;
    private static final int VIEW_TYPE_LOAD_INDICATOR = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_AD = 3;

    /**
     * Books and ad placeholders in display order, shifted by one row for the header.
     */
    private final List<Book> items;
    private final LayoutInflater inflater;
    /**
     * Parsed HTML from setHeader; null or empty hides the description view.
     */
    private Spanned description;
    private String title;
    /**
     * False adds the progress row after the last item.
     */
    private boolean loadingFinished;
    private final CollectionListener listener;
    private Context context;
    private UnifiedNativeAd nativeAd;

    public CollectionAdapter(Context context, CollectionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.listener = listener;
        // No progress row appears until setBooks reports that more pages follow.
        loadingFinished = true;
    }

    /**
     * Returns the item behind a book or ad row, and null for the header or progress row, so
     * callers need not repeat the position - 1 offset.
     */
    private Book getBookAt(int position) {
        int type = getItemViewType(position);

        if (type == VIEW_TYPE_REGULAR || type == VIEW_TYPE_AD) {
            return this.items.get(position - 1);
        }

        return null;
    }

    /**
     * Removes old placeholders, then puts an ad after every 11 slots on phones or every 25 on
     * tablets, plus one at index 2 when there are more than 3 slots. Example with 11 books on a
     * phone: 11/10 + 11 = 12 slots, ad at 11, then index 2, giving 13 rows.
     */
    private void insertAds() {
        if (this.nativeAd != null) {
            List<Book> nativeAds = new ArrayList<>();

            for (Book book : this.items) {
                if (book.getId() == -1) {
                    nativeAds.add(book);
                }
            }

            this.items.removeAll(nativeAds);

            boolean isTablet = this.context.getResources().getBoolean(R.bool.is_tablet);

            int adFreq = 11;
            // One extra slot per 10 items, enough for an ad in every 11th slot. Slots the loop
            // never fills stay null and are removed below.
            int selectionLimit = this.items.size() / 10 + this.items.size();

            int adPos = 2;
            Iterator<Book> iterator = this.items.iterator();

            Book[] newArray = new Book[selectionLimit];
            int adBlockSize = (isTablet) ? 25 : adFreq;
            // A single shared placeholder with id -1 fills every ad slot.
            Book nativeAdBook = Book.create(-1, null);

            for (int i = 0; i < selectionLimit; i++) {
                if (i > 0 && i % adBlockSize == 0) {
                    newArray[i] = nativeAdBook;
                } else if (iterator.hasNext()) {
                    newArray[i] = iterator.next();
                } else {
                    // The remaining slots stay null until the removeAll below.
                    break;
                }
            }

            this.items.clear();
            this.items.addAll(Arrays.asList(newArray));

            if (selectionLimit > 3) {
                // Added after the periodic pass, so later ads shift by one: with 11 books the ad
                // at 11 moves to 12.
                this.items.add(adPos, nativeAdBook);
            }

            this.items.removeAll(Collections.singleton(null));
            notifyDataSetChanged();
        } else {
            // Reached only from setBooks, which has just cleared nativeAd. The callback re-enters
            // insertAds with the new ad and takes the branch above.
            loadNativeAd();
        }
    }

    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(this.inflater.getContext(),
                this.inflater.getContext().getString(R.string.native_collection_ad_id))
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // An earlier load may have stored its ad already; it is replaced, not leaked.
                    if (CollectionAdapter.this.nativeAd != null) CollectionAdapter.this.nativeAd.destroy();
                    CollectionAdapter.this.nativeAd = unifiedNativeAd;
                    insertAds();
                })
                .withAdListener(new AdListener() {

                    @Override
                    public void onAdClicked() {
                        Analytics.reportAdmobEvent("Native clicked (collection)");
                        AdsManager.getInstance().reportEvent("native", "admob");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Only reported. items keeps no placeholders until a later setBooks
                        // requests a new ad.
                        Analytics.reportAdmobErrorEvent("Native (collection) failed to load", errorCode);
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
        // Position 0 is always the header row, empty until setHeader, so it always counts.
        int count = this.items.size() + 1;

        if (!this.loadingFinished) {
            // Extra row for the progress indicator at position items.size() + 1.
            count++;
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_REGULAR || viewType == VIEW_TYPE_AD) {
            // Ad placeholders also return -1 here, the same as the header and progress rows.
            return this.items.get(position - 1).getId();
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        // Checked before items.get because this position is one past the end of the list.
        if (position == this.items.size() + 1) {
            return VIEW_TYPE_LOAD_INDICATOR;
        }
        // Every other row is an item, and id -1 marks an ad placeholder.
        if (this.items.get(position - 1).getId() == -1)
            return VIEW_TYPE_AD;
        return VIEW_TYPE_REGULAR;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                CollectionHeaderHolder itemHolder = (CollectionHeaderHolder)holder;
                itemHolder.titleView.setText(this.title);
                // Clearing the text as well as hiding the view stops a recycled header from
                // keeping an old description.
                if (TextUtils.isEmpty(this.description)) {
                    itemHolder.descriptionView.setVisibility(View.GONE);
                    itemHolder.descriptionView.setText(null);
                } else {
                    itemHolder.descriptionView.setText(this.description);
                    itemHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                break;
            case VIEW_TYPE_LOAD_INDICATOR:
                // Each time the progress row is rebound as it scrolls into view, the next page is
                // requested.
                this.listener.onLoadMore();
                break;
            case VIEW_TYPE_REGULAR:
                ((BookViewHolder)holder).bind(getBookAt(position));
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
            case VIEW_TYPE_HEADER:
                View view = this.inflater.inflate(R.layout.layout_collection_details_header, parent, false);
                return new CollectionHeaderHolder(view);
            case VIEW_TYPE_LOAD_INDICATOR:
                view = this.inflater.inflate(R.layout.item_progress, parent, false);
                return new RecyclerView.ViewHolder(view) {};
            case VIEW_TYPE_AD:
                // The ad itself is filled in onBindViewHolder, which relies on nativeAd being
                // non-null while any placeholder is in items.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_native_ads, parent, false);

                TextView adHeadlineView = adView.findViewById(R.id.ad_headline);
                adView.setHeadlineView(adHeadlineView);

                TextView adBodyView = adView.findViewById(R.id.ad_body);
                adView.setBodyView(adBodyView);

                ImageView adIconView = adView.findViewById(R.id.ad_app_icon);
                adView.setIconView(adIconView);
                return new RecyclerView.ViewHolder(adView) {
                };
            case VIEW_TYPE_REGULAR:
            default:
                view = this.inflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder holder = new BookViewHolder(view);
                // Regular rows report to the host listener directly, so both taps and long presses
                // reach it.
                holder.setClickListener(this.listener);
                return holder;

        }
    }

    /**
     * Null counts as empty. Destroying the stored ad makes every call start a fresh ad request,
     * and the new list shows no ads until that ad loads.
     */
    public void setBooks(List<Book> books, boolean isComplete) {
        this.items.clear();
        if (books != null) this.items.addAll(books);

        this.loadingFinished = isComplete;
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
            this.nativeAd = null;
        }
        notifyDataSetChanged();

        // With an active subscription nothing is requested, so the list stays ad-free.
        if (!UserSessionManager.getInstance().isSubscriptionActive()) insertAds();
    }

    /**
     * A null argument keeps the earlier title or description, and given values are trimmed. The
     * description is parsed as HTML, in legacy mode on Android N and later and with the
     * single-argument call below that; the header row is then redrawn.
     */
    public void setHeader(final String title, final String description) {
        if (title != null) {
            this.title = title.trim();
        }

        if (description != null) {
            String desc = description.trim();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.description = Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                this.description = Html.fromHtml(desc);
            }
        }

        notifyDataSetChanged();
    }

    private static final class CollectionHeaderHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView titleView;
        private final CustomFontTextView descriptionView;

        CollectionHeaderHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.collection_title);
            this.descriptionView = view.findViewById(R.id.collection_description);
            // Lets the user tap links in the HTML description.
            this.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
