/*
 * Adds one ProductProgress, read from the "progress" JSON key, to the BaseResponse fields.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class ProgressResponse extends BaseResponse {
    @SerializedName("progress")
    private ProductProgress progress;

    public ProductProgress getProgress() {
        return progress;
    }
}
