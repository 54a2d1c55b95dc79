/*
 * Mirrors the server playlist "favorites" as a process-wide singleton list. add and remove return
 * at once with no network. add registers an anonymous session first if there is no token, then
 * retries, and after the server confirms it reloads the whole list through sync. remove takes the
 * book out locally at once and puts it back at its old index if the request fails or the server
 * reports failure. sync replaces the items with the server playlist and reapplies the current
 * filter; the early returns do not call the callback.
 */
package com.zenvivex.patephone.sync;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.PlaylistResponse;
import com.zenvivex.patephone.model.UserSessionManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesManager extends ItemListManager {
    /**
     * Volatile, together with the re-check under the lock in getInstance, lets only one instance
     * be published across threads.
     */
    private static volatile FavoritesManager instance;

    public static FavoritesManager getInstance() {
        FavoritesManager result = instance;
        if (result == null) {
            synchronized (FavoritesManager.class) {
                result = instance;
                if (result == null) {
                    result = instance = new FavoritesManager();
                }
            }
        }
        return result;
    }

    public boolean contains(Book clickedBookRef) {
        // Checks the full items list by Book.equals, not the filtered view.
        return items.contains(clickedBookRef);
    }

    public void add(Book book, Context context, OnCompleteListener callback) {
        // Without network the request is dropped and the callback is not run.
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            // If anonymous registration succeeds, add calls itself again, this time with a token.
            // If it fails, the request is dropped without calling back.
            UserSessionManager.getInstance().registerAnonymously(result -> {
                if (result) {
                    add(book, context, callback);
                }
            });
            return;
        }
        ApiClient.getInstance().getApi().addToPlaylist(book.getId(), "favorites", "").enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse repsonse = response.body();
                    if ((repsonse != null) && repsonse.isSuccess()) {
                        // On success the list is reloaded from the server instead of having the
                        // book inserted locally, so order matches the server and the callback
                        // fires once that reload ends.
                        sync(context, callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void remove(Book book, Context context, OnCompleteListener callback) {
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }
        // The index is taken before removal so that a failed request can restore the book where it
        // was. For example, with the book at index 3, a failure runs items.add(3, book). An index
        // of -1 means the book was absent, so nothing is restored and no callback runs.
        final int clickedPos = items.indexOf(book);
        items.remove(book);

        String token = UserSessionManager.getInstance().getToken();
        // With no token the book is removed only in memory, the server is not told and no callback
        // runs.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        ApiClient.getInstance().getApi().removeFromPlaylist(book.getId(), "favorites")
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        boolean success = false;
                        if (response.isSuccessful()) {
                            BaseResponse repsonse = response.body();
                            if ((repsonse != null) && repsonse.isSuccess()) {
                                success = true;
                                // sync calls the callback itself after the reload, so the success
                                // path does not call it here.
                                sync(context, callback);
                            }
                        }
                        // A non-2xx reply, a missing body or a body with isSuccess false all count
                        // as failure and restore the book.
                        if (!success) {
                            // restore the item at its old position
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

    @Override
    public void sync(Context context, OnCompleteListener callback) {
        // With no token nothing is requested and the callback is not run.
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }
        ApiClient.getInstance().getApi().getPlaylistProducts("favorites")
                .enqueue(new Callback<PlaylistResponse>() {
                    @Override
                    public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                        if (response.isSuccessful()) {
                            PlaylistResponse objects = response.body();
                            if (objects != null && objects.isSuccess()) {
                                List<Book> cloudItems = objects.getBooks();
                                // A null book list leaves the current items as they were, but the
                                // callback below still runs.
                                if (cloudItems != null) {
                                    items.clear();
                                    items.addAll(cloudItems);
                                    setFilter(filter, context);
                                }
                            }
                        }
                        // Runs after any server reply, successful or not, so callers are told the
                        // request ended, not that it succeeded.
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
    }
}
