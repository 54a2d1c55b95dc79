package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.model.Book;

/**
 * Callback pair for a book being clicked or long-clicked.
 */
public interface BookListener {
    void onBookSelected(Book book);
    void onBookLongClicked(Book book);
}
