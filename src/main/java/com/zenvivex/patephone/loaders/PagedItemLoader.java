/*
 * Loads one author's books for a page fixed at construction, with PagedLoader acting as the
 * Retrofit callback that stores the response and its paging.
 */
package com.zenvivex.patephone.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BooksResponse;

public class PagedItemLoader extends PagedLoader<BooksResponse> {

    private final int page;
    private final int authorId;

    public PagedItemLoader(Context context, int page, int authorId) {
        super(context, BooksResponse.class);
        this.page = page;
        this.authorId = authorId;
    }

    @Override
    protected void fetchPage() {
        // Uses this class's own page field, not the counter that PagedLoader advances.
        ApiClient.getInstance().getApi().getAuthorBooks(authorId, page).enqueue(this);
    }
}
