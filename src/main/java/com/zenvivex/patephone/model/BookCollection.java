/*
 * Serializable book collection mapped by Gson from the API: an id, name, description, a
 * server-side book count and an optional embedded book list.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BookCollection implements Serializable {

    private static final long serialVersionUID = 6374841603808193677L;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("books_number")
    private int booksNumber;

    @SerializedName("description")
    private String description;

    @SerializedName("books")
    private List<Book> books;

    /**
     * Builds a bare collection with only id and name set; booksNumber stays 0, and description and
     * books stay null.
     */
    public static BookCollection create(int id, String name) {
        BookCollection collection = new BookCollection();
        collection.id = id;
        collection.name = name;
        return collection;
    }

    /**
     * Count as reported by the server; it is not computed from the books list.
     */
    public int getBooksNumber() {
        return booksNumber;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Book> getBooks() {
        return books;
    }
}
