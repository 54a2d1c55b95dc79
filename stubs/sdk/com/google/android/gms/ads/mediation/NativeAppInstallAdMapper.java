// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.NativeAppInstallAdMapper.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

public class NativeAppInstallAdMapper extends NativeAdMapper {
    protected String headline;
    protected List<NativeAd.Image> images;
    protected String body;
    protected NativeAd.Image icon;
    protected String callToAction;
    protected double starRating;
    protected String store;
    protected String price;

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    /**
     * Body, call to action, star rating, store and price have setters only here, while the library
     * also has getters for them.
     */
    public void setBody(String body) {
        this.body = body;
    }

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
