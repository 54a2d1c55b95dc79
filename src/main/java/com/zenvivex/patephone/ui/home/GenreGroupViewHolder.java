/*
 * Builds a home-screen row for a genre with a name header and a horizontal fixed-size strip of its
 * books. An "all books" label opens GenreFragment for the genre stored by the last bind. The label
 * click is wired once in the constructor and reads the genre field when clicked.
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
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.ui.decorations.SpaceItemDecoration;
import com.zenvivex.patephone.ui.genres.GenreFragment;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

public class GenreGroupViewHolder extends RecyclerView.ViewHolder {

    private final HorizontalBooksAdapter booksAdapter;

    private final TextView genreNameLabel;

    /**
     * Set by bind and read by the label click lambda, and null until the first bind.
     */
    private Genre genre;

    public GenreGroupViewHolder(View view, View.OnClickListener clickListener, AppCompatActivity activity) {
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

        // Kept as a local because only its click is wired. Its text is never changed on bind.
        CustomFontTextView allBooksLabel = view.findViewById(R.id.all_books);
        // The genre's fragment replaces the container content with an open transition and goes on
        // the back stack, so Back returns here. commit runs the change later, not immediately.
        allBooksLabel.setOnClickListener((View v) -> {
            GenreFragment fragment = GenreFragment.newInstance(genre);
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);  // Add fragment to back stack
            transaction.commit();
        });
    }

    /**
     * The genre must be non-null, as its name and books are read without a check.
     */
    public void bind(Genre genre) {
        this.genre = genre;

        genreNameLabel.setText(this.genre.getName());
        booksAdapter.setBooks(this.genre.getBooks());
    }
}
