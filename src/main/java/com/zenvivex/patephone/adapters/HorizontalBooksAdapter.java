/*
 * Shows a plain list of books for a horizontal RecyclerView, one item view per book, with no
 * headers or ads. setBooks replaces the list. Every item view shares the single click listener
 * passed in, so the listener tells items apart only through the clicked view.
 */
package com.zenvivex.patephone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.ui.home.BookItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBooksAdapter extends RecyclerView.Adapter<BookItemViewHolder> {

    private final List<Book> books = new ArrayList<>();
    private final View.OnClickListener clickListener;

    public HorizontalBooksAdapter(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(BookItemViewHolder holder, int position) {
        holder.bind(this.books.get(position));
    }

    @Override
    public int getItemCount() {
        return this.books.size();
    }

    /**
     * Clears and redraws first, then adds and redraws again only for a non-empty list; null or
     * empty leaves the list empty.
     */
    public void setBooks(List<Book> books) {
        this.books.clear();
        notifyDataSetChanged();

        if (books != null && books.size() > 0) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }
    }

    @Override
    public BookItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_genre_book, parent, false);
        // Set once at creation and shared by every row.
        view.setOnClickListener(this.clickListener);
        return new BookItemViewHolder(view);
    }
}
