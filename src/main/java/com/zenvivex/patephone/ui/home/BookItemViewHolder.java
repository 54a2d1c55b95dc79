/*
 * Fills a compact book cell with an author line that is hidden when empty, a title set through
 * LinkTextHelper's line spacing, and a cover loaded with Picasso. The cover image is the one
 * ImageSelector picks for the image_book_size dimension. The item view carries the bound book as
 * its tag.
 */
package com.zenvivex.patephone.ui.home;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.helpers.LinkTextHelper;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView coverImage;
    private final CustomFontTextView authorLabel;
    private final CustomFontTextView titleLabel;

    public BookItemViewHolder(View view) {
        super(view);

        coverImage = view.findViewById(R.id.book_image);
        authorLabel = view.findViewById(R.id.author_name_label);
        titleLabel = view.findViewById(R.id.book_title);
    }

    /**
     * The book is dereferenced without a check, so a null book throws here.
     */
    public void bind(Book book) {
        itemView.setTag(book);

        // The cover is cleared first, and the previous book's pending load cancelled, so a reused
        // cell does not show the previous cover while loading or when no image is found.
        Picasso.get().cancelRequest(coverImage);
        coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

        String authors = book.getAuthorNames(coverImage.getContext());
        if (!TextUtils.isEmpty(authors)) {
            LinkTextHelper.setTextWithLineSpacing(authorLabel, authors);
            authorLabel.setVisibility(View.VISIBLE);
        } else {
            authorLabel.setVisibility(View.GONE);
        }
        LinkTextHelper.setTextWithLineSpacing(titleLabel, book.getTitle());

        List<ImageLink> images = book.getImages();
        if (images != null && images.size() > 0) {
            Resources res = coverImage.getResources();
            // The target width is the dimension converted to whole pixels. A null result leaves
            // the transparent drawable in place.
            ImageLink image = ImageSelector.findImageForWidth(images, (int) res.getDimension(R.dimen.image_book_size));
            if (image != null) {
                // fit() waits until the view has a size and resizes the image to it, centerCrop
                // fills the frame, and no_cover shows while the download runs.
                Picasso.get().load(image.getAbsoluteUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(coverImage);
            }
        }
    }
}
