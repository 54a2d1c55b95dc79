/*
 * Builds a home-screen row for a book collection with a name header, a horizontal fixed-size strip
 * of its books, and an "all books" label. The label shows the collection's book count and opens
 * CollectionFragment. The label click reads the collection stored by the last bind, so bind must
 * run before the label is usable.
 */
package com.zenvivex.patephone.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.HorizontalBooksAdapter;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.decorations.SpaceItemDecoration;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

public class GenreBooksViewHolder extends RecyclerView.ViewHolder {

    private final HorizontalBooksAdapter booksAdapter;

    private final TextView genreNameLabel;
    private final CustomFontTextView allBooksLabel;
    private BookCollection collection;

    public GenreBooksViewHolder(View view, View.OnClickListener clickListener, AppCompatActivity activity) {
        super(view);

        Context context = view.getContext();

        booksAdapter = new HorizontalBooksAdapter(clickListener);

        genreNameLabel = view.findViewById(R.id.genre_name);
        RecyclerView booksPlate = view.findViewById(R.id.books_plate);
        booksPlate.setHasFixedSize(true);

        booksPlate.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL,
                false));
        booksPlate.setAdapter(booksAdapter);
        booksPlate.addItemDecoration(new SpaceItemDecoration(context));

        allBooksLabel = view.findViewById(R.id.all_books);
        // On click the collection's fragment replaces whatever is in the container with an open
        // transition and is added to the back stack, so Back returns to this screen. commit
        // schedules the change rather than running it at once.
        allBooksLabel.setOnClickListener((View v) -> {
            CollectionFragment fragment = CollectionFragment.newInstance(collection);
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);  // Add fragment to back stack
            transaction.commit();
        });
    }

    /**
     * The collection must be non-null. Both the strip and the count label are replaced on every
     * bind.
     */
    public void bind(BookCollection collection) {
        this.collection = collection;

        genreNameLabel.setText(this.collection.getName());
        booksAdapter.setBooks(this.collection.getBooks());

        Context context = itemView.getContext();
        // The count comes from getBooksNumber, not from the length of the list given to the strip.
        // For example, with a count of 1 and a count of 12 the plural resource can pick different
        // forms.
        allBooksLabel.setText(context.getResources().getQuantityString(R.plurals.books,
                this.collection.getBooksNumber(), this.collection.getBooksNumber()));
    }
}
