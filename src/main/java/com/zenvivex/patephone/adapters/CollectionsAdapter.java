/*
 * Serves the horizontal collections row and is also the loader callback that fills it. A loader
 * result flows from onLoadFinished into setCollections, which replaces the shared collections list
 * and may append a synthetic entry when the server reports more collections than it returned.
 * onBindViewHolder then binds rows straight from that list. Clicks travel from each
 * CollectionStackViewHolder, through a listener attached in onCreateViewHolder, to clickListener.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.loaders.CollectionListLoader;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.CollectionsResponse;
import com.zenvivex.patephone.ui.home.CollectionStackViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of collections fed by CollectionListLoader. It may end with a "show all" entry of
 * id -1.
 */
public class CollectionsAdapter
        extends RecyclerView.Adapter<CollectionStackViewHolder>
        implements LoaderManager.LoaderCallbacks<CollectionsResponse> {

  public interface CollectionClickListener {
    void onCollectionClick(BookCollection collection);
  }

  /**
   * Shared by loading and binding: setCollections and onLoaderReset rewrite it, and getItemCount
   * and onBindViewHolder read it.
   */
  private final List<BookCollection> collections;
  private final Context context;
  /**
   * It must be set before any click arrives, because the click handler calls it without a check.
   */
  private CollectionClickListener clickListener;

  /**
   * Package-private; the list starts empty, so the row shows nothing until the first successful
   * load.
   */
  CollectionsAdapter(Context context) {
    this.collections = new ArrayList<>();
    this.context = context;
  }

  private void clearCollections() {
    collections.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return collections.size();
  }

  public void setClickListener(CollectionClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @NonNull
  @Override
  public CollectionStackViewHolder onCreateViewHolder(
      @NonNull ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_horizontal_collection, parent, false);

    CollectionStackViewHolder holder = new CollectionStackViewHolder(itemView);
    // The "show all" entry (id -1) reports a null collection.
    holder.setClickListener(collection -> {
      if (collection.getId() == -1) {
        clickListener.onCollectionClick(null);
      } else {
        clickListener.onCollectionClick(collection);
      }
    });

    return holder;
  }

  @Override
  public void onBindViewHolder(
      @NonNull CollectionStackViewHolder holder,
      int position) {

    holder.bind(collections.get(position));
  }

  /**
   * A null or empty items list leaves the current rows as they are and only refreshes; otherwise
   * the rows are replaced. Example: 5 items with totalCount 12 give 6 rows, the last with id -1
   * and the plural collections text built for 12; with totalCount 5 no extra row is added.
   */
  void setCollections(List<BookCollection> items, int totalCount) {
    if (items != null && items.size() > 0) {
      clearCollections();
      collections.addAll(items);

      if (totalCount > items.size()) {
        BookCollection showAllCollection = BookCollection.create(
                -1,
            context.getResources().getQuantityString(
                R.plurals.collections,
                totalCount,
                totalCount
            )
        );
        collections.add(showAllCollection);
      }
    }
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public Loader<CollectionsResponse> onCreateLoader(int id, Bundle args) {
    return new CollectionListLoader(context);
  }

  @Override
  public void onLoadFinished(
          @NonNull Loader<CollectionsResponse> loader,
          CollectionsResponse data) {

    // A null or failed result keeps whatever rows were shown before.
    if (data != null) {
      if (data.isSuccess()) {
        List<BookCollection> collections = data.getCollections();
        setCollections(collections, data.getPaging().getCountAll());
      } else {
        notifyDataSetChanged();
      }
    } else {
      notifyDataSetChanged();
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<CollectionsResponse> loader) {
    // The count is read before clearing, because clearCollections empties the list.
    int itemCount = collections.size();
    if (itemCount > 0) {
      clearCollections();
      notifyItemRangeRemoved(0, itemCount);
    }
    notifyDataSetChanged();
  }
}
