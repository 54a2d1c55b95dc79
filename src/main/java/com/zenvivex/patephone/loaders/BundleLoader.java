package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader whose request is set by load(key, fullSearch). Starting it only redelivers a cached result
 * and never loads by itself.
 */
public abstract class BundleLoader extends AsyncTaskLoader<Bundle> {

    Bundle result;
    String key;
    boolean fullSearch = false;

    BundleLoader(Context context) {
        super(context);
    }

    private void clearBundle(Bundle bundle) {
        if (bundle != null) bundle.clear();
    }

    @Override
    public void onCanceled(Bundle bundle) {
        super.onCanceled(bundle);
        clearBundle(bundle);
    }

    public void load(String key, boolean fullSearch) {
        // A running load is cancelled and the old result cleared before the new key is set, so no
        // stale result is kept.
        cancelLoad();
        clearBundle(result);

        this.key = key;
        this.fullSearch = fullSearch;
        result = null;

        // This calls the base forceLoad directly, which bypasses any override.
        super.forceLoad();
    }

    @Override
    public void deliverResult(Bundle data) {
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
    protected void onReset() {
        onStopLoading();
        // Release the current result
        clearBundle(result);
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            // If current data is present then deliver results
            // because we are not notified about any content changes
            deliverResult(result);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
