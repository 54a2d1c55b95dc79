/*
 * Wraps a single book from a server reply, next to the shared fields inherited from BaseResponse.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class BookResponse extends BaseResponse {
    private static final long serialVersionUID = -8166219923055809467L;

    @SerializedName("book")
    private Book book;

    public Book getBook() {
        return book;
    }
}
