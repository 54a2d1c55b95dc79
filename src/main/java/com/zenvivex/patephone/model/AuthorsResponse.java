/*
 * Wraps the list of authors from a server reply; Gson leaves the list null when the JSON has no
 * "authors" key.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthorsResponse extends BaseResponse {
    private static final long serialVersionUID = -1884600761471281882L;

    @SerializedName("authors")
    private List<Author> authors;

    public List<Author> getAuthors() {
        return authors;
    }
}
