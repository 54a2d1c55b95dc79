/*
 * Wraps a list of books from a server reply; Gson leaves it null when the "books" key is absent.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BooksResponse extends BaseResponse {
    private static final long serialVersionUID = -2919321778870989894L;

    @SerializedName("books")
    private List<Book> books;

    public List<Book> getBooks() {
        return books;
    }
}
