/*
 * Gson-mapped response holding the BookCollection list from the collections key; Gson leaves it
 * null when the key is absent.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CollectionsResponse extends BaseResponse {

    private static final long serialVersionUID = -4000796419447932753L;

    @SerializedName("collections")
    private List<BookCollection> collections;

    public List<BookCollection> getCollections() {
        return collections;
    }
}
