package com.zenvivex.patephone.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.TitledEntity;

public class CollectionLoader extends PagedLoader<TitledEntity> {

    private final int collectionId;

    public CollectionLoader(Context context, int collectionId) {
        super(context, TitledEntity.class);
        this.collectionId = collectionId;
    }

    @Override
    protected void fetchPage() {
        // This loader is the Retrofit callback, and onResponse delivers the collection and its
        // paging.
        ApiClient.getInstance().getApi().getCollection(collectionId).enqueue(this);
    }
}
