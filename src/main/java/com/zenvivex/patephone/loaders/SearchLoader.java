/*
 * For the search key, requests books, authors and readers in turn with blocking Retrofit calls on
 * the loader's worker thread, putting each successful list into the result Bundle under its own
 * key. A missing or unsuccessful response just leaves its key out, and an empty key skips the
 * network and returns three empty lists.
 */
package com.zenvivex.patephone.loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Logger;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.AuthorsResponse;
import com.zenvivex.patephone.model.BooksResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * For the current key, loads books, authors and readers. fullSearch selects the full search calls
 * instead of the prefix calls.
 */
public class SearchLoader extends BundleLoader {

    public SearchLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle loadInBackground() {
        // A new local Bundle; BundleLoader.deliverResult keeps it in the inherited result field.
        Bundle result = new Bundle();

        // Retrofit request
        try {
            // Get data
            BooksResponse response;
            if (!TextUtils.isEmpty(key)) {
                // Uses the prefix search when fullSearch is false and the full search when true;
                // all three requests make the same choice.
                response = (fullSearch ? ApiClient.getInstance().getApi().searchBooks(key).execute() : ApiClient.getInstance().getApi().searchBooksByPrefix(key).execute()).body();
                if (response != null && response.isSuccess()) {
                    result.putSerializable("data", (Serializable) response.getBooks());
                }

                // Extra data for book: authors
                AuthorsResponse extraResponse = (fullSearch ? ApiClient.getInstance().getApi().searchAuthors(key).execute() : ApiClient.getInstance().getApi().searchAuthorsByPrefix(key).execute()).body();
                if (extraResponse != null && extraResponse.isSuccess()) {
                    result.putSerializable("data_extra_authors", (Serializable) extraResponse.getAuthors());
                }

                // Extra data for book: readers
                extraResponse = (fullSearch ? ApiClient.getInstance().getApi().searchReaders(key).execute() : ApiClient.getInstance().getApi().searchReadersByPrefix(key).execute()).body();
                if (extraResponse != null && extraResponse.isSuccess()) {
                    // Readers come back as an AuthorsResponse as well, so getAuthors reads them.
                    result.putSerializable("data_extra_readers", (Serializable) extraResponse.getAuthors());
                }

            } else {
                result.putSerializable("data", new ArrayList<>());
                result.putSerializable("data_extra_authors", new ArrayList<>());
                result.putSerializable("data_extra_readers", new ArrayList<>());
            }
        } catch (IOException error) {
            // An IOException in any request skips the requests after it: keys already put stay in
            // the result, later ones are absent, and no error key is added.
            Logger.logVerbose(this, error.toString());
        }
        return result;
    }
}
