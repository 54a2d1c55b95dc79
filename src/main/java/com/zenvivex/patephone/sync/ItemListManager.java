/*
 * Base of the book-list singletons. It holds the shared items list and an optional filtered view
 * built by setFilter, which matches a lowercased query against titles and author full names.
 * getVisibleItems returns the filtered view when one exists and otherwise returns getItems, which
 * subclasses override to hide entries. sync and remove throw a NullPointerException here, so any
 * subclass whose versions are called must override them.
 */
package com.zenvivex.patephone.sync;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.model.Book;

import java.util.ArrayList;
import java.util.List;

public class ItemListManager {
    /**
     * Subclasses in this package edit this list directly, and the filtered view does not follow
     * those edits until setFilter runs again.
     */
    final List<Book> items = new ArrayList<>();

    /**
     * Null means no filter. Otherwise it is a separate list of matches taken when setFilter last
     * ran.
     */
    private List<Book> filtered = null;
    /**
     * The lowercased query is kept so that subclasses can pass it back to setFilter after
     * reloading items.
     */
    String filter = null;

    ItemListManager() {
    }

    public void sync(Context context, OnCompleteListener callback) {
        // throw null raises a NullPointerException.
        throw null;
    }

    public void remove(Book book, Context context, OnCompleteListener callback) {
        throw null;
    }

    public List<Book> getItems(Context context) {
        return items;
    }

    public List<Book> getVisibleItems(Context context) {
        return filtered != null ? filtered : getItems(context);
    }

    public Book findById(int bookId, Context context) {
        // Searches the visible list, so a book hidden by the filter or by a subclass getItems
        // returns null here.
        for (Book book : getVisibleItems(context)) {
            if (book.getId() == bookId) {
                return book;
            }
        }
        return null;
    }

    public Book findByTitle(String title) {
        // Case-insensitive substring search over all items, ignoring the filter and any hiding in
        // getItems; the first match wins. An empty query matches the first book, and an empty list
        // gives null.
        String query = title.toLowerCase();
        for (Book book : items) {
            if (book.getTitle().toLowerCase().contains(query)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Same rule as findByTitle, applied to each author's full name in list order.
     */
    public Book findByAuthorName(String name) {
        String query = name.toLowerCase();
        for (Book book : items) {
            for (Author author : book.getAuthors()) {
                if (author.getFullName().toLowerCase().contains(query)) {
                    return book;
                }
            }
        }
        return null;
    }

    public void setFilter(String query, Context context) {
        filter = query != null ? query.toLowerCase() : null;
        if (filtered != null) {
            // Clearing in place also empties any list that getVisibleItems returned earlier while
            // this view was active.
            filtered.clear();
        }
        filtered = null;
        // A null or empty query leaves filtered null, so getVisibleItems falls back to getItems.
        if (!TextUtils.isEmpty(filter)) {
            filtered = new ArrayList<>();
            // Builds from getItems, so books a subclass hides are never in the view. For example,
            // the query "PEACE" becomes "peace" and matches the title "War and Peace".
            for (Book book : getItems(context)) {
                // Titles, names and the query are lowercased, so the match ignores case.
                if (book.getTitle().toLowerCase().contains(filter)) {
                    filtered.add(book);
                    // continue, and break below, keep a book from being added twice when both its
                    // title and its authors match.
                    continue;
                }
                for (Author author : book.getAuthors()) {
                    if (author.getFullName().toLowerCase().contains(filter)) {
                        filtered.add(book);
                        break;
                    }
                }
            }
        }
    }
}
