/*
 * Wraps the books listed under the "sales" key of a server reply, using the same Book model as
 * other book lists.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SalesResponse extends BaseResponse {
    private static final long serialVersionUID = -2919321778870989894L;

    @SerializedName("sales")
    private List<Book> sales;

    public List<Book> getSales() {
        return sales;
    }
}
