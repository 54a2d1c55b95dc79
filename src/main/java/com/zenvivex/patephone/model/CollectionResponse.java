/*
 * Gson-mapped response wrapping one BookCollection under the collection key, on top of the shared
 * BaseResponse fields.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class CollectionResponse extends BaseResponse {

    private static final long serialVersionUID = -8823543042339002786L;

    @SerializedName("collection")
    private BookCollection collection;

    public BookCollection getCollection() {
        return collection;
    }
}
