/*
 * Loads collections in pages of 20, from the genre endpoint for a positive genre id and from the
 * all-collections endpoint otherwise. Both requests share one callback, which records the server's
 * page and total, appends the collections to the LiveData list and sets endReached once the list
 * size reaches the total. The loading flag allows only one request at a time. reset bumps a
 * counter so that replies to requests sent earlier are dropped, restarts paging at page 0 and
 * posts a null list. Factory passes in the genre id.
 */
package com.zenvivex.patephone.paging;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.CollectionsResponse;
import com.zenvivex.patephone.model.Pagination;
import com.zenvivex.patephone.infrastructure.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pages through book collections, either for one genre or for all of them, and appends each page
 * to one list.
 */
public class GenreCollectionsViewModel extends ViewModel {
    /**
     * Last page the server reported; -1 before any reply, so the next request is for page 0.
     */
    private int page;
    /**
     * Server-reported total; it remains 0 while no reply has included pagination.
     */
    private int total;
    /**
     * Chooses the endpoint on every request; a value of 0 or less lists all collections.
     */
    private int genreId;
    private boolean endReached;
    private boolean loading;
    // Counts resets; a reply to a request sent before the last reset is dropped.
    private int resets;

    /**
     * Made on first use, by getItems or by the first successful reply.
     */
    private MutableLiveData<List<BookCollection>> items;

    public LiveData<List<BookCollection>> getItems() {
        if (items == null) {
            items = new MutableLiveData<>();
        }

        return items;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void loadNextPage() {
        if (endReached) {
            return;
        }

        if (loading) {
            return;
        }

        loading = true;
        // Captures the reset count for this request, so the callback can tell whether a reset came
        // after it.
        final int sentAt = resets;

        // One callback serves both endpoints, so paging state updates the same way whichever is
        // used.
        Callback<CollectionsResponse> callback = new Callback<CollectionsResponse>() {
            @Override
            public void onResponse(Call<CollectionsResponse> call,
                                   Response<CollectionsResponse> response) {
                // A reply from before a reset is dropped; reset has already cleared loading.
                if (sentAt != resets) {
                    return;
                }

                if (response.isSuccessful()) {
                    CollectionsResponse resp = response.body();

                    if (resp != null) {
                        Pagination pagination = resp.getPaging();

                        if (pagination != null) {
                            // page follows the server's number, so page + 1 on the next call asks
                            // for the following page.
                            page = pagination.getPage();
                            total = pagination.getCountAll();
                        }

                        List<BookCollection> currentItems = null;

                        if (items != null) {
                            // New collections extend the list already published instead of
                            // replacing it.
                            currentItems = items.getValue();
                        }

                        if (currentItems == null) {
                            currentItems = new ArrayList<>();
                        }

                        if (resp.getCollections() != null) {
                            currentItems.addAll(resp.getCollections());
                        }

                        // Paging ends when the list holds the total: 20 plus 20 plus 5 with a
                        // total of 45 ends on the third reply. A reply without pagination leaves
                        // total at 0 and ends paging at once.
                        if (currentItems.size() >= total) {
                            endReached = true;
                        }

                        if (items == null) {
                            items = new MutableLiveData<>();
                        }
                        items.setValue(currentItems);
                    }
                }

                // Reached after an error status or an empty body too, so a later call can retry
                // the same page.
                loading = false;
            }

            @Override
            public void onFailure(Call<CollectionsResponse> call, Throwable t) {
                // A failure from before the last reset leaves loading alone.
                if (sentAt == resets) {
                    loading = false;
                }
            }
        };

        // A positive genreId uses the genre endpoint; zero or negative lists all collections.
        // Both ask for 20 per page.
        if (genreId > 0) {
            ApiClient.getInstance().getApi().getGenreCollections(genreId, page + 1, 20)
                    .enqueue(callback);
        }
        else {
            ApiClient.getInstance().getApi().getCollections(page + 1, 20)
                    .enqueue(callback);
        }
    }

    /**
     * Counter first, so any request still in flight is ignored when it returns.
     */
    public void reset() {
        resets++;
        loading = false;
        page = -1;
        endReached = false;

        if (items != null) {
            // postValue delivers the null on the main thread later; the next reply then builds a
            // new list.
            items.postValue(null);
        }
    }

    /**
     * Only Factory creates instances.
     */
    private GenreCollectionsViewModel(int genreId) {
        this.genreId = genreId;

        // Starting at -1 means the first request is for page 0.
        page = -1;
        endReached = false;
        loading = false;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private int genreId;

        public Factory(int genreId) {
            this.genreId = genreId;
        }

        @Override
        public @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Each instance receives the genre id stored by this factory.
            return (T)new GenreCollectionsViewModel(this.genreId);
        }
    }
}
