/*
 * Shows a genre tile with its name and a cover taken from its first book. A single click handler,
 * installed in the constructor, reads both the listener and the genre when clicked.
 * setClickListener can therefore be called before or after bind, and changing it later takes
 * effect on the next click.
 */
package com.zenvivex.patephone.ui.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.shared.SeriesListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until setClickListener is called, and clicks are ignored while it is null.
     */
    private SeriesListener clickListener = null;

    private final TextView titleLabel;
    private final ImageView coverImage;

    private Genre group;

    public GroupViewHolder(View view) {
        super(view);

        titleLabel = view.findViewById(R.id.label_title);
        coverImage = view.findViewById(R.id.image_view);

        itemView.setOnClickListener((View v) -> {
            // The field is copied to a local so the null check and the call use the same
            // reference.
            SeriesListener listener = clickListener;
            if (listener != null) {
                listener.onSeries(group);
            }
        });
    }

    /**
     * The group must be non-null because its name is read at once.
     */
    public void bind(Genre group) {
        this.group = group;
        titleLabel.setText(group.getName());

        // The previous group's pending load is cancelled and its cover cleared; with no first book
        // or no images, the cover stays empty. No placeholder is set here.
        Picasso.get().cancelRequest(coverImage);
        coverImage.setImageDrawable(null);
        Book book = group.getFirstBook();
        if (book != null) {
            List<ImageLink> images = book.getImages();

            if (images != null && images.size() > 0) {
                // -1 is passed as the width instead of a measured or dimension-based size like the
                // other holders use.
                ImageLink image = ImageSelector.findImageForWidth(images, -1);
                if (image != null) {
                    Picasso.get().load(image.getAbsoluteUrl())
                            .fit()
                            .centerCrop()
                            .into(coverImage);
                }
            }
        }
    }

    public void setClickListener(SeriesListener clickListener) {
        this.clickListener = clickListener;
    }
}
