/*
 * Singleton that keeps the inherited items list in step with the server playlist named "history".
 * sync fetches the server list and replaces items with it. refreshHistory and remove change the
 * server copy first and then call sync. remove also drops the book locally at once and puts it
 * back if the server refuses. syncLocalHistory merges books viewed while offline into items and
 * pushes them to the server. Server calls need a session token and return early without one. The
 * listener is called once a sync or a rollback has finished.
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

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryManager extends ItemListManager {

    private static volatile HistoryManager instance;

    public static HistoryManager getInstance() {
        HistoryManager localInstance = instance;
        if (localInstance == null) {
            synchronized (HistoryManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new HistoryManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Without a network this returns at once and never calls the listener.
     */
    public void refreshHistory(final Book book, Context context, OnCompleteListener listener) {
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            // With no token, it first registers anonymously and then reruns the whole method,
            // network check included. A failed login ends the call quietly.
            UserSessionManager.getInstance().registerAnonymously(loggedIn -> {
                if (loggedIn) {
                    refreshHistory(book, context, listener);
                }
            });
        } else {
            ApiClient.getInstance().getApi().addToPlaylist(book.getId(), "history", "").enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // sync, which calls the listener, runs only after a successful add; any other
                    // outcome leaves the listener uncalled.
                    if (response.isSuccessful()) {
                        BaseResponse baseResponse = response.body();
                        if (baseResponse != null && baseResponse.isSuccess()) {
                            sync(context, listener);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    //NOOP
                }
            });
        }
    }

    /**
     * Only the local list is cleared; the server playlist and the context argument are not used.
     */
    public void clearHistory(Context context) {
        items.clear();
    }

    public void syncLocalHistory(Context context) {
        List<Book> viewed = LocalStorage.getInstance().getViewed(context);
        // Local views are added before the token check, so users without a token still see them in
        // items.
        items.addAll(viewed);
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }
        if (viewed.size() > 0) {
            // Reversing after addAll changes only the viewed list, so items keeps getViewed's
            // order while the server calls are queued in reverse order.
            Collections.reverse(viewed);
            for (Book book : viewed) {
                ApiClient.getInstance().getApi().addToPlaylist(book.getId(), "history", "").enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        //NOOP
                    }

                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        //NOOP
                    }
                });
            }
        }
        // The file is deleted as soon as the requests are queued, before any of them completes.
        // Without a token the method returned earlier, so the file is kept for a later call.
        LocalStorage.getInstance().deleteFile("viewed.json", context);
    }

    @Override
    public void remove(final Book book, Context context, OnCompleteListener listener) {
        // With no network the book is not removed even locally, and the listener is not called.
        if (!Utils.isNetworkAvailable(false, context)) {
            return;
        }
        // The index is taken before removal so a rollback can put the book back in place. A book
        // at position 3 goes back to position 3. -1 means it was not in the list.
        final int index = items.indexOf(book);
        items.remove(book);

        // Without a token the removal stays local and no server call is made.
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }

        ApiClient.getInstance().getApi().removeFromPlaylist(book.getId(), "history").enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                boolean failed = false;
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccess()) {
                        // On success, sync reloads the list from the server and calls the
                        // listener.
                        sync(context, listener);
                    } else {
                        failed = true;
                    }
                } else {
                    failed = true;
                }
                // Restore the locally removed book when the server did not accept the removal
                if (failed && index != -1) {
                    items.add(index, book);
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A network failure takes the same rollback path as a rejected response.
                if (index != -1) {
                    items.add(index, book);
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
    }

    @Override
    public void sync(final Context context, final OnCompleteListener listener) {
        // Without a token this returns without calling the listener.
        if (TextUtils.isEmpty(UserSessionManager.getInstance().getToken())) {
            return;
        }
        ApiClient.getInstance().getApi().getPlaylistProducts("history").enqueue(new Callback<PlaylistResponse>() {
            @Override
            public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                if (response.isSuccessful()) {
                    PlaylistResponse playlistResponse = response.body();
                    if (playlistResponse != null && playlistResponse.isSuccess()) {
                        List<Book> books = playlistResponse.getBooks();
                        // Items are replaced only when the response carries a book list. The
                        // current filter is then applied again so the filtered view matches the
                        // new items.
                        if (books != null) {
                            items.clear();
                            items.addAll(books);
                            setFilter(filter, context);
                        }
                    }
                }
                // The listener is called after every response, successful or not, and also in
                // onFailure.
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }
}
