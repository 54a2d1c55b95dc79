/*
 * Binds a collection's name and a stacked preview of covers from its first three books into an
 * ImageStack. The click listener is installed separately and reports the collection stored by the
 * last bind, read at click time.
 */
package com.zenvivex.patephone.ui.home;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.CollectionsAdapter;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.ui.widgets.ImageStack;

import java.util.List;

public class CollectionStackViewHolder extends RecyclerView.ViewHolder {
    private final ImageStack imageStack;
    private final TextView nameLabel;

    private BookCollection collection;

    public CollectionStackViewHolder(View view) {
        super(view);

        imageStack = view.findViewById(R.id.collection_image);
        nameLabel = view.findViewById(R.id.collection_name);
    }

    public void setClickListener(CollectionsAdapter.CollectionClickListener clickListener) {
        // The lambda reads the collection field at click time, so it reports null if clicked
        // before any bind.
        itemView.setOnClickListener((View view) -> clickListener.onCollectionClick(collection));
    }

    public void bind(BookCollection collection) {
        this.collection = collection;
        // The collection must be non-null, as it is dereferenced here without a check.
        nameLabel.setText(collection.getName());
        List<Book> books = this.collection.getBooks();
        if (books != null) {
            // The array has one slot per book, but only the first three are filled. For example, 5
            // books give a length-5 array with URLs at most in indices 0 to 2 and nulls elsewhere,
            // also wherever no image was found.
            String[] imageLinks = new String[books.size()];

            int maxImages = Math.min(books.size(), 3);
            int width = (int) imageStack.getResources().getDimension(R.dimen.horizontal_collection_item_width);
            for (int i = 0; i < maxImages; i++) {
                ImageLink imageLink = ImageSelector.findImageForWidth(books.get(i).getImages(), width);
                if (imageLink != null) {
                    imageLinks[i] = imageLink.getAbsoluteUrl();
                }
            }

            imageStack.setImages(imageLinks);
        } else {
            // When the collection has no book list, the stack is given no links at all.
            imageStack.setImages();
        }
    }
}
