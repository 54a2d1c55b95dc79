/*
 * RecyclerView adapter for a list of authors whose rows come from AuthorViewHolder. The list is
 * replaced as a whole through setAuthors, which also reports the new size to the count listener
 * inherited from CountAwareAdapter. A click on an author opens its page by deep-link path, and a
 * click on a book inside a row opens that book.
 */
package com.zenvivex.patephone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.home.AuthorViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AuthorsAdapter extends CountAwareAdapter<AuthorViewHolder> {
    private final LayoutInflater inflater;
    private final MainActivity activity;
    private final List<Author> items;

    public AuthorsAdapter(MainActivity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.items = new ArrayList<>();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the author ids, so two authors with the same id get the same item id.
        return items.get(position).getId();
    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        final View view = inflater.inflate(R.layout.item_author, viewGroup, false);
        return new AuthorViewHolder(view,
            author -> {
                if (Utils.isNetworkAvailable(true, inflater.getContext())) {
                    DeepLinkRouter.handleLinkPath("author/" + author.getId(), activity, author.getFullName());
                }
            },
            bookView -> DeepLinkRouter.showItemWithAd((Book) bookView.getTag(), activity));
    }

    @Override
    public void onBindViewHolder(AuthorViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    public void setAuthors(List<Author> items) {
        this.items.clear();
        // Passing null leaves the list empty and reports a count of 0; the listener is called only
        // when one is set.
        notifyDataSetChanged();
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        if (countListener != null) {
            countListener.onCountChanged(this.items.size());
        }
    }
}
