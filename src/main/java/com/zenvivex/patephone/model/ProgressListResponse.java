/*
 * Wraps the list of per-product progress records from a server reply, on top of BaseResponse's
 * shared fields.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProgressListResponse extends BaseResponse {
    @SerializedName("progresses")
    private List<ProductProgress> progresses;

    public List<ProductProgress> getProgresses() {
        return progresses;
    }
}
