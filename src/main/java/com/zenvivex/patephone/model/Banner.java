/*
 * Describes one promotional banner parsed from JSON: an optional book, its images, a route string
 * and a special flag.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Banner implements Serializable {
    private static final long serialVersionUID = 8338945018234777759L;
 
    @SerializedName("book")
    private Book book;

    @SerializedName("images")
    private List<ImageLink> images;
    
    @SerializedName("route")
    private String route;

    @SerializedName("special")
    private boolean special = false;

    /**
     * Has no SerializedName, so Gson matches it by its Java name "pinned"; it is the only public,
     * writable field here.
     */
    public boolean pinned;

    public Book getBook() {
        return book;
    }

    public List<ImageLink> getImages() {
        return images;
    }

    public String getRoute() {
        return route;
    }

    public boolean isSpecial() {
        return special;
    }
}
