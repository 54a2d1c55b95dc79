package com.zenvivex.patephone.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.TitledEntity;

public class EditorsChoiceLoader extends PagedLoader<TitledEntity> {

    private final int page;

    public EditorsChoiceLoader(Context context, int page) {
        super(context, TitledEntity.class);
        this.page = page;
    }

    @Override
    protected void fetchPage() {
        // This loader is the Retrofit callback, and onResponse delivers the editors' choice page and its
        // paging.
        ApiClient.getInstance().getApi().getEditorsChoice(page).enqueue(this);
    }
}
