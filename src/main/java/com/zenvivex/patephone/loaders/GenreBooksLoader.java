package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BooksResponse;

import java.io.IOException;
import java.io.Serializable;

/**
 * Loads one page of a genre's books per forceLoad. Each result holds only that page, not earlier
 * ones.
 */
public class GenreBooksLoader extends PagedBundleLoader {

    private final long genreId;

    public GenreBooksLoader(Context context, long genreId) {
        super(context);

        this.genreId = genreId;
    }

    // Invoked on a worker thread to do the actual loading in a background thread
    @Override
    public Bundle loadInBackground() {
        // deliverResult clears this again. While it is set, forceLoad starts no further page.
        loading = true;
        result = new Bundle();

        // Retrofit request
        try {
            // Get data
            BooksResponse response = ApiClient.getInstance().getApi().getChartBooks(genreId, page, pageSize).execute().body();
            if (response != null && response.isSuccess()) {
                // Server paging overwrites page and total, so the next forceLoad continues from
                // the page the server reported.
                page = response.getPaging().getPage();
                total = response.getPaging().getCountAll();
                result.putSerializable("data", (Serializable) response.getBooks());
            } else {
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException error) {
            result.putInt("error_message", R.string.stub_error_loading);
        }

        return result;
    }
}
