/*
 * Binds an author to a list row that shows a clickable name and book-count header above a
 * horizontal, fixed-size strip of that author's books. The constructor wires the views, the books
 * adapter and the row click once. After that, bind only swaps the data. The click handler reads
 * the author field when the click happens, so it reports whatever the last bind stored, including
 * null.
 */
package com.zenvivex.patephone.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.HorizontalBooksAdapter;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.shared.AuthorListener;
import com.zenvivex.patephone.ui.decorations.SpaceItemDecoration;

public class AuthorViewHolder extends RecyclerView.ViewHolder {

    private final TextView authorNameLabel;

    private final TextView booksCountLabel;

    private final HorizontalBooksAdapter booksAdapter;

    /**
     * Set by bind and read by the row click lambda. It is null until the first bind and after
     * bind(null).
     */
    private Author author;

    public AuthorViewHolder(View view, final AuthorListener authorListener, View.OnClickListener clickListener) {
        super(view);

        // The lambda reads the author field at click time rather than capturing a value here,
        // which is why later binds change what is reported.
        view.setOnClickListener((View v) -> authorListener.onAuthor(author));

        authorNameLabel = view.findViewById(R.id.author_name_label);
        booksCountLabel = view.findViewById(R.id.number_of_books_label);

        booksAdapter = new HorizontalBooksAdapter(clickListener);

        RecyclerView booksPlate = view.findViewById(R.id.books_plate);
        booksPlate.setHasFixedSize(true);
        Context context = view.getContext();
        booksPlate.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL,
                false));
        booksPlate.setAdapter(booksAdapter);
        booksPlate.addItemDecoration(new SpaceItemDecoration(context));
    }

    /**
     * On null the field is still cleared, but the labels and book strip keep showing the previous
     * author's data, because the method returns before touching them.
     */
    public void bind(Author author) {
        this.author = author;

        if (author == null) {
            return;
        }

        itemView.setTag(author);

        String firstName = author.getFirstName();
        String lastName = author.getLastName();

        // Examples: first "Anna" and last "Smith" give "Anna\nSmith", only a last name "Smith"
        // gives "Smith", and neither gives an empty label.
        StringBuilder authorName = new StringBuilder();

        if (firstName != null && firstName.length() > 0) {
            authorName.append(firstName);
        }

        // The last name goes on its own line when a first name is present
        if (lastName != null && lastName.length() > 0) {
            if (authorName.length() > 0) {
                authorName.append("\n");
                authorName.append(lastName);
            } else {
                authorName.append(lastName);
            }
        }

        authorNameLabel.setText(authorName.toString());

        int booksCount = author.getBooksNumber();
        // getQuantityString picks the plural form for booksCount and also formats booksCount into
        // it, so 1 and 5 can read differently.
        booksCountLabel.setText(booksCountLabel.getContext().getResources().getQuantityString(
                R.plurals.books, booksCount, booksCount));

        booksAdapter.setBooks(author.getBooks());
    }
}
