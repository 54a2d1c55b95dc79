/*
 * Serializable paging info mapped by Gson: countAll comes from the count_all key and page from the
 * page key. Both are 0 when absent.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Pagination implements Serializable {

    private static final long serialVersionUID = 3133741796087818657L;

    @SerializedName("count_all")
    private int countAll;

    @SerializedName("page")
    private int page;

    public int getCountAll() {
        return countAll;
    }

    public int getPage() {
        return page;
    }
}
