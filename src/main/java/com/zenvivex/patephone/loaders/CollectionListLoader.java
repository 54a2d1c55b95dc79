/*
 * Loads the collection list through PagedLoader, which receives the Retrofit response as the
 * callback and handles paging and errors.
 */
package com.zenvivex.patephone.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.CollectionsResponse;

public class CollectionListLoader extends PagedLoader<CollectionsResponse> {

    public CollectionListLoader(Context context) {
        super(context, CollectionsResponse.class);
    }

    @Override
    protected void fetchPage() {
        // Requests with the fixed arguments 0 and 20, whatever page PagedLoader has counted.
        ApiClient.getInstance().getApi().getCollections(0, 20).enqueue(this);
    }
}
