/*
 * Names a person's role on a book; Book compares abbr with "author", "reader" and "publisher" to
 * build its credit lines.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class Role implements Serializable {
    private static final long serialVersionUID = -8615614812971820022L;

    @SerializedName("name")
    public String name;

    @SerializedName("abbr")
    public String abbr;
}
