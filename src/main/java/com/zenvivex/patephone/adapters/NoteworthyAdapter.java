/*
 * Builds the home feed: position 0 holds banners, position 1 the editors' choice title with a
 * horizontal collections row, then the books with ad placeholders, and last a progress row while
 * more pages remain. Loader 102 fetches one page at a time with EditorsChoiceLoader.
 * onLoadFinished appends the page, places ads for non-subscribers and updates currentPage and
 * endReached, then fetches banners over Retrofit, whose reply ends in callback.onLoadComplete.
 * Binding the progress row calls callback.onLoadMore, and restartLoaders makes the loader request
 * the page after currentPage. The books list, currentPage, endReached and nativeAd are shared by
 * loading, paging, ad placement and binding.
 */
package com.zenvivex.patephone.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.loaders.EditorsChoiceLoader;
import com.zenvivex.patephone.model.Banner;
import com.zenvivex.patephone.model.BannersResponse;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.Pagination;
import com.zenvivex.patephone.model.TitledEntity;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.home.BannerViewHolder;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoteworthyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<TitledEntity> {

  public interface NoteworthyCallback {
    void onLoadComplete();

    void onLoadMore();

    void onError(String errorMessage);

    void onCollectionClick(BookCollection collection);
  }

  private final NoteworthyCallback callback;

  private final MainActivity activity;
  private final List<Book> books;
  private final List<Banner> banners;
  private final CollectionsAdapter collectionsAdapter;
  private final LayoutInflater inflater;

  /**
   * -1 means no page has loaded yet, so the first loader asks for page 0; updatePaging sets it to
   * the page each result reports.
   */
  private int currentPage = -1;
  /**
   * While false, getItemCount adds the trailing progress row that asks for more.
   */
  private boolean endReached = false;
  private String editorsChoiceTitle;
  private UnifiedNativeAd nativeAd;

  public NoteworthyAdapter(MainActivity activity, LoaderManager loaderManager, NoteworthyCallback listener) {
    this.activity = activity;
    this.inflater = LayoutInflater.from(activity);
    this.books = new ArrayList<>();
    this.callback = listener;
    // Starts from the title saved by the last successful load, so the header has text before this
    // load ends.
    this.editorsChoiceTitle = Preferences.getEditorsChoiceTitle(activity);
    this.banners = new ArrayList<>();
    this.collectionsAdapter = new CollectionsAdapter(activity);
    // Collection taps reach the callback; the collections row's show-all entry arrives as null.
    this.collectionsAdapter.setClickListener(callback::onCollectionClick);

    // Loader 101 feeds the collections row through collectionsAdapter, and 102 feeds the book
    // pages through this adapter. restartLoaders uses the same ids.
    loaderManager.initLoader(101, null, collectionsAdapter);

    loaderManager.initLoader(102, null, this);
  }

  @Override
  public int getItemCount() {
    // Two header rows, the books and placeholders, and a progress row unless paging has ended.
    // Example: 20 entries give 23 rows while more remain and 22 once the end is reached.
    return endReached ? books.size() + 2 : books.size() + 3;
  }

  @Override
  public long getItemId(int position) {
    int itemType = getItemViewType(position);

    // Books and ad placeholders take their entry's id, shifted past the two headers; the headers
    // and the progress row report -1.
    return itemType == 0 || itemType == 4 ? books.get(position - 2).getId() : -1;
  }

  @Override
  public int getItemViewType(int position) {
    // Types: 2 banners, 3 editors' choice row, 0 book, 4 ad placeholder, 1 progress row.
    if (position == 0) {
      return 2;
    } else if (position == 1) {
      return 3;
    }

    int correctedPosition = position - 2;
    if (correctedPosition < books.size()) {
      return books.get(correctedPosition).getId() == -1 ? 4 : 0;
    }

    // The only position past the entries is the progress row.
    return 1;
  }

  @Override
  public void onBindViewHolder(
      @NonNull RecyclerView.ViewHolder holder, int position) {

    switch (holder.getItemViewType()) {
      case 1:
        // Showing the progress row asks the host for the next page, and this repeats each time the
        // row is bound again.
        callback.onLoadMore();

        break;
      case 0:
        BookViewHolder bookViewHolder = (BookViewHolder) holder;
        bookViewHolder.bind(getBookAt(position));
        bookViewHolder.setClickListener(new BookListener() {
          @Override
          public void onBookSelected(Book book) {
            // A fresh listener is set on every bind; a tap opens the book through
            // DeepLinkRouter.showItemWithAd, and long presses do nothing.
            DeepLinkRouter.showItemWithAd(book, activity);
          }

          @Override
          public void onBookLongClicked(Book book) { }
        });

        break;
      case 2:
        BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
        // Each bind hands over the current banners list, which loadBanners fills.
        bannerViewHolder.setBanners(banners);

        break;
      case 3:
        EditorsChoiceViewHolder editorsChoiceViewHolder = (EditorsChoiceViewHolder) holder;

        editorsChoiceViewHolder.editorsChoiceLabel.setText(getEditorsChoiceTitle());
        // The same collectionsAdapter instance is reattached each time the collections row binds.
        editorsChoiceViewHolder.collectionsList.setAdapter(collectionsAdapter);

        break;
      case 4:
        // Filled on every bind, so a recycled ad row shows the current ad and not one that reset
        // has destroyed since.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
        TextView ad_headline = adView.findViewById(R.id.ad_headline);
        ad_headline.setText(nativeAd.getHeadline());
        TextView ad_body = adView.findViewById(R.id.ad_body);
        ad_body.setText(nativeAd.getBody());
        ImageView ad_icon = adView.findViewById(R.id.ad_app_icon);
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
          Picasso.get().load(icon.getUri()).into(ad_icon);
        } else {
          ad_icon.setImageDrawable(null);
        }

        adView.setNativeAd(nativeAd);

        break;
      default:
        break;
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case 1:
        View progressView = inflater.inflate(R.layout.item_progress, parent, false);

        // Progress and ad rows keep no fields, so a plain anonymous ViewHolder is enough.
        return new RecyclerView.ViewHolder(progressView) { };
      case 3:
        View collectionsView = inflater.inflate(R.layout.layout_collections, parent, false);

        return new EditorsChoiceViewHolder(collectionsView);
      case 2:
        View bannersView = inflater.inflate(R.layout.layout_banners_pager, parent, false);

        return new BannerViewHolder(bannersView);
      case 4:
        // The ad is filled in onBindViewHolder, which reads nativeAd without a null check.
        // Placeholders only exist while nativeAd is set, and reset clears both together.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(
                R.layout.item_native_ads, parent, false);

        TextView ad_headline = adView.findViewById(R.id.ad_headline);
        adView.setHeadlineView(ad_headline);

        TextView ad_body = adView.findViewById(R.id.ad_body);
        adView.setBodyView(ad_body);

        ImageView ad_icon = adView.findViewById(R.id.ad_app_icon);
        adView.setIconView(ad_icon);

        return new RecyclerView.ViewHolder(adView) { };
      default:
        View itemView = inflater.inflate(R.layout.item_book, parent, false);

        return new BookViewHolder(itemView);
    }
  }

  public String getEditorsChoiceTitle() {
    return editorsChoiceTitle;
  }

  /**
   * Clears the feed down to its two header rows. Setting endReached hides the progress row, and
   * currentPage -1 makes the next restarted loader ask for page 0. The ad is destroyed along with
   * the placeholders.
   */
  public void reset() {
    currentPage = -1;
    books.clear();
    endReached = true;
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
    notifyDataSetChanged();
  }

  // Places an ad placeholder (id -1) every freq items, or loads the native ad first.
  private void insertAds() {
    if (nativeAd != null) {
      // Placement runs over the whole list each time a page is appended, so old placeholders are
      // removed and positions are recomputed across all pages.
      List<Book> adsList = new ArrayList<>();
      for (Book b : books) {
        if (b.getId() == -1) {
          adsList.add(b);
        }
      }
      books.removeAll(adsList);

      boolean isTablet = activity.getResources().getBoolean(R.bool.is_tablet);

      // The array gets one extra slot per 10 entries, so no book is left without a slot. For 22
      // books that is 24 slots, and on a phone ads land at 11 and 22.
      int count = books.size() / 10 + books.size();
      Iterator<Book> bookIterator = books.iterator();
      Book[] itemsArray = new Book[count];

      // An ad goes every 25 slots on a tablet and every 11 on a phone; the i > 0 check keeps index
      // 0 free.
      int freq = isTablet ? 25 : 11;
      Book adBook = Book.create(-1, null);
      for (int i = 0; i < count; i++) {
        if (i > 0 && i % freq == 0) {
          itemsArray[i] = adBook;
        } else if (bookIterator.hasNext()) {
          itemsArray[i] = bookIterator.next();
        } else {
          // The books have run out; the remaining slots stay null.
          break;
        }
      }
      books.clear();
      books.addAll(Arrays.asList(itemsArray));
      // An extra ad goes at index 2 once there are more than 3 slots. With 22 books on a phone the
      // array is full, and this shifts the ads to 2, 12 and 23, giving 25 entries.
      if (count > 3) {
        books.add(2, adBook);
      }
      // Drops the null slots left when the loop breaks early.
      books.removeAll(Collections.singleton(null));
      notifyDataSetChanged();
    } else {
      loadNativeAd();
    }
  }

  private void loadNativeAd() {
    AdLoader adLoader = new AdLoader.Builder(inflater.getContext(),
            inflater.getContext().getString(R.string.native_ad_id))
            .forUnifiedNativeAd(unifiedNativeAd -> {
              // On success the ad is kept and insertAds runs again to place it; a failure is only
              // reported. An ad an earlier load stored already is replaced, not leaked.
              if (nativeAd != null) nativeAd.destroy();
              nativeAd = unifiedNativeAd;
              insertAds();
            })
            .withAdListener(new AdListener() {
              @Override
              public void onAdFailedToLoad(int errorCode) {
                // A failure is only reported, so the feed stays free of ads until another page
                // triggers insertAds.
                Analytics.reportAdmobErrorEvent("Native (noteworthy) failed to load", errorCode);
              }

              @Override
              public void onAdClicked() {
                Analytics.reportAdmobEvent("Native clicked (Noteworthy)");
                AdsManager.getInstance().reportEvent("native", "admob");
              }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder()
                    .setReturnUrlsForImageAssets(true)
                    .build())
            .build();

    adLoader.loadAd(new AdRequest.Builder().build());
  }

  private void loadBanners() {
    // Runs after every loader result, failed ones included, and completes asynchronously.
    Call<BannersResponse> call = ApiClient.getInstance().getApi().getNewAndWorthyBanner();
    call.enqueue(new Callback<BannersResponse>() {
      @Override
      public void onResponse(
              @NonNull Call<BannersResponse> call,
              @NonNull Response<BannersResponse> response
      ) {
        // Banners are replaced only for a successful reply with a non-null list; anything else
        // keeps the current ones.
        if (response.isSuccessful()) {
          BannersResponse bannersResponse = response.body();
          if (bannersResponse != null && bannersResponse.isSuccess()
                  && bannersResponse.getBanners() != null) {
            banners.clear();
            notifyDataSetChanged();

            banners.addAll(bannersResponse.getBanners());
            notifyDataSetChanged();
          }
        }
        // The host hears onLoadComplete here, after the banner request settles, rather than when
        // the page itself arrives; a network failure reaches it too.
        callback.onLoadComplete();
      }

      @Override
      public void onFailure(@NonNull Call<BannersResponse> call, @NonNull Throwable t) {
        notifyDataSetChanged();
        callback.onLoadComplete();
      }
    });
  }

  private Book getBookAt(int position) {
    int itemType = getItemViewType(position);
    // Null for the header and progress rows, which hold no book.
    return (itemType == 0 || itemType == 4) ? books.get(position - 2) : null;
  }

  @NonNull
  @Override
  public Loader<TitledEntity> onCreateLoader(int id, Bundle args) {
    // The page is fixed when the loader is created: one past the last recorded page.
    return new EditorsChoiceLoader(activity, currentPage + 1);
  }

  @Override
  public void onLoadFinished(
          @NonNull Loader<TitledEntity> loader,
          TitledEntity data) {

    if (data != null) {
      if (data.isSuccess()) {
        this.editorsChoiceTitle = data.getTitle();
        Preferences.setEditorsChoiceTitle(this.editorsChoiceTitle, activity);
        List<Book> books = data.getBooks();
        // A page is appended only when it brings books and its number differs from currentPage, so
        // a result delivered again is not added twice.
        if (books != null && books.size() > 0 && data.getPaging().getPage() != currentPage) {
          this.books.addAll(books);
          if (!UserSessionManager.getInstance().isSubscriptionActive()) {
            // Ads are placed after the append, so the new page is covered.
            insertAds();
          }
        }

        // Paging state is updated even when the page added nothing.
        updatePaging(data.getPaging());
        notifyDataSetChanged();
      } else {
        callback.onError(data.getMessage());
        // Ending paging removes the progress row, so a failure does not keep triggering
        // onLoadMore.
        endReached = true;
        notifyDataSetChanged();
      }
    } else {
      callback.onError(null);
      endReached = true;
      notifyDataSetChanged();
    }

    // Banners are fetched after every result, successful or not.
    loadBanners();
  }

  @Override
  public void onLoaderReset(@NonNull Loader<TitledEntity> loader) {
  }

  private void updatePaging(Pagination paging) {
    // countAll is the server's total number of books.
    int countAll = paging.getCountAll();
    // Ad placeholders (id -1) are not counted as books.
    int loaded = 0;
    // Example: 22 books and 3 placeholders give loaded 22, so with countAll 40 paging continues.
    for (Book book : books) {
      if (book.getId() != -1) loaded++;
    }
    // The page is recorded even on the last page, so a redelivered result is not appended twice.
    currentPage = paging.getPage();
    // Paging continues only while the loaded books are fewer than countAll.
    if (loaded < countAll) {
      endReached = false;
    } else {
      endReached = true;
    }
  }

  /**
   * Restarting loader 102 calls onCreateLoader again, so the new loader asks for the page after
   * currentPage; after reset that is page 0. Loader 101 reloads the collections row.
   */
  public void restartLoaders(LoaderManager supportLoaderManager) {
    supportLoaderManager.restartLoader(
            101,
        null,
        collectionsAdapter);

    supportLoaderManager.restartLoader(102, null, this);
  }

  /**
   * Header row holding the editors' choice label and the horizontal collections list.
   */
  static final class EditorsChoiceViewHolder extends RecyclerView.ViewHolder {
    final CustomFontTextView editorsChoiceLabel;
    final RecyclerView collectionsList;

    EditorsChoiceViewHolder(View itemView) {
      super(itemView);

      editorsChoiceLabel = itemView.findViewById(R.id.editors_choice_label);

      collectionsList = itemView.findViewById(R.id.recent_collections);
      collectionsList.setLayoutManager(
          new LinearLayoutManager(itemView.getContext(),
              LinearLayoutManager.HORIZONTAL, false));

      // The layout manager and spacing decoration are set once here, so rebinding only swaps the
      // adapter and does not stack decorations.
      collectionsList.addItemDecoration(
          new com.zenvivex.patephone.ui.decorations.SpaceItemDecoration(itemView.getContext()));
    }
  }
}
