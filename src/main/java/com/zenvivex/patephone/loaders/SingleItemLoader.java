package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.AuthorResponse;

import java.io.IOException;

/**
 * Loads one author by id on a worker thread. It delivers a Bundle holding either "data" or an
 * "error_message" string resource id.
 */
public class SingleItemLoader extends AsyncTaskLoader<Bundle> {

    private final long id;
    private Bundle result;

    public SingleItemLoader(Context context, long id) {
        super(context);

        this.id = id;
    }

    private void clearBundle(Bundle bundle) {
        if (bundle != null) bundle.clear();
    }

    @Override
    public void onCanceled(Bundle bundle) {
        super.onCanceled(bundle);
        clearBundle(bundle);
    }

    // Invoked on a worker thread to do the actual loading in a background thread
    @Override
    public Bundle loadInBackground() {
        // A failed or unsuccessful call still returns a bundle, but it carries only error_message.
        Bundle result = new Bundle();

        // Retrofit request
        try {
            // Get data
            AuthorResponse response = ApiClient.getInstance().getApi().getAuthor(id).execute().body();
            if (response != null && response.isSuccess()) {
                result.putSerializable("data", response.getAuthor());
            } else {
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException error) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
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
        if (result != null) {
            clearBundle(result);
            result = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            // If current data is present then deliver results
            // because we are not notified about any content changes
            deliverResult(result);
        }
        // With cached data this reloads only after a content change. Without data it always loads.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
