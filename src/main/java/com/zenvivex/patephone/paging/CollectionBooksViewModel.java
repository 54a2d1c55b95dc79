/*
 * loadNextPage asks the API for page + 1 of one collection. Its callback stores the page number
 * and total reported by the server, appends the books to the list held in LiveData, and marks the
 * end once the list holds at least the total. The loading flag blocks a second request while one
 * is in flight. reset clears paging state, posts a null list and bumps a counter, so replies to
 * older requests are ignored. Factory supplies the collection id.
 */
package com.zenvivex.patephone.paging;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BooksResponse;
import com.zenvivex.patephone.model.Pagination;
import com.zenvivex.patephone.infrastructure.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pages through one collection's books, keeping every loaded page in a single list that grows with
 * each page.
 */
public class CollectionBooksViewModel extends ViewModel {
    /**
     * Last page number the server reported; it starts at -1, so the first request asks for page 0.
     */
    private int page;
    /**
     * The server's total count; it stays 0 until a reply carries pagination.
     */
    private int total;
    private final int collectionId;
    private boolean endReached;
    private boolean loading;
    // Counts resets; a reply to a request sent before the last reset is dropped.
    private int resets;

    /**
     * Created lazily, either by getItems or by the first reply.
     */
    private MutableLiveData<List<Book>> items;

    public LiveData<List<Book>> getItems() {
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
        final int sentAt = resets;

        ApiClient.getInstance().getApi().getCollectionBooks(collectionId, page + 1).enqueue(new Callback<BooksResponse>() {
            @Override
            public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
                // A stale reply returns without touching loading, because reset already cleared it
                // for the newer request.
                if (sentAt != resets) {
                    return;
                }

                if (response.isSuccessful()) {
                    BooksResponse resp = response.body();

                    if (resp != null) {
                        Pagination pagination = resp.getPaging();

                        if (pagination != null) {
                            // The page is taken from the server rather than incremented locally.
                            page = pagination.getPage();
                            total = pagination.getCountAll();
                        }

                        List<Book> currentItems = null;

                        if (items != null) {
                            // Books are appended to the same list object that is already
                            // published, and setValue then notifies observers.
                            currentItems = items.getValue();
                        }

                        if (currentItems == null) {
                            currentItems = new ArrayList<>();
                        }

                        if (resp.getBooks() != null) {
                            currentItems.addAll(resp.getBooks());
                        }

                        // With a total of 45, replies growing the list to 20, 40 and 45 end paging
                        // on the third. If no reply carried pagination, total is 0 and the first
                        // reply ends paging.
                        if (currentItems.size() >= total) {
                            endReached = true;
                        }

                        if (items == null) {
                            items = new MutableLiveData<>();
                        }
                        items.setValue(currentItems);
                    }
                }

                // Cleared even after an error status or an empty body, so the next call retries
                // the same page.
                loading = false;
            }

            @Override
            public void onFailure(Call<BooksResponse> call, Throwable t) {
                if (sentAt == resets) {
                    // Only the current request clears the flag; a failure from before a reset is
                    // ignored.
                    loading = false;
                }
            }
        });
    }

    /**
     * Calling this makes the next loadNextPage start again from page 0.
     */
    public void reset() {
        resets++;
        loading = false;
        page = -1;
        endReached = false;

        if (items != null) {
            // Posted, so observers receive the null later on the main thread; the next reply then
            // starts a fresh list.
            items.postValue(null);
        }
    }

    /**
     * Private, so instances come only from Factory.
     */
    private CollectionBooksViewModel(int collectionId) {
        this.collectionId = collectionId;

        // Page -1 makes the first request ask for page 0.
        page = -1;
        endReached = false;
        loading = false;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private int collectionId;

        public Factory(int collectionId) {
            this.collectionId = collectionId;
        }

        @Override
        public @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Every instance gets the collection id given to this factory.
            return (T)new CollectionBooksViewModel(this.collectionId);
        }
    }
}
