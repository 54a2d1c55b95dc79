package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.model.GenresResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects genres across pages and delivers the whole accumulated list each time.
 */
public class PagedListLoader extends PagedBundleLoader {

    private final List<Genre> items;
    private final long genreId;

    public PagedListLoader(Context context, long genreId) {
        super(context);

        this.items = new ArrayList<>();
        this.genreId = genreId;

        // Genres are loaded in one large page
        pageSize = 1024;
    }

    // Called from the super constructor too, before items is assigned
    @Override
    protected void resetState() {
        super.resetState();
        if (items != null) items.clear();
    }

    // Invoked on a worker thread to do the actual loading in a background thread
    @Override
    public Bundle loadInBackground() {
        loading = true;
        result = new Bundle();

        // Retrofit request
        try {
            // Get data
            GenresResponse response = ApiClient.getInstance().getApi().getSubgenres(genreId, page, pageSize).execute().body();
            if (response != null && response.isSuccess()) {
                // For pagination
                if (page == 0) items.clear();
                page = response.getPaging().getPage();
                total = response.getPaging().getCountAll();
                items.addAll(response.getGenres());

                // The bundle holds the items list itself, which later loads keep changing.
                result.putSerializable("data", (Serializable) items);
            } else {
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException error) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
    }
}
