/*
 * Extends the books response with a title string read from the title key.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class TitledEntity extends BooksResponse {

    private static final long serialVersionUID = 8760660805248667075L;

    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
