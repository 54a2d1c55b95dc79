/*
 * Extends the book cell with a listening-progress bar. The bar is tinted once in the constructor.
 * Each bind sets its maximum from the book's duration and its value from ProgressStore, keyed by
 * the book's id.
 */
package com.zenvivex.patephone.ui.home;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.storage.ProgressStore;

public class ProgressBookViewHolder extends BookViewHolder {
    private final ProgressBar progressBar;

    public ProgressBookViewHolder(View view) {
        super(view);

        progressBar = view.findViewById(R.id.progress);
        // From API 23 the colour is read with the theme-taking overload, passing no theme, and
        // older versions use the single-argument form. SRC_IN keeps the drawable's shape and
        // replaces its colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressBar.getProgressDrawable().setColorFilter(
                    view.getContext().getResources().getColor(R.color.text_6, null), PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    view.getContext().getResources().getColor(R.color.text_6), PorterDuff.Mode.SRC_IN);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(Book book) {
        super.bind(book);

        // super.bind has already stored the book. On null the bar keeps the previous book's
        // values.
        if (this.book == null) {
            return;
        }

        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum. For example, setting progress 500 while the max is still 100 would
        // store 100.
        progressBar.setMax(this.book.getDuration());
        progressBar.setProgress(ProgressStore.getInstance().getPlayProgress(this.book.getId()));
    }
}
