/*
 * Shows a book's author names, title and cover, and serves as the base class for
 * ProgressBookViewHolder. Click and long-click handlers are installed separately through
 * setClickListener. Both handlers report the book stored by the most recent bind, read when the
 * click happens.
 */
package com.zenvivex.patephone.ui.home;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.shared.BookListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookViewHolder extends RecyclerView.ViewHolder {
    private final ImageView coverImage;
    private final TextView authorLabel;
    private final TextView titleLabel;

    /**
     * Package-private so the progress subclass can read the book after calling super.bind.
     */
    Book book;

    private final View view;

    public BookViewHolder(View view) {
        super(view);

        this.view = view;

        coverImage = view.findViewById(R.id.book_image);
        authorLabel = view.findViewById(R.id.author);
        titleLabel = view.findViewById(R.id.book_title);

    }

    /**
     * Both lambdas read the book field when the click happens, so before any bind or after
     * bind(null) they pass null to the listener.
     */
    public void setClickListener(final BookListener clickListener) {
        view.setOnClickListener((View v) -> clickListener.onBookSelected(book));

        view.setOnLongClickListener((View v) -> {
            clickListener.onBookLongClicked(book);
            // Returning true consumes the long press, so no ordinary click is delivered for the
            // same gesture.
            return true;
        });
    }

    public void bind(Book book) {
        this.book = book;

        // On null the field is cleared, but the labels and cover keep the previous book's content.
        if (book == null) {
            return;
        }

        authorLabel.setText(this.book.getAuthorNames(titleLabel.getContext()));
        titleLabel.setText(this.book.getTitle());

        // The previous book's pending load is cancelled and its cover cleared, so a reused cell
        // shows no other book's cover.
        Picasso.get().cancelRequest(coverImage);
        // no_cover stays visible when the book has no images or no image matches.
        coverImage.setImageResource(R.drawable.no_cover);
        List<ImageLink> images = book.getImages();

        if (images != null && images.size() > 0) {
            Resources res = coverImage.getContext().getResources();
            ImageLink image = ImageSelector.findImageForWidth(images,
                    (int)res.getDimension(R.dimen.image_book_size));
            if (image != null) {
                Picasso.get().load(image.getAbsoluteUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(coverImage);
            }
        }
    }

}
