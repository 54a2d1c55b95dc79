/*
 * Listens to an ExoPlayer media source and acts only on load errors. Each error is logged, and
 * those not caused by cancellation are also reported to Analytics; the other load and format
 * callbacks are empty.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Logger;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

class PlayerErrorListener implements MediaSourceEventListener {
    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                  LoadEventInfo loadEventInfo,
                  MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCompleted(
            int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCanceled(
            int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Logged even for cancelled loads, which are kept out of analytics below.
        Logger.logVerbose(this, "Player error: " + error.getMessage());

        if (!wasCanceled) {
            String message = error.getMessage();
            // An exception without a message is reported as "Unknown error", so analytics never
            // receives empty text.
            if (TextUtils.isEmpty(message)) {
                message = "Unknown error";
            }

            Analytics.reportPlayerError(message);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                  MediaLoadData mediaLoadData) {

    }
}
