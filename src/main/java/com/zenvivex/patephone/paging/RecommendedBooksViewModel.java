/*
 * Pages through the recommendations for one book. loadNextPage sends a request for page + 1 unless
 * the end is reached or a request is pending; the reply sets page and total from the server's
 * pagination, appends the books to the LiveData list and sets endReached when the list size is at
 * least the total. reset drops replies to earlier requests by bumping a counter, clears the flags
 * and posts a null list.
 */
package com.zenvivex.patephone.paging;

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
 * Loads a book's recommended books page by page into one growing list.
 */
public class RecommendedBooksViewModel extends ViewModel {
    /**
     * Last page the server returned; -1 means nothing is loaded, so the first call requests page
     * 0.
     */
    private int page;
    /**
     * Total count from the server; 0 until a reply includes pagination.
     */
    private int total;
    private final int bookId;
    private boolean endReached;
    private boolean loading;
    // Counts resets; a reply to a request sent before the last reset is dropped.
    private int resets;

    /**
     * Lazily created by getItems or by the first reply.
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
        // Remembers the reset count when sent, so the callback can detect a later reset.
        final int sentAt = resets;

        ApiClient.getInstance().getApi().getBookRecommendations(bookId, page + 1).enqueue(new Callback<BooksResponse>() {
            @Override
            public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
                // Replies to a request sent before a reset are ignored; loading was already
                // cleared there.
                if (sentAt != resets) {
                    return;
                }

                if (response.isSuccessful()) {
                    BooksResponse resp = response.body();

                    if (resp != null) {
                        Pagination pagination = resp.getPaging();

                        if (pagination != null) {
                            // The server's page number is stored as is, so the next request
                            // follows from it.
                            page = pagination.getPage();
                            total = pagination.getCountAll();
                        }

                        List<Book> currentItems = null;

                        if (items != null) {
                            // The new page is added to the list already published.
                            currentItems = items.getValue();
                        }

                        if (currentItems == null) {
                            currentItems = new ArrayList<>();
                        }

                        if (resp.getBooks() != null) {
                            currentItems.addAll(resp.getBooks());
                        }

                        // Ends paging once the list reaches the total, for example 40 books of a
                        // total of 38. With no pagination in any reply, total stays 0 and the
                        // first reply ends paging.
                        if (currentItems.size() >= total) {
                            endReached = true;
                        }

                        if (items == null) {
                            items = new MutableLiveData<>();
                        }
                        items.setValue(currentItems);
                    }
                }

                // Reset also after an unsuccessful status or an empty body, so the same page can
                // be requested again.
                loading = false;
            }

            @Override
            public void onFailure(Call<BooksResponse> call, Throwable t) {
                // A failure of a request from before the last reset leaves loading untouched.
                if (sentAt == resets) {
                    loading = false;
                }
            }
        });
    }

    public void reset() {
        resets++;
        loading = false;
        page = -1;
        endReached = false;

        if (items != null) {
            // The null is posted and applied later on the main thread; the following reply then
            // starts a new list.
            items.postValue(null);
        }
    }

    /**
     * Only Factory calls this; page -1 makes the first request ask for page 0.
     */
    private RecommendedBooksViewModel(int bookId) {
        this.bookId = bookId;

        page = -1;
        endReached = false;
        loading = false;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private int bookId;

        public Factory(int bookId) {
            // The book id is kept for every view model this factory creates.
            this.bookId = bookId;
        }

        @org.jetbrains.annotations.NotNull
        @Override
        public <T extends ViewModel> T create(Class<T> aClass) {
            // Builds a RecommendedBooksViewModel whatever class is requested.
            return (T)new RecommendedBooksViewModel(bookId);
        }
    }
}
