/*
 * Renders a collection card with an uppercased name, an optional HTML description and up to five
 * cover slots. The constructor resolves the slot views by resource name. bind shows one slot per
 * book and hides the rest. Each cover lookup is posted to the slot view, so the image is chosen
 * from the view when the posted task runs rather than during bind.
 */
package com.zenvivex.patephone.ui.home;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.ImageLink;
import com.squareup.picasso.Picasso;

public class CollectionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fixed at five slots. Books past the fifth are never shown.
     */
    private final ImageView coverImages[] = new ImageView[5];
    private final TextView nameLabel;
    private final TextView descriptionLabel;

    public CollectionViewHolder(View itemView) {
        super(itemView);

        Context context = itemView.getContext();
        // Cover views are looked up by their resource names image_0 .. image_4
        for (int i = 0; i < 5; i++) {
            String identifierName = "image_" + i;
            int id = context.getResources().getIdentifier(identifierName, "id", context.getPackageName());
            coverImages[i] = itemView.findViewById(id);
        }

        nameLabel = itemView.findViewById(R.id.collection_name);
        descriptionLabel = itemView.findViewById(R.id.collection_description);
    }

    public void bind(BookCollection collection) {
        // Both the collection and its name must be non-null. toUpperCase uses the default locale.
        nameLabel.setText(collection.getName().toUpperCase());

        String description = collection.getDescription();
        // The second check catches descriptions that are only whitespace. For example, "  " trims
        // to "" and the label is hidden.
        if (!TextUtils.isEmpty(description)) {
            description = description.trim();
        }

        if (!TextUtils.isEmpty(description)) {
            // From API 24 the flags overload is used, and older versions fall back to the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionLabel.setText(Html.fromHtml(description,
                        Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionLabel.setText(Html.fromHtml(description));
            }
            descriptionLabel.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so a reused card does not keep the previous
            // collection's description.
            descriptionLabel.setText(null);
            descriptionLabel.setVisibility(View.GONE);
        }

        // getBooks must return a non-null list here.
        int booksCount = collection.getBooks().size();

        for (int i = 0; i < 5; i++) {
            final ImageView coverImage = coverImages[i];
            // For example, with 3 books slots 0 to 2 are shown and slots 3 and 4 are hidden.
            if (i < booksCount) {
                coverImage.setVisibility(View.VISIBLE);
                // A reused card drops the previous book's pending load and cover.
                Picasso.get().cancelRequest(coverImage);
                coverImage.setImageResource(R.drawable.no_cover);
                // The try covers only fetching the book and posting the task. Anything thrown
                // later inside the posted lambda is not caught here.
                try {
                    final Book book = collection.getBooks().get(i);
                    // The image is chosen when the posted task runs on the UI thread, using
                    // findImageForView on the slot as it is then, and it requires an absolute URL
                    // before loading.
                    coverImage.post(() -> {
                        ImageLink image = ImageSelector.findImageForView(book.getImages(), coverImage);
                        if (image != null && image.getAbsoluteUrl() != null) {
                            Picasso.get().load(image.getAbsoluteUrl())
                                    .placeholder(R.drawable.no_cover)
                                    .fit()
                                    .centerCrop()
                                    .into(coverImage);
                        }
                    });
                } catch (Exception e) {
                    // ignore
                }

            } else {
                coverImage.setVisibility(View.GONE);
            }
        }
    }
}
