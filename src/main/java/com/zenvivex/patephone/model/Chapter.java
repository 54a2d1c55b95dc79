/*
 * Represents one chapter marker: a display name and a timecode string that getTimeMillis converts
 * to milliseconds through TimeFormatter on each call, with no caching.
 */
package com.zenvivex.patephone.model;

import com.zenvivex.patephone.helpers.TimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Chapter implements Serializable {
    private static final long serialVersionUID = -3642962921736556204L;

    @SerializedName("timecode")
    private String timecode;

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public long getTimeMillis() {
        return TimeFormatter.parseMillis(timecode);
    }
}
