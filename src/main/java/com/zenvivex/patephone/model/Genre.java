/*
 * Serializable genre record mapped by Gson. It holds an id, name, book count, an optional book
 * list, a parent group and a flag saying whether subgenres exist.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Genre implements Serializable {

    private static final long serialVersionUID = 337315174682786580L;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("books_number")
    private int booksNumber;

    @SerializedName("books")
    private List<Book> books;

    @SerializedName("group")
    private GenreGroup group;

    @SerializedName("have_subgenres")
    private boolean haveSubgenres;

    /**
     * Builds a genre with only the id set, so name, group and books are null and the count is 0.
     */
    public static Genre create(int id) {
        Genre genre = new Genre();
        genre.id = id;
        return genre;
    }

    public int getBooksNumber() {
        return booksNumber;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null rather than throwing when books is missing or empty.
     */
    public Book getFirstBook() {
        if ((books != null) && (books.size() > 0)) {
            return books.get(0);
        }
        return null;
    }

    public boolean hasSubgenres() {
        return haveSubgenres;
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Group fields are public and set by Gson directly; Genre itself has no accessor for its
     * group.
     */
    public static class GenreGroup implements Serializable {

        private static final long serialVersionUID = 2223916401924104531L;

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
    }
}
