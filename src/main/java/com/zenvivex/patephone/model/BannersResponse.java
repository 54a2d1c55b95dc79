/*
 * Wraps the list of banners from a server reply, together with the shared status and paging fields
 * of BaseResponse.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BannersResponse extends BaseResponse {
    private static final long serialVersionUID = 86439835756408362L;

    @SerializedName("banners")
    private List<Banner> banners;

    public List<Banner> getBanners() {
        return banners;
    }
}
