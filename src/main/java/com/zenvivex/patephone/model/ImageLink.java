package com.zenvivex.patephone.model;

import android.net.Uri;

import com.zenvivex.patephone.BuildConfig;
import com.zenvivex.patephone.shared.ImageType;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageLink implements Serializable {

    private static final long serialVersionUID = 2035667305424603229L;

    @SerializedName("type")
    private ImageType type;

    @SerializedName("url")
    private String url;

    public ImageType getType() {
        return type;
    }

    /**
     * A relative url is prefixed with the API host setting, and an absolute one is returned
     * unchanged. url has to be set before this is called.
     */
    public String getAbsoluteUrl() {
        Uri uri = Uri.parse(url);
        if (uri.isAbsolute()) {
            return url;
        } else {
            return BuildConfig.API_ENDPOINT + url;
        }
    }
}
