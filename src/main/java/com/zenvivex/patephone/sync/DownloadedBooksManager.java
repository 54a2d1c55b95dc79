/*
 * Keeps the downloaded-books list as a process-wide singleton and saves it to the app-private file
 * "local.json" after each change. add, remove and clearAll edit the shared items list on the
 * caller's thread, then queue a copy of it for a background writer. remove and clearAll also
 * broadcast a local "dlmgr.cancel" intent carrying each book id, and they delete that book's local
 * files. sync reloads the list from the file and reapplies the current filter, while getItems
 * keeps only books whose download state is 2.
 */
package com.zenvivex.patephone.sync;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DownloadedBooksManager extends ItemListManager {
    /**
     * Volatile, so a thread that reads a non-null instance outside the lock sees a fully built
     * object.
     */
    private static volatile DownloadedBooksManager instance;
    /**
     * A single-thread executor runs writes one at a time in the order they were queued, so the
     * newest snapshot is the last one written to the file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DownloadedBooksManager() {
    }

    public static DownloadedBooksManager getInstance() {
        DownloadedBooksManager result = instance;
        if (result == null) {
            synchronized (DownloadedBooksManager.class) {
                // Reading the field again under the lock stops two threads that both saw null from
                // each creating an instance.
                result = instance;
                if (result == null) {
                    result = instance = new DownloadedBooksManager();
                }
            }
        }
        return result;
    }

    /**
     * Saving uses this class's own single thread; the writer serializes a copy of items taken when
     * queued.
     */
    private void saveLocal(Context context) {
        // The items are copied here, on the caller's thread, so later edits to the list cannot
        // change a write that is already queued.
        LocalListWriter writer = new LocalListWriter(new ArrayList<>(items), "local.json", context);
        try {
            executor.execute(writer);
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public void remove(Book book, Context context, OnCompleteListener callback) {
        int id = book.getId();
        items.remove(book);
        Intent intent = new Intent("dlmgr.cancel");
        intent.putExtra("dlmgr.bookid", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        book.deleteLocalFiles(context);

        saveLocal(context);
    }

    public void add(Book book, Context context, OnCompleteListener callback) {
        // Removing before adding means a book that is already present is not duplicated; the match
        // goes by Book.equals, and the sort then decides its position.
        items.remove(book);
        items.add(book);

        Utils.sortByTimestampDesc(items);

        saveLocal(context);
    }

    public void clearAll(Context context) {
        for (Book book : items) {
            int id = book.getId();
            Intent intent = new Intent("dlmgr.cancel");
            intent.putExtra("dlmgr.bookid", id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            book.deleteLocalFiles(context);
        }
        items.clear();
        saveLocal(context);
    }

    @Override
    public void sync(Context context, OnCompleteListener callback) {
        List<Book> localItems = LocalStorage.getInstance().getLocal(context);
        // getLocal returns an empty list rather than null for a missing or unreadable file, so in
        // that case the list is cleared.
        if (localItems != null) {
            items.clear();
            items.addAll(localItems);
            Utils.sortByTimestampDesc(items);
            // Reapplying the stored query rebuilds the filtered view from the reloaded items,
            // because the old view is a separate list.
            setFilter(filter, context);
        }
        // The callback runs here on the caller's thread, because this sync does no network work.
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public List<Book> getItems(Context context) {
        List<Book> items = super.getItems(context);
        List<Book> toRemove = new ArrayList<>();
        for (Book book : items) {
            if (book.getDownloadState(context) != 2) {
                toRemove.add(book);
            }
        }
        items.removeAll(toRemove);
        return items;
    }
}
