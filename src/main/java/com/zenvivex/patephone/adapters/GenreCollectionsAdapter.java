/*
 * Shows genre collections in a RecyclerView and, while more pages remain, appends one progress row
 * whose binding asks the listener for more. The owner pushes the whole current list through
 * setItems, which drops collections without books, records whether the end is reached and redraws
 * every row. Clicks on collection rows and load-more requests both go out through the one Listener
 * given at construction.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.ui.home.CollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreCollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {

        void onItemClick(BookCollection collection);

        void onLoadMore();
    }

    private final LayoutInflater inflater;
    private final List<BookCollection> items;
    private final Listener listener;
    private boolean endReached;

    public GenreCollectionsAdapter(Context context, Listener listener) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        // Starts with no progress row until setItems reports that more items exist.
        this.endReached = true;
    }

    @Override
    public int getItemCount() {
        // The extra row appears only when there are items and the end is not reached; 4
        // collections with endReached false give 5 rows, while an empty list gives 0 rows whatever
        // the flag.
        return items.size() > 0 && !endReached ? items.size() + 1 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The progress row has no collection behind it, so it reports -1.
        return position < items.size() ? items.get(position).getId() : -1;
    }

    // View type 1 is the trailing progress row that requests more items
    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            final BookCollection collection = items.get(position);
            CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
            collectionViewHolder.bind(collection);

            // The click listener is set again on every bind so a recycled row reports the
            // collection it now shows.
            collectionViewHolder.itemView.setOnClickListener(view -> listener.onItemClick(collection));
        } else if (holder.getItemViewType() == 1) {
            // Runs each time the progress row is bound, as when it scrolls back into view, so the
            // listener can be called more than once for the same page.
            listener.onLoadMore();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_progress, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the progress layout.
            return new RecyclerView.ViewHolder(view) {};
        } else {
            View view = inflater.inflate(R.layout.item_collection, parent, false);
            return new CollectionViewHolder(view);
        }
    }

    public void setItems(List<BookCollection> items, boolean endReached) {
        this.items.clear();
        if (items != null) {
            for (BookCollection item : items) {
                // Collections with no books are skipped, so positions refer to the filtered list
                // and not to the list passed in; 3 collections with one empty and endReached false
                // give 2 rows plus the progress row.
                if (item.getBooks().size() > 0) {
                    this.items.add(item);
                }
            }
        }
        this.endReached = endReached;
        notifyDataSetChanged();
    }
}
