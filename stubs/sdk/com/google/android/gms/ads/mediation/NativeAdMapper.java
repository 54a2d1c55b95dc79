// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.NativeAdMapper: holds what a
// mediation adapter sets on a native ad (used by com.admob.mobileads' mappers).
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import java.util.Map;

public class NativeAdMapper {
    protected boolean overrideClickHandling;
    protected boolean overrideImpressionRecording;
    protected Bundle extras = new Bundle();
    protected View mediaView;
    protected boolean hasVideoContent;

    public void setOverrideClickHandling(boolean overrideClickHandling) {
        this.overrideClickHandling = overrideClickHandling;
    }

    public void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
    }

    public void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    /** Called by the SDK with the ad's views, for a mapper that records impressions and clicks itself. */
    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
    }

    /** Called by the SDK when the ad's view is given up. */
    public void untrackView(View view) {
    }

    public Bundle getExtras() {
        return extras;
    }
}
