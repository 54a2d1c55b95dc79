/*
 * Gson-mapped playlist response whose books sit inside a nested playlist object; getBooks unwraps
 * that object for callers.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PlaylistResponse extends BaseResponse {

    @SerializedName("playlist")
    private PlaylistData playlist;

    private class PlaylistData implements Serializable {

        @SerializedName("books")
        private List<Book> books;
    }

    /**
     * Reads through playlist directly, so the playlist key must have been present in the response.
     */
    public List<Book> getBooks() {
        return playlist.books;
    }
}
