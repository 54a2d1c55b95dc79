package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader for Bundle results with page tracking. Subclasses set loading and update page
 * and total in loadInBackground.
 */
abstract class PagedBundleLoader extends AsyncTaskLoader<Bundle> {

    boolean loading;
    int page;
    int total;
    Bundle result;

    /**
     * Subclasses may replace this in their constructor, because hasMorePages depends on it.
     */
    int pageSize = 20;

    PagedBundleLoader(Context context) {
        super(context);

        // This runs any subclass override of resetState before the subclass constructor body.
        resetState();
    }

    protected void resetState() {
        this.page = -1;
        total = 0;
    }

    public boolean hasMorePages() {
        return (page + 1) * pageSize < total;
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
        loading = false;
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
        // page advances here, before the worker thread reads it.
        if (page == -1 || !(loading || !hasMorePages())) {
            page++;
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
