package com.zenvivex.patephone.infrastructure.player;

import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Logger;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

/**
 * Only load errors are acted on; every other callback is left empty.
 */
class PlayerErrorListener implements MediaSourceEventListener {
    @Override
    public void a(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void b(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void a(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                  MediaSourceEventListener.LoadEventInfo loadEventInfo,
                  MediaSourceEventListener.MediaLoadData mediaLoadData) {

    }

    @Override
    public void b(
            int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaSourceEventListener.LoadEventInfo loadEventInfo,
            MediaSourceEventListener.MediaLoadData mediaLoadData) {

    }

    @Override
    public void c(
            int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaSourceEventListener.LoadEventInfo loadEventInfo,
            MediaSourceEventListener.MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                            MediaSourceEventListener.LoadEventInfo loadEventInfo,
                            MediaSourceEventListener.MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Every error is logged, cancelled ones included. A null message is logged as "null".
        Logger.logVerbose(this, "Player error: " + error.getMessage());

        // Cancelled loads are only logged, never reported to analytics.
        if (!wasCanceled) {
            String message = error.getMessage();
            // Analytics always receives a non-empty message.
            if (TextUtils.isEmpty(message)) {
                message = "Unknown error";
            }

            Analytics.reportPlayerError(message);
        }
    }

    @Override
    public void c(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    @Override
    public void a(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                  MediaSourceEventListener.MediaLoadData mediaLoadData) {

    }
}
