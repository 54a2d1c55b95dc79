/*
 * Process-wide singleton that reads and writes app-private JSON files with Gson. readList backs
 * getLocal ("local.json") and the deprecated getCloud and getViewed, and always gives back a
 * non-null list, empty when the file is missing or cannot be parsed. getCurrent reads a single
 * book from "current.json" on the caller's thread, while saveCurrent writes it on a background
 * single thread in call order. deleteFile removes a named file.
 */
package com.zenvivex.patephone.sync;

import android.content.Context;
import android.os.Process;

import com.zenvivex.patephone.model.Book;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

public class LocalStorage {
    private static volatile LocalStorage instance;
    /**
     * One thread runs saves of current.json in call order, so the most recent saveCurrent is the
     * last one written.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LocalStorage() {
    }

    public static LocalStorage getInstance() {
        LocalStorage result = instance;
        if (result == null) {
            synchronized (LocalStorage.class) {
                result = instance;
                if (result == null) {
                    instance = result = new LocalStorage();
                }
            }
        }
        return result;
    }

    List<Book> getLocal(Context context) {
        return readList("local.json", context);
    }

    @Deprecated
    public List<Book> getCloud(Context context) {
        return readList("cloud.json", context);
    }

    @Deprecated
    public List<Book> getViewed(Context context) {
        return readList("viewed.json", context);
    }

    private List<Book> readList(String fileName, Context context) {
        InputStreamReader responseReader = null;
        List<Book> items;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            responseReader = new InputStreamReader(fis);
            final BufferedReader bufferedReader = new BufferedReader(responseReader);
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Book>, which
            // erasure would otherwise hide from Gson.
            Type listType = new TypeToken<ArrayList<Book>>() {}.getType();
            Gson gson = new Gson();
            items = gson.fromJson(bufferedReader, listType);
        } catch (Throwable t) {
            items = null;
        } finally {
            // Closing the reader also closes the file stream inside it. The reader is null only
            // when openFileInput failed.
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Gson returns null for an empty file, so that case also yields an empty list.
        return (items != null) ? items : new ArrayList<Book>();
    }

    void deleteFile(String fileName, Context context) {
        // Context.deleteFile returns false when the file is absent, and that result is dropped
        // here.
        context.deleteFile(fileName);
    }

    public Book getCurrent(Context context) {
        InputStreamReader responseReader = null;
        // Unlike readList, a missing or unparsable file gives null here, not an empty object.
        Book result = null;
        try {
            FileInputStream fis = context.openFileInput("current.json");
            responseReader = new InputStreamReader(fis);
            final BufferedReader bufferedReader = new BufferedReader(responseReader);

            Type type = new TypeToken<Book>() {}.getType();
            result = new Gson().fromJson(bufferedReader, type);
        } catch (Throwable t) {
            result = null;
        } finally {
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public void saveCurrent(Book book, Context context) {
        // The writer keeps a reference to the book and serializes it only when the task runs, so
        // changes made to the book before then are included.
        CurrentBookWriter writer = new CurrentBookWriter(book, context);
        try {
            executor.execute(writer);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private final class CurrentBookWriter implements Runnable {
        private final Book book;
        private final Context context;

        CurrentBookWriter(Book book_, Context context_) {
            book = book_;
            context = context_;
        }

        @Override
        public void run() {
            Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
            Gson gson = new Gson();
            String content = gson.toJson(book);
            if (content != null) {
                try (FileOutputStream fos = context.openFileOutput("current.json", MODE_PRIVATE)) {
                    fos.write(content.getBytes());
                } catch (IOException ignored) {
                }
            }
        }
    }
}
