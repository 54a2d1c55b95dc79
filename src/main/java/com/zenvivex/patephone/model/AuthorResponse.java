/*
 * Wraps a single author from a server reply, next to the paging, success flag and message
 * inherited from BaseResponse.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class AuthorResponse extends BaseResponse {
    private static final long serialVersionUID = 719064743157279927L;

    @SerializedName("author")
    private Author author;

    public Author getAuthor() {
        return author;
    }
}
