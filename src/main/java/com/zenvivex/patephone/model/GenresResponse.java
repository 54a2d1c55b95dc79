/*
 * Gson-mapped response holding the genre list from the genres key, typed as ArrayList so callers
 * receive a concrete list type.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GenresResponse extends BaseResponse {

    private static final long serialVersionUID = 356052106515541660L;

    @SerializedName("genres")
    private ArrayList<Genre> genres;

    public ArrayList<Genre> getGenres() {
        return genres;
    }
}
