/*
 * Runs one background download per book, keyed by book id, and tracks each task and its Book in
 * two parallel sparse arrays. A start intent with action "dlmgr.download" either starts a download
 * or cancels the one already running for that book. The receiver handles local broadcasts with
 * actions "dlmgr.finished", "dlmgr.dlprgrsch" and "dlmgr.cancel", turning them into ProgressStore
 * updates and per-book broadcasts. While any task is tracked the service stays in the foreground
 * and holds a Wi-Fi lock. When the last task finishes or is cancelled, it releases the lock,
 * leaves the foreground and stops itself.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.sync.DownloadedBooksManager;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.Serializable;

public class DownloadManager extends Service {

    private WifiManager.WifiLock wifiLock;
    /**
     * Its size decides when the service shuts down: an empty array after a finish or cancel
     * triggers release and stopSelf.
     */
    private SparseArray<DownloadTask> tasks;
    /**
     * Kept alongside tasks so the finished handler can still pass the Book to
     * DownloadedBooksManager after the task ends.
     */
    private SparseArray<Book> books;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("dlmgr.finished".equals(action)) {
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                // 0 is also the default when the extra is missing, so a broadcast without a book
                // id is ignored.
                if (bookId <= 0) return;

                boolean success = intent.getBooleanExtra("dlmgr.dlst", false);
                int progress = intent.getIntExtra("dlmgr.progress", 0);
                // The book is read before the removals below, which drop it from the array.
                Book book = books.get(bookId);
                //  stop tracking this task
                tasks.remove(bookId);
                books.remove(bookId);

                if (success) {
                    ProgressStore.getInstance().setState(bookId, 2);
                    DownloadedBooksManager.getInstance().add(book, DownloadManager.this, null);
                } else {
                    // A failure keeps partial progress: progress 40 gives state 3, while progress
                    // 0 gives state 0.
                    ProgressStore.getInstance().setState(bookId, (progress > 0)
                            ? 3
                            : 0);
                }

                //  notify subscribed activity/fragment/etc
                Intent result = new Intent(getStateAction(bookId));
                // The action carries the book id, so book 17 gives "dlmgr.finished17" and only
                // listeners for that book receive it.
                result.putExtra("dlmgr.dlst", success);
                result.putExtra("dlmgr.progress", progress);
                LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(result);

                //  request a reload from listeners
                Intent reload = new Intent("dlmgr.reload");
                LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(reload);

                // Same shutdown sequence as cancelDownload, run when this was the last tracked
                // download.
                if (tasks.size() == 0) {
                    DownloadManager.this.releaseWifiLock();
                    DownloadManager.this.stopForeground(true);
                    DownloadManager.this.stopSelf();
                }

            } else if ("dlmgr.dlprgrsch".equals(action)) {
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                if (bookId <= 0) return;

                int prog = intent.getIntExtra("dlmgr.progress", 0);
                // Progress is stored before the broadcast, so a listener reading ProgressStore on
                // receipt sees the new value.
                ProgressStore.getInstance().setDownProgress(bookId, prog);

                //  notify subscribed activity/fragment/etc
                Intent progress = new Intent(getProgressAction(bookId));
                progress.putExtra("dlmgr.progress", prog);
                LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(progress);

            } else if ("dlmgr.cancel".equals(action)) {
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                if (bookId <= 0) return;

                // Only tracked tasks can be cancelled; a cancel for an unknown id does nothing.
                DownloadTask task = tasks.get(bookId);
                if (task != null) {
                    cancelDownload(task, bookId);
                }
            }
        }
    };

    /**
     * Listeners must register with exactly this string, which is the base action with the id
     * appended and no separator.
     */
    public static String getStateAction(int bookId) {
        return "dlmgr.finished" + String.valueOf(bookId);
    }

    public static String getProgressAction(int bookId) {
        return "dlmgr.dlprgrsch" + String.valueOf(bookId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The lock is created once per service instance and is acquired only while at least one
        // download is tracked.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "pf_download_lock");
        // With reference counting, each acquire needs a matching release, and the isHeld checks
        // keep the count at one or zero.
        wifiLock.setReferenceCounted(true);

        tasks = new SparseArray<>();
        books = new SparseArray<>();

        //--- subscribe to downloading tasks notifications
        IntentFilter filter = new IntentFilter();
        filter.addAction("dlmgr.finished");
        filter.addAction("dlmgr.dlprgrsch");
        filter.addAction("dlmgr.cancel");
        // The receiver is registered before any download starts, so the first task's broadcasts
        // are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);

        //--- init notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                CharSequence name = getString(R.string.app_name);
                String desc = getString(R.string.downloads_notifications_channel_description);
                NotificationChannel channel = new NotificationChannel(
                        "downloads_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(desc);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseWifiLock();
        stopForeground(true);

        //--- destroy notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel("downloads_channel");
            }
        }

        //--- unsubscribe from downloading tasks notifications
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients can only start this service; they cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns START_NOT_STICKY without touching any state.
        if (intent == null) return START_NOT_STICKY;

        Serializable data = intent.getSerializableExtra("dlmgr.book");
        // A missing book returns START_STICKY and does nothing else.
        if (data == null) return START_STICKY;

        Book book = (Book) data;
        int bookId = book.getId();
        String action = intent.getAction();

        //  a download request for a book already in progress cancels it
        if ("dlmgr.download".equals(action)) {
            // A task that is already cancelled is left alone. START_NOT_STICKY is returned only
            // when this cancellation emptied tasks and stopped the service.
            DownloadTask task = tasks.get(bookId);
            if (task == null) {
                startDownload(book);
            } else if (!task.isCancelled()) {
                if (cancelDownload(task, bookId))
                    return START_NOT_STICKY;
            }
        }

        // Any other action is ignored once the book has been read.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "downloads_channel");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.downloading));
        notificationBuilder.setContentIntent(pendingIntent);
        // The count is the number of tasks when this is called. That includes the new task,
        // because startDownload tracks it first, but the count is not refreshed when downloads
        // finish.
        notificationBuilder.setNumber(tasks.size());
        notificationBuilder.setSound((Uri) null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        }

        // Each new download calls this with the same id 3, which replaces the existing
        // notification instead of adding another.
        startForeground(3, notificationBuilder.build());
    }

    private void acquireWifiLock() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void startDownload(final Book book) {
        // The task receives the service as its context.
        DownloadTask task = new DownloadTask(this);
        int bookId = book.getId();
        //  track the download
        tasks.put(bookId, task);
        books.put(bookId, book);

        //  show notification
        showForegroundNotification();
        // The lock is acquired after the task is tracked, so a shutdown that runs when tasks
        // empties always releases it.
        acquireWifiLock();

        //  change book state
        ProgressStore.getInstance().setState(bookId, 1);

        //  run download task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
    }

    /**
     * Returns true only when this cancellation left no tasks and the service stopped itself.
     */
    private boolean cancelDownload(DownloadTask task, int bookId) {

        //  cancel the task
        task.cancel(true);
        // The task is untracked at once, so a later download request for this id starts a new task
        // instead of cancelling again.
        tasks.remove(bookId);
        books.remove(bookId);

        //  change book download state
        ProgressStore.getInstance().setState(bookId, 3);

        //  stop the service if no other tasks are running
        if (tasks.size() == 0) {
            // The lock is released and the service leaves the foreground before stopSelf, matching
            // the finished path.
            releaseWifiLock();
            stopForeground(true);
            stopSelf();
            return true;
        }

        return false;
    }

}
