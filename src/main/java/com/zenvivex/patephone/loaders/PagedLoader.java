package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loader that is its own Retrofit callback and delivers the response object. Subclasses only start
 * the request in fetchPage.
 */
abstract class PagedLoader<T extends BaseResponse> extends Loader<T> implements Callback<T> {

    private final Class<T> responseClass;
    private T data;
    private boolean loading;
    private int page;
    private int total;

    PagedLoader(Context context, Class<T> responseClass) {
        super(context);
        this.responseClass = responseClass;

        // -1 means nothing has been loaded yet; forceLoad moves it to 0 before the first request.
        this.page = -1;
    }

    private boolean hasMorePages() {
        // Pages count as 20 items. With total 45, page 1 still has more (40 < 45) and page 2 does
        // not (60 is not below 45).
        return (page + 1) * 20 < total;
    }

    public void handleResult(T data) {
        loading = false;

        // The Loader has been reset; ignore the result.
        if (isReset()) return;
        this.data = data;

        // Pass the result to the client only while the loader is started
        if (isStarted()) super.deliverResult(this.data);
    }

    @Override
    public void forceLoad() {
        // The first load always goes through. Later ones run only when no request is pending and
        // more pages remain.
        if (page == -1 || !(loading || !hasMorePages())) {
            loading = true;
            page++;
            super.forceLoad();
        }
    }

    // Starts the request; the response arrives through this loader's callback
    protected abstract void fetchPage();

    @Override
    protected void onForceLoad() {
        fetchPage();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        data = null;
        page = -1;
        loading = false;
        total = 0;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Load when content has changed or no data is present yet
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        // In case we fired the call and activity is destroyed
        if (isAbandoned()) {
            return;
        }

        T data;
        if (response.isSuccessful()) {
            data = response.body();
            // A successful response with a null body reaches handleResult as null, so the next
            // start loads again.
            if (data != null && data.getPaging() != null) {
                this.page = data.getPaging().getPage();
                total = data.getPaging().getCountAll();
            }
        } else {
            // A non-2xx response becomes an error instance of the response type.
            data = createErrorItem(getContext().getString(R.string.stub_unknown_network_error));
        }

        handleResult(data);
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        // In case we fired the call and activity is destroyed
        if (isAbandoned()) {
            return;
        }

        String message = t.getLocalizedMessage();
        // The fallback is used when the throwable carries no message.
        handleResult(createErrorItem(TextUtils.isEmpty(message) ? getContext().getString(R.string.stub_unknown_network_error) : message));
    }

    /**
     * responseClass needs an accessible no-argument constructor, or this throws a
     * RuntimeException.
     */
    private T createErrorItem(String message) {
        T data;
        try {
            data = responseClass.newInstance();
        } catch (Throwable throwable) {
            throw new RuntimeException("Unknown error - Instantiation failed: " + responseClass.getSimpleName());
        }
        data.setMessage(message);
        return data;
    }
}
