// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.nativeads.MediaView: an empty view where
// the ad's media would go.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.widget.FrameLayout;

public final class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
