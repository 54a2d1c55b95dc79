/*
 * Shows one book source of the user's library and, for users without an active subscription, mixes
 * native ads into it. setItems replaces the list and discards the old ad, then calls insertAds. If
 * an ad is held, insertAds spreads placeholders with id -1 through the list; otherwise it starts
 * loadNativeAd, whose success callback stores the ad and calls insertAds again to place it.
 * Placeholders get view type 1 and all bind the one nativeAd field, while books use BookViewHolder
 * or ProgressBookViewHolder depending on the source.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.home.BookViewHolder;
import com.zenvivex.patephone.ui.home.ProgressBookViewHolder;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;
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

public class MyBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Books and ad placeholders in display order; a placeholder is recognised only by its id -1.
   */
  private final List<Book> items = new ArrayList<>();

  private final BookListener clickListener;
  private final LayoutInflater inflater;
  private final MyBooksFragment.BookSource listType;

  /**
   * Used only to read the is_tablet flag when placing ads.
   */
  private Context context;
  /**
   * The single ad that every ad row displays; null until a load succeeds and again after each
   * setItems.
   */
  private UnifiedNativeAd nativeAd;

  public MyBooksAdapter(
          Context context,
          MyBooksFragment.BookSource listType,
          BookListener onClickListener
  ) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.clickListener = onClickListener;
    this.listType = listType;
  }

  /**
   * Because the old ad is destroyed first, each call for a non-subscriber sends a new ad request,
   * and the list shows no ads until it returns. A null list leaves the adapter empty, yet the ad
   * is still requested.
   */
  public void setItems(List<Book> items) {
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
    this.items.clear();
    notifyDataSetChanged();
    if (items != null) {
      this.items.addAll(items);
      notifyDataSetChanged();
    }
    if (!UserSessionManager.getInstance().isSubscriptionActive()) {
      insertAds();
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // Every ad placeholder reports the same id, -1.
    return items.get(position).getId();
  }

  @Override
  public int getItemViewType(int position) {
    // Type 1 marks an ad placeholder and 0 a book; both onCreateViewHolder and onBindViewHolder
    // switch on these values.
    return items.get(position).getId() == -1 ? 1 : 0;
  }

  @Override
  public void onBindViewHolder(
      @NonNull RecyclerView.ViewHolder holder, int position) {

    if (holder.getItemViewType() == 0) {
      ((BookViewHolder) holder).bind(items.get(position));
    } else {
      // Ad rows are filled on every bind, so a recycled one shows the current ad and not one that
      // setItems has destroyed since.
      UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
      TextView ad_headline = adView.findViewById(R.id.ad_headline);
      ad_headline.setText(nativeAd.getHeadline());
      TextView ad_body = adView.findViewById(R.id.ad_body);
      ad_body.setText(nativeAd.getBody());
      ImageView ad_icon = adView.findViewById(R.id.ad_app_icon);
      NativeAd.Image icon = nativeAd.getIcon();
      if (icon != null) {
        // With setReturnUrlsForImageAssets enabled in loadNativeAd, the icon comes as a URI and
        // Picasso downloads it; clearing the drawable when it is absent stops a recycled row
        // showing an older icon.
        Picasso.get().load(icon.getUri()).into(ad_icon);
      } else {
        ad_icon.setImageDrawable(null);
      }

      // Attaching the ad to the view lets the Mobile Ads SDK record impressions and clicks on it.
      adView.setNativeAd(nativeAd);
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case 1:
        // The ad is filled in onBindViewHolder, which reads nativeAd without a null check; ad rows
        // are only inserted after nativeAd is set.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(
                R.layout.item_native_ads, parent, false);

        TextView ad_headline = adView.findViewById(R.id.ad_headline);
        // Registering the asset views tells the ad view which child shows which part of the ad.
        adView.setHeadlineView(ad_headline);

        TextView ad_body = adView.findViewById(R.id.ad_body);
        adView.setBodyView(ad_body);

        ImageView ad_icon = adView.findViewById(R.id.ad_app_icon);
        adView.setIconView(ad_icon);

        return new RecyclerView.ViewHolder(adView) { };
      default:
        View itemView = inflater.inflate(R.layout.item_book, parent, false);
        BookViewHolder viewHolder;
        // Only the VIEWED source uses the plain BookViewHolder; every other source gets
        // ProgressBookViewHolder, and both get the same click listener.
        if (listType == MyBooksFragment.BookSource.VIEWED) {
          viewHolder = new BookViewHolder(itemView);
        } else {
          viewHolder = new ProgressBookViewHolder(itemView);
        }
        viewHolder.setClickListener(clickListener);

        return viewHolder;
    }
  }

  // Places an ad placeholder (id -1) every freq items, or loads the native ad first.
  private void insertAds() {
    // Old placeholders are removed first, so running this again after a new ad arrives does not
    // stack them.
    if (nativeAd != null) {
      List<Book> adsList = new ArrayList<>();
      for (Book b : items) {
        if (b.getId() == -1) {
          adsList.add(b);
        }
      }
      items.removeAll(adsList);

      boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);

      // The array gets one extra slot per 10 books. For 30 books that is 33 slots; with freq 11,
      // ads land at 11 and 22 and books fill the other 30. With freq 25, fewer slots are used and
      // the leftovers stay null.
      int count = items.size() / 10 + items.size();
      Iterator<Book> bookIterator = items.iterator();
      Book[] itemsArray = new Book[count];

      // An ad goes every 25 slots on a tablet and every 11 on a phone; the i > 0 check keeps index
      // 0 free.
      int freq = isTablet ? 25 : 11;
      // One Book instance serves as every placeholder in the list.
      Book adBook = Book.create(-1, null);
      for (int i = 0; i < count; i++) {
        if (i > 0 && i % freq == 0) {
          itemsArray[i] = adBook;
        } else if (bookIterator.hasNext()) {
          itemsArray[i] = bookIterator.next();
        } else {
          // Stops once the books run out, leaving the remaining array slots null.
          break;
        }
      }
      items.clear();
      items.addAll(Arrays.asList(itemsArray));
      // An extra ad goes at index 2 when the array has more than 3 slots. Continuing the 30-book
      // phone case, the ads end up at 2, 12 and 23, with the 30 books around them.
      if (count > 3) {
        items.add(2, adBook);
      }
      items.removeAll(Collections.singleton(null));
      notifyDataSetChanged();
    } else {
      loadNativeAd();
    }
  }

  private void loadNativeAd() {
    // Each call builds a fresh AdLoader for this screen's ad unit, read from resources.
    AdLoader adLoader = new AdLoader.Builder(inflater.getContext(),
            inflater.getContext().getString(R.string.my_books_native_ad_id))
            .forUnifiedNativeAd(unifiedNativeAd -> {
              // An earlier load may have stored its ad already; it is replaced, not leaked.
              if (nativeAd != null) nativeAd.destroy();
              nativeAd = unifiedNativeAd;
              // With nativeAd now set, insertAds takes its placement branch instead of loading
              // again.
              insertAds();
            })
            .withAdListener(new AdListener() {
              @Override
              public void onAdFailedToLoad(int errorCode) {
                // A failure is only reported; the list stays without ads until setItems runs
                // again.
                Analytics.reportAdmobErrorEvent("Native (my books) failed to load", errorCode);
              }

              @Override
              public void onAdClicked() {
                Analytics.reportAdmobEvent("Native clicked (my books)");
                AdsManager.getInstance().reportEvent("native", "admob");
              }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder()
                    .setReturnUrlsForImageAssets(true)
                    .build())
            .build();

    adLoader.loadAd(new AdRequest.Builder().build());
  }
}
