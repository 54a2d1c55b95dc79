/*
 * Mirrors the server playlist "listened", together with completed sales, as a singleton list, and
 * merges server play progress into ProgressStore. sync starts a chain: fetchCloudList replaces
 * items with completed sales, and fetchRemoteList appends the playlist, removes duplicates, sorts
 * newest first, reapplies the filter, then fetches all progress and keeps the larger value per
 * product before the callback runs. add and remove need network; remove takes the book out locally
 * at once and restores it on failure, and both refetch the playlist after the server confirms.
 * load moves the old "cloud.json" list into items and onto the server, and getItems hides
 * downloaded books.
 */
package com.zenvivex.patephone.sync;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.PlaylistResponse;
import com.zenvivex.patephone.model.ProductProgress;
import com.zenvivex.patephone.model.ProgressListResponse;
import com.zenvivex.patephone.model.SalesResponse;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.storage.ProgressStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListenedManager extends ItemListManager {
    private static volatile ListenedManager instance;

    public static ListenedManager getInstance() {
        ListenedManager result = instance;
        if (result == null) {
            synchronized (ListenedManager.class) {
                result = instance;
                if (result == null) {
                    result = instance = new ListenedManager();
                }
            }
        }
        return result;
    }

    public void clear(Context context) {
        // Only empties the in-memory list; the filtered view is not rebuilt and no file is
        // touched.
        items.clear();
    }

    public void load(Context context) {
        List<Book> cloudItems = LocalStorage.getInstance().getCloud(context);
        // getCloud never returns null, so addAll is safe. The books are appended to whatever items
        // already hold.
        items.addAll(cloudItems);
        // With no token the file is kept, so a later load can still upload its contents.
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }
        // push the legacy locally stored list to the server, then drop the file
        if (cloudItems.size() > 0) {
            // Reversing in place changes only the order in which requests are queued; items
            // already hold their own copy of the elements in file order.
            Collections.reverse(cloudItems);
            for (Book book : cloudItems) {
                ApiClient.getInstance().getApi().addToPlaylist(book.getId(), "listened", "")
                        .enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                            }
                        });
            }
        }
        // The file is deleted as soon as the requests are queued, without waiting for their
        // replies.
        LocalStorage.getInstance().deleteFile("cloud.json", context);
    }

    private void fetchCloudList(OnCompleteListener callback, Context context) {
        // Completed sales form the base of the list; the playlist is added on top in
        // fetchRemoteList.
        ApiClient.getInstance().getApi().getCompletedSales().enqueue(new Callback<SalesResponse>() {
            @Override
            public void onResponse(Call<SalesResponse> call, Response<SalesResponse> response) {
                if (response.isSuccessful()) {
                    SalesResponse objects = response.body();
                    if (objects != null && objects.isSuccess()) {
                        List<Book> cloudItems = objects.getSales();
                        // Only a non-null sales list replaces items. Otherwise the old contents
                        // stay, and the playlist is appended to them and then deduplicated.
                        if (cloudItems != null) {
                            items.clear();
                            items.addAll(cloudItems);
                        }
                    }
                }
                // Both the reply path and the failure path go on to the playlist fetch, so the
                // callback still runs when sales cannot be loaded.
                fetchRemoteList(callback, context);
            }

            @Override
            public void onFailure(Call<SalesResponse> call, Throwable t) {
                fetchRemoteList(callback, context);
            }
        });
    }

    @Override
    public List<Book> getItems(Context context) {
        // hide books that are already downloaded
        List<Book> newItems = new ArrayList<>(super.getItems(context));
        List<Book> toRemove = new ArrayList<>();
        for (Book book : newItems) {
            if (book.isDownloaded(context)) {
                toRemove.add(book);
            }
        }
        newItems.removeAll(toRemove);
        return newItems;
    }

    @Override
    public void remove(Book book, Context context, OnCompleteListener callback) {
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }

        // As in the other managers, -1 means the book was absent, so a failure restores nothing
        // and runs no callback.
        final int clickedPos = items.indexOf(book);
        items.remove(book);

        String token = UserSessionManager.getInstance().getToken();
        // With no token the book is removed only in memory and no callback runs.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        ApiClient.getInstance().getApi().removeFromPlaylist(book.getId(), "listened")
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        boolean success = false;
                        if (response.isSuccessful()) {
                            BaseResponse repsonse = response.body();
                            if ((repsonse != null) && repsonse.isSuccess()) {
                                success = true;
                                // Refetches only the playlist, not completed sales. items are not
                                // cleared, so existing entries stay, the new playlist is appended
                                // and duplicates are then removed.
                                fetchRemoteList(callback, context);
                            }
                        }
                        if (success) {
                            // Local files are deleted only after the server confirms the removal.
                            book.deleteLocalFiles(context);
                        } else {
                            // On a non-2xx reply or a reported failure, the book goes back to its
                            // old index and the callback runs.
                            if (clickedPos != -1) {
                                items.add(clickedPos, book);
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (clickedPos != -1) {
                            items.add(clickedPos, book);
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }
                });
    }

    public void add(Book book, final Context context, final OnCompleteListener callback) {
        // Without network the request is dropped and no callback runs.
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            // After anonymous registration succeeds, add retries with the new token; if
            // registration fails, nothing more happens.
            UserSessionManager.getInstance().registerAnonymously(result -> {
                if (result) {
                    add(book, context, callback);
                }
            });
            return;
        }

        ApiClient.getInstance().getApi().addToPlaylist(book.getId(), "listened", "").enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse repsonse = response.body();
                    if ((repsonse != null) && repsonse.isSuccess()) {
                        // On success the playlist is refetched and merged, and the callback runs
                        // after the progress merge.
                        fetchRemoteList(callback, context);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void sync(Context context, OnCompleteListener callback) {
        // With no token nothing is requested and the callback is not run.
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }
        fetchCloudList(callback, context);
    }

    private void fetchRemoteList(OnCompleteListener callback, Context context) {
        ApiClient.getInstance().getApi().getPlaylistProducts("listened").enqueue(new Callback<PlaylistResponse>() {
            @Override
            public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                if (response.isSuccessful()) {
                    PlaylistResponse objects = response.body();
                    if (objects != null && objects.isSuccess()) {
                        List<Book> newItems = objects.getBooks();
                        if (newItems != null) {
                            // The playlist is appended rather than swapped in, because items may
                            // already hold completed sales from fetchCloudList.
                            items.addAll(newItems);
                        }
                    }
                }
                // Deduplicating after the append matters because a book can be both a completed
                // sale and a playlist entry; the sort then orders the list newest first by
                // timestamp.
                Utils.removeDuplicates(items);
                Utils.sortByTimestampDesc(items);
                setFilter(filter, context);
                // The progress request is sent after any playlist reply, even an unsuccessful one,
                // because it sits outside the success check.
                ApiClient.getInstance().getApi().getAllProgress().enqueue(new Callback<ProgressListResponse>() {
                    @Override
                    public void onResponse(Call<ProgressListResponse> call, Response<ProgressListResponse> response) {
                        if (response.isSuccessful()) {
                            ProgressListResponse objects = response.body();
                            if (objects != null && objects.isSuccess()) {
                                // keep the larger of the local and the server progress
                                ProgressStore store = ProgressStore.getInstance();
                                List<ProductProgress> products = objects.getProgresses();
                                for (ProductProgress product : products) {
                                    int id = product.getProductId();
                                    int localValue = store.getPlayProgress(id);
                                    // The cast truncates toward zero: a server value of 42.9
                                    // becomes 42. With a local value of 40, 42 is stored; with 45,
                                    // the local 45 stays. So this merge never lowers stored
                                    // progress.
                                    int serverValue = (int) product.getProgress();
                                    if (serverValue > localValue) {
                                        store.setPlayProgress(id, serverValue);
                                    }
                                }
                            }
                        }
                        // Runs after the progress reply whether or not it succeeded, so it marks
                        // the end of the whole sync chain.
                        if(callback != null) {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<ProgressListResponse> call, Throwable t) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                // A playlist transport failure skips the deduplicate, sort, filter and progress
                // steps but still tells the caller the chain has ended.
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }
}
