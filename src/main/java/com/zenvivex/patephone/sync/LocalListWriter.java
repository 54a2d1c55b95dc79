/*
 * Runnable that turns a list of books into JSON with Gson and writes it to the named app-private
 * file, replacing any earlier contents. It runs at background thread priority, and write errors
 * are ignored, so a failed save leaves no signal for the caller.
 */
package com.zenvivex.patephone.sync;

import android.content.Context;
import android.os.Process;

import com.zenvivex.patephone.model.Book;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

public class LocalListWriter implements Runnable {
    private final List<Book> items;
    private final String fileName;
    private final Context context;

    LocalListWriter(List<Book> items_, String fileName_, Context context_) {
        items = items_;
        fileName = fileName_;
        context = context_;
    }

    @Override
    public void run() {
        // This lowers the priority of the executor thread itself, which stays lowered for later
        // tasks on that thread.
        Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
        Gson gson = new Gson();
        String content = gson.toJson(items);
        if (content != null) {
            try (FileOutputStream fos = context.openFileOutput(fileName, MODE_PRIVATE)) {
                // getBytes with no charset uses the platform default, which is UTF-8 on Android.
                fos.write(content.getBytes());
            } catch (IOException ignored) {
            }
        }
    }
}
