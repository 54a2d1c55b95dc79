package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader for Bundle results with page tracking. Subclasses set loading2 and update page2
 * and total2 in loadInBackground.
 */
abstract class PagedBundleLoader extends AsyncTaskLoader<Bundle> {

    boolean loading2;
    int page2;
    int total2;
    Bundle result;

    /**
     * Subclasses may replace this in their constructor, because hasMorePages2 depends on it.
     */
    int pageSize = 20;

    PagedBundleLoader(Context context) {
        super(context);

        // This runs any subclass override of resetState before the subclass constructor body.
        resetState();
    }

    protected void resetState() {
        this.page2 = -1;
        total2 = 0;
    }

    public boolean hasMorePages2() {
        return (page2 + 1) * pageSize < total2;
    }

    private void clearBundle(Bundle bundle) {
        if (bundle != null) bundle.clear();
    }

    @Override
    public void onCanceled(Bundle bundle) {
        super.onCanceled(bundle);
        // A cancelled result is never delivered, so its contents are dropped.
        clearBundle(bundle);
    }

    @Override
    public void deliverResult(Bundle data) {
        loading2 = false;
        // The Loader has been reset; ignore the result and invalidate the data.
        if (isReset()) {
            clearBundle(data);
            return;
        }

        result = data;

        // Pass a copy of the result to the client only while the loader is started
        if (isStarted()) {
            // Handing out a copy means clearing result on reset does not empty the client's
            // bundle.
            if (result != null) super.deliverResult(new Bundle(result));
            else super.deliverResult(null);
        }
    }

    @Override
    public void forceLoad() {
        // page2 advances here, before the worker thread reads it.
        if (page2 == -1 || !(loading2 || !hasMorePages2())) {
            page2++;
            super.forceLoad();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Release the current result
        if (result != null) {
            clearBundle(result);
            result = null;
        }
        resetState();
    }

    @Override
    protected void onStartLoading() {
        // Load when content has changed or no data is present yet
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
