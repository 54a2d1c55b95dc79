// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.NativeContentAdMapper.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

public class NativeContentAdMapper extends NativeAdMapper {
    protected String headline;
    protected List<NativeAd.Image> images;
    protected String body;
    protected String callToAction;
    protected String advertiser;

    /**
     * Setters only: the library's getters for these assets are absent here.
     */
    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }
}
