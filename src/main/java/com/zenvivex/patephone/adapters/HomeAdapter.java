package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.loaders.GenreBooksLoader;
import com.zenvivex.patephone.model.Banner;
import com.zenvivex.patephone.model.BannersResponse;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.CollectionsResponse;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.home.BannerViewHolder;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row order is: featured banners row, collections row, books with ad stubs (id -1), then the
 * progress row. getItemCount, getItemViewType and the offset in onBindViewHolder must all follow
 * this order.
 */
public class HomeAdapter extends CountAwareAdapter<RecyclerView.ViewHolder>
    implements LoaderManager.LoaderCallbacks<Bundle> {
  private final Context context;
  private final LayoutInflater inflater;
  /**
   * One CollectionsAdapter serves the adapter's whole lifetime and is reattached on each bind of
   * the collections row.
   */
  private final CollectionsAdapter collectionsAdapter;
  private final List<Book> books;
  private final List<Banner> featured;
  private final LoaderManager loaderManager;
  private final int genreId;
  private BookListener listener;
  private boolean hasMore = false;
  private UnifiedNativeAd nativeAd;
  /**
   * The page appended last. A loader hands its last result again when the view is rebuilt.
   */
  private List<Book> lastPage;

  private List<BookCollection> collections;
  private int totalCount;

  public HomeAdapter(
      Context context,
      LoaderManager loaderManager,
      int genreId,
      CollectionsAdapter.CollectionClickListener collectionClickListener) {
    super();

    this.context = context;
    inflater = LayoutInflater.from(this.context);
    this.genreId = genreId;
    books = new ArrayList<>();
    featured = new ArrayList<>();
    this.loaderManager = loaderManager;
    collectionsAdapter = new CollectionsAdapter(this.context);
    collectionsAdapter.setClickListener(collectionClickListener);
  }

  /**
   * If the request fails or the body is rejected, featured keeps its old entries and the list is
   * only notified.
   */
  private void loadFeatured() {
    ApiClient.getInstance().getApi().getGenreBanner(genreId)
        .enqueue(
            new Callback<BannersResponse>() {
              @Override
              public void onResponse(
                  Call<BannersResponse> call,
                  Response<BannersResponse> response) {
                boolean success = false;

                if (response.isSuccessful()) {
                  BannersResponse bannersResponse = response.body();
                  if (bannersResponse != null
                      && bannersResponse.isSuccess()
                      && bannersResponse.getBanners() != null) {
                    featured.clear();

                    HomeAdapter.this.notifyDataSetChanged();

                    featured.addAll(bannersResponse.getBanners());
                    HomeAdapter.this.notifyDataSetChanged();
                    success = true;
                  }
                }

                if (!success) {
                  HomeAdapter.this.notifyDataSetChanged();
                }
              }

              @Override
              public void onFailure(Call<BannersResponse> call, Throwable t) {
                HomeAdapter.this.notifyDataSetChanged();
              }
            });
  }

  private void loadCollections() {
    ApiClient.getInstance().getApi().getGenreCollections(genreId, 0, 20)
        .enqueue(
            new Callback<CollectionsResponse>() {
              @Override
              public void onResponse(
                  Call<CollectionsResponse> call,
                  Response<CollectionsResponse> response) {
                boolean success = false;

                if (response.isSuccessful()) {
                  CollectionsResponse collectionsResponse = response.body();
                  if (collectionsResponse != null
                      && collectionsResponse.isSuccess()
                      && collectionsResponse.getCollections() != null) {

                    // The collections row shows only while collections is non-null and non-empty.
                    // totalCount comes from paging and is passed on to collectionsAdapter.
                    collections = collectionsResponse.getCollections();
                    totalCount = collectionsResponse.getPaging().getCountAll();
                    collectionsAdapter.setCollections(collections, totalCount);

                    success = true;
                  }
                }

                // An unsuccessful response leaves collections unchanged and sends no notification.
                // Only onFailure notifies on error.
                if (success) {
                  HomeAdapter.this.notifyDataSetChanged();
                }
              }

              @Override
              public void onFailure(Call<CollectionsResponse> call, Throwable t) {
                HomeAdapter.this.notifyDataSetChanged();
              }
            });
  }

  @Override
  public int getItemCount() {
    // Example: 3 featured, 2 collections, 20 books and hasMore true give 1 + 1 + 20 + 1 = 23
    // rows.
    int count = 0;

    if (featured.size() > 0) {
      count++;
    }

    if (collections != null && collections.size() > 0) {
      count++;
    }

    count += books.size();

    if (hasMore && books.size() > 0) {
      count++; // for the progress item at the end of the list
    }

    return count;
  }

  /**
   * Return the view type of the item at position
   * for the purposes of view recycling:
   * 0 banners, 1 collections, 2 book, 3 progress, 4 native ad.
   *
   * @param position The position to query
   * @return integer value identifying the type of the view needed to represent the item
   * at position.
   */
  @Override
  public int getItemViewType(int position) {
    if (featured.size() > 0) {
      if (position == 0) {
        return 0;
      }

      position--;
    }

    if (collections != null && collections.size() > 0) {
      if (position == 0) {
        return 1;
      }

      position--;
    }

    // Positions past the books land on the progress row.
    if (position < books.size()) {
      // id -1 marks the ad stub placed by insertNativeAds.
      if (books.get(position).getId() == -1) {
        return 4;
      }

      return 2;
    }

    return 3;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (holder.getItemViewType()) {
      case 0:
        ((BannerViewHolder) holder).setBanners(featured);
        break;

      case 1:
        NoteworthyAdapter.EditorsChoiceViewHolder editorsHolder =
            (NoteworthyAdapter.EditorsChoiceViewHolder) holder;
        editorsHolder.editorsChoiceLabel.setText(context.getString(R.string.listening_now_title));
        editorsHolder.collectionsList.setAdapter(collectionsAdapter);
        break;

      case 2:
        BookViewHolder bookViewHolder = (BookViewHolder) holder;

        // Same header count as in getItemViewType. With both headers present, position 2 maps to
        // books.get(0).
        int offset = 0;
        if (featured.size() > 0) {
          offset++;
        }
        if (collections != null && collections.size() > 0) {
          offset++;
        }

        bookViewHolder.bind(books.get(position - offset));
        break;

      // This runs on every bind of the progress row, so scrolling it back into view calls it
      // again.
      case 3:
        // the progress item is shown: trigger the book loader
        loaderManager.getLoader(3).forceLoad();
        break;

      // Filled on every bind, so a recycled ad row shows the current ad and not one that clear or
      // a loader reset has destroyed since.
      case 4:
        UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
        TextView tv = adView.findViewById(R.id.ad_headline);
        tv.setText(nativeAd.getHeadline());
        tv = adView.findViewById(R.id.ad_body);
        tv.setText(nativeAd.getBody());
        ImageView imgView = adView.findViewById(R.id.ad_app_icon);

        // The icon is optional. Without one, the image view is emptied.
        NativeAd.Image img = nativeAd.getIcon();
        if (img != null) {
          Picasso.get().load(img.getUri()).into(imgView);
        } else {
          imgView.setImageDrawable(null);
        }

        adView.setNativeAd(nativeAd);
        break;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      // create banner holder for ViewPager
      View v = inflater.inflate(R.layout.layout_banners_pager, parent, false);
      return new BannerViewHolder(v);
    } else if (viewType == 1) {
      View v = inflater.inflate(R.layout.layout_collections, parent, false);
      return new NoteworthyAdapter.EditorsChoiceViewHolder(v);
    } else if (viewType == 3) {
      View v = inflater.inflate(R.layout.item_progress, parent, false);
      return new RecyclerView.ViewHolder(v) {};
    } else if (viewType == 4) {
      // The ad content is set in onBindViewHolder, so a recycled type 4 holder takes the current
      // nativeAd.
      UnifiedNativeAdView adView =
          (UnifiedNativeAdView) inflater.inflate(R.layout.item_native_ads, parent, false);

      TextView tv = adView.findViewById(R.id.ad_headline);
      adView.setHeadlineView(tv);

      tv = adView.findViewById(R.id.ad_body);
      adView.setBodyView(tv);

      ImageView imgView = adView.findViewById(R.id.ad_app_icon);
      adView.setIconView(imgView);

      return new RecyclerView.ViewHolder(adView) {};
    } else {
      View view = inflater.inflate(R.layout.item_book, parent, false);
      BookViewHolder viewHolder = new BookViewHolder(view);
      viewHolder.setClickListener(
          new BookListener() {
            @Override
            public void onBookSelected(Book book) {
              // listener is read at click time, so setListener may be called after holders exist.
              // A click while it is null throws NullPointerException.
              listener.onBookSelected(book);
            }

            @Override
            public void onBookLongClicked(Book book) {
              // nothing to do
            }
          });

      return viewHolder;
    }
  }

  /**
   * Runs again on every load result. Old stubs are removed first so they do not pile up.
   */
  private void insertNativeAds() {
    if (nativeAd != null) {
      // filter out previous native ads
      List<Book> toFilterOut = new ArrayList<>();
      for (Book book : books) {
        if (book.getId() == -1) {
          toFilterOut.add(book);
        }
      }
      books.removeAll(toFilterOut);

      final boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
      final int step = isTablet ? 25 : 11;
      // Phone example: 30 books and step 11 give adCount 3 and totalCount 33. Stubs land at 11 and
      // 22, the books fill 31 slots, and the forced stub makes 33.
      final int adCount = books.size() / (step - 1); // slots for ads, one per step - 1 books
      final int totalCount = adCount + books.size();

      Iterator<Book> iterator = books.iterator();
      Book[] list = new Book[totalCount];
      // A single stub instance is shared by every ad position.
      Book bookStub = Book.create(-1, null);

      // On a tablet step is 25. With 30 books a stub lands at 25, and the books fill the other 30
      // slots.
      for (int i = 0; i < totalCount; i++) {
        if (i > 0 && i % step == 0) {
          list[i] = bookStub;
          continue;
        }

        if (iterator.hasNext()) {
          list[i] = iterator.next();
        } else {
          break;
        }
      }

      books.clear();
      books.addAll(Arrays.asList(list));

      // force insert the first placeholder
      // after second item no matter what
      if (totalCount > 3) {
        books.add(2, bookStub);
      }

      // remove the slots that were left unfilled
      books.removeAll(Collections.singleton(null));

      notifyDataSetChanged();
    } else {
      // With no ad yet, this only starts a request. The load callback re-enters this method with
      // nativeAd set.
      requestNativeAd();
    }
  }

  private void requestNativeAd() {
    AdLoader adLoader =
        new AdLoader.Builder(inflater.getContext(), inflater.getContext().getString(R.string.genre_native_ad_id))
            .forUnifiedNativeAd(
                unifiedNativeAd -> {
                  // keep the loaded ad, in place of one an earlier load stored, and insert it into
                  // the list
                  if (nativeAd != null) nativeAd.destroy();
                  nativeAd = unifiedNativeAd;

                  insertNativeAds();
                })
            .withAdListener(
                new AdListener() {
                  @Override
                  public void onAdClicked() {
                    Analytics.reportAdmobEvent("Native clicked (genre)");
                    AdsManager.getInstance().reportEvent("native", "admob");
                  }

                  @Override
                  public void onAdFailedToLoad(int errorCode) {
                    Analytics.reportAdmobErrorEvent("Native (genre) failed to load", errorCode);
                  }
                })
            .withNativeAdOptions(
                new NativeAdOptions.Builder()
                    // Methods in the NativeAdOptions.Builder class can be
                    // used here to specify individual options settings.
                    .setReturnUrlsForImageAssets(true)
                    .build())
            .build();

    adLoader.loadAd(new AdRequest.Builder().build());
  }

  /**
   * Destroying and nulling the ad makes the next insertNativeAds request a fresh one. Banners and
   * collections are left as they are.
   */
  public void clear() {
    books.clear();
    featured.clear();
    notifyDataSetChanged();

    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
  }

  public void setListener(BookListener listener) {
    this.listener = listener;
  }

  @Override
  public Loader<Bundle> onCreateLoader(int id, Bundle args) {
    // id and args are ignored, so every id gets a GenreBooksLoader for this genre.
    return new GenreBooksLoader(context, genreId);
  }

  @Override
  public void onLoadFinished(
      Loader<Bundle> loader, Bundle data) {
    // A zero "error_message" means success. On error the books stay as they were.
    if (data.getInt("error_message", 0) == 0) {
      //noinspection unchecked
      List<Book> tmp = (List<Book>) data.getSerializable("data");
      if (tmp != null && tmp != lastPage) {
        // New pages are appended and never replace earlier ones.
        books.addAll(tmp);
        lastPage = tmp;
      }
      hasMore = ((GenreBooksLoader) loader).hasMorePages();
    }

    notifyDataSetChanged();
    // Reports books.size() before this call's stubs are inserted, though stubs from earlier calls
    // are still counted.
    if (countListener != null) countListener.onCountChanged(books.size());

    // Featured banners and collections are requested again after every load result, not only the
    // first.
    loadFeatured();
    loadCollections();

    // Users with an active subscription get no ad stubs and no ad requests from here.
    if (!UserSessionManager.getInstance().isSubscriptionActive()) {
      insertNativeAds();
    }
  }

  @Override
  public void onLoaderReset(Loader<Bundle> loader) {
    // This reset clears the books and the ad but leaves featured and collections in place.
    books.clear();
    notifyDataSetChanged();

    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
  }
}
