package com.zenvivex.patephone.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BooksResponse;

public class PagedItemLoader extends PagedLoader<BooksResponse> {

    private final int pageSize;
    private final int genreId;

    public PagedItemLoader(Context context, int pageSize, int genreId) {
        super(context, BooksResponse.class);
        this.pageSize = pageSize;
        this.genreId = genreId;
    }

    @Override
    protected void fetchPage() {
        // The response arrives in PagedLoader.onResponse, which sets page and total from its
        // paging.
        ApiClient.getInstance().getApi().getBooks(genreId, pageSize).enqueue(this);
    }
}
