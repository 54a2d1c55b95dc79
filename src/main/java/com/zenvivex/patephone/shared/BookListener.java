package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.model.Book;

/**
 * Callback pair for a book being selected or deselected.
 */
public interface BookListener {
    void onBookSelected(Book book);
    void onBookDeselected(Book book);
}
