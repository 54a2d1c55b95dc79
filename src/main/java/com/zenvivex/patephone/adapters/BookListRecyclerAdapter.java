/*
 * Endless book list that pages through a loader. The adapter is its own LoaderCallbacks: each new
 * loader asks for page + 1, and finished pages are appended and the page number advanced. While
 * the end is not reached, an extra progress row sits after the books. Binding that row calls
 * LoadCallback.onLoadMore, so scrolling to the bottom is what asks the host for the next page.
 * Failed and null responses go to LoadCallback.onError.
 */
package com.zenvivex.patephone.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.loaders.PagedItemLoader;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BooksResponse;
import com.zenvivex.patephone.model.Pagination;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.home.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BookListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<BooksResponse> {
    private final LayoutInflater inflater;
    private final MainActivity activity;
    private final List<Book> items;

    /**
     * Number of the last page loaded; -1 means none yet, so the first loader asks for page 0.
     */
    private int page = -1;
    /**
     * Once true, the progress row is gone and appendItems ignores any further pages.
     */
    private boolean endReached = false;

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_PROGRESS = 1;
    private final LoadCallback callback;
    private final int filterId;

    public BookListRecyclerAdapter(MainActivity activity, LoadCallback callback, int filterId) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.items = new ArrayList<>();
        this.callback = callback;
        this.filterId = filterId;
    }

    @Override
    public int getItemCount() {
        // Example: 20 books not yet at the end give 21 rows, with position 20 being the progress
        // row.
        return endReached ? items.size() : items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The progress row has no book and gets id -1.
        return getItemViewType(position) == VIEW_TYPE_PROGRESS ? -1 : items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? VIEW_TYPE_PROGRESS : VIEW_TYPE_DEFAULT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_DEFAULT) {
            ((BookViewHolder) holder).bind(getItemAt(position));
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            // Binding the progress row is the trigger for loading more; each time it is bound
            // again, the callback fires again.
            callback.onLoadMore();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PROGRESS) {
            final View view = inflater.inflate(R.layout.item_progress, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        final View view = inflater.inflate(R.layout.item_book, parent, false);
        final BookViewHolder holder = new BookViewHolder(view);
        holder.setClickListener(new BookListener() {
            @Override
            public void onBookSelected(Book book) {
                DeepLinkRouter.showItemWithAd(book, activity);
            }

            @Override
            public void onBookLongClicked(Book book) {}
        });
        return holder;
    }

    /**
     * Returns null for the progress position; onBindViewHolder calls it only for book rows.
     */
    private Book getItemAt(int position) {
        return getItemViewType(position) == VIEW_TYPE_DEFAULT ? items.get(position) : null;
    }

    private void appendItems(List<Book> items) {
        if (endReached) {
            return;
        }

        // Null or empty pages add nothing and cause no refresh.
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public Loader<BooksResponse> onCreateLoader(int id, Bundle data) {
        // Reads page when the loader is created, so a loader built after updatePagination asks for
        // the next page.
        return new PagedItemLoader(activity, page + 1, filterId);
    }

    @Override
    public void onLoadFinished(Loader<BooksResponse> loader, BooksResponse response) {
        if (response != null) {
            if (response.isSuccess()) {
                // A response for the page already recorded, such as the same result delivered
                // again, is not appended twice; the rows are only refreshed.
                if (response.getPaging().getPage() != page) {
                    appendItems(response.getBooks());
                    updatePagination(response.getPaging());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                callback.onError(response.getMessage());
            }
        } else {
            callback.onError(null);
        }
    }

    private void updatePagination(Pagination paging) {
        final int countAll = paging.getCountAll();
        // Example: with countAll 45 and pages of 20, 20 and 5, items.size() is 45 after the third
        // page, which is not below 45. So endReached turns true and page keeps its previous value.
        if (items.size() < countAll) {
            endReached = false;
            page = paging.getPage();
        } else {
            endReached = true;
            // The progress row goes even when the last page brought no books.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<BooksResponse> loader) {}

    public interface LoadCallback {
        void onLoadMore();
        void onError(String message);
    }
}
