/*
 * Tests DownloadManager, the download service, from a book screen opened through
 * PlaybackTest.openBookAs, whose boolean picks a paying or unpaid account. Tapping the toolbar's
 * download indicator asks for the service; the test builds it from the next started intent and
 * delivers the start commands itself, and awaitStop waits for the service to stop itself and then
 * destroys it. Results are read from ProgressStore's state for the book (2 after a finished
 * download, 3 after a cancel), from DownloadedBooksManager, and from the bytes on disk, which
 * decrypt compares with plainAudio fetched straight from the server.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.player.PlaybackTest;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.sync.DownloadedBooksManager;
import com.zenvivex.patephone.ui.purchase.BookPurchaseDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DownloadTest {
    @After
    public void stop() {
        PlaybackTest.endService();
    }

    /** Taps the book screen's download button (the toolbar's download indicator). */
    private static void tapDownload(PlaybackTest.Running r) {
        Toolbar toolbar = r.view(R.id.toolbar);
        // The indicator is the menu item's action view, so the click goes to that view rather than
        // to the item.
        toolbar.getMenu().findItem(R.id.action_download_indicator).getActionView().performClick();
    }

    private static ServiceController<DownloadManager> downloadFromBookScreen(PlaybackTest.Running r) {
        tapDownload(r);
        // The tap only asks for the service; it is built from the intent that nextService returns
        // and run with start id 1.
        return Robolectric.buildService(DownloadManager.class, PlaybackTest.nextService(DownloadManager.class))
                .create().startCommand(0, 1);
    }

    /** Waits until the service has stopped itself, and ends it as the system then would. */
    private static void awaitStop(ServiceController<DownloadManager> service) {
        // isStoppedBySelf turns true once the service calls stopSelf; destroy then runs onDestroy
        // as the system would.
        Wait.until("download service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void downloadRunsToTheEndEncryptedPlaysOfflineAndIsRemoved() throws Exception {
        int id = 1005;
        PlaybackTest.Running r = PlaybackTest.openBookAs(id, true);
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(r.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast's dlmgr.progress value is collected, or -1 when it is
                // absent.
                progress.add(intent.getIntExtra("dlmgr.progress", -1));
            }
        }, new IntentFilter(DownloadManager.getProgressAction(id)));
        ServiceController<DownloadManager> service = downloadFromBookScreen(r);
        awaitStop(service);
        assertEquals(2, ProgressStore.getInstance().getState(id));
        // More than one update, with the last larger than the first, shows that progress moved
        // during the download.
        assertTrue(progress.size() > 1 && progress.get(progress.size() - 1) > progress.get(0));

        Book book = DownloadedBooksManager.getInstance().findById(id, r.activity);
        byte[] plain = plainAudio(id);
        byte[] stored = Files.readAllBytes(book.getContentFile(r.activity).toPath());
        // The stored file is 100 bytes longer than the plain audio, so a 50,000-byte mp3 is kept
        // as 50,100 bytes, with the content after the first 100.
        assertEquals(plain.length + 100, stored.length);
        // The bytes after those first 100 differ from the plain audio, so the content is not
        // stored as sent.
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(stored, 100, stored.length)));

        // Clearing the active network makes the device offline for the playback that follows.
        shadowOf((ConnectivityManager) r.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlaybackTest.pressPlay(r);
        // Play progress reaching at least 2 with no network shows the local file was played.
        PlaybackTest.playFor(r, "offline position", () -> ProgressStore.getInstance().getPlayProgress(id) >= 2);

        DownloadedBooksManager.getInstance().remove(book, r.activity, null);
        assertFalse(book.getContentFile(r.activity).exists());
        // Removing the book deletes its file and sets its state back to 0.
        assertEquals(0, ProgressStore.getInstance().getState(id));
    }

    @Test
    public void tappingAgainCancelsAndLeavesNoFinishedState() {
        int id = 1006;
        PlaybackTest.Running r = PlaybackTest.openBookAs(id, true);
        ServiceController<DownloadManager> service = downloadFromBookScreen(r);
        tapDownload(r);
        // The second tap's intent is delivered to the same running service as start id 2, which
        // cancels the download.
        service.withIntent(PlaybackTest.nextService(DownloadManager.class)).startCommand(0, 2);
        awaitStop(service);
        assertEquals(3, ProgressStore.getInstance().getState(id));
        Book book = DownloadedBooksManager.getInstance().findById(id, r.activity);
        // State 3 with no entry in DownloadedBooksManager means the cancel left nothing marked
        // finished.
        assertNull(book);
    }

    @Test
    public void unpaidDownloadButtonOffersThePurchase() {
        PlaybackTest.Running r = PlaybackTest.openBookAs(1007, false);
        tapDownload(r);
        Wait.until("purchase dialog", () ->
                r.activity.getSupportFragmentManager().findFragmentByTag(BookPurchaseDialogFragment.TAG) != null);
        for (Intent i; (i = shadowOf(r.activity.getApplication()).getNextStartedService()) != null; ) {
            // A started intent without a component compares as null, so only one naming
            // DownloadManager fails.
            assertNotEquals(DownloadManager.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    /**
     * A partial file resumes with a Range request and one whose stored header no longer matches
     * the server's copy starts over; either way the file decrypts to the server's bytes, also
     * when read from the middle with a set length.
     */
    @Test
    public void partialDownloadsResumeOrRestartToTheServersBytes() throws Exception {
        int id = 1008;
        PlaybackTest.Running r = PlaybackTest.openBookAs(id, true);
        // A full download first gives a finished file to cut down.
        awaitStop(downloadFromBookScreen(r));
        Book book = DownloadedBooksManager.getInstance().findById(id, r.activity);
        File file = book.getContentFile(r.activity);
        byte[] plain = plainAudio(id);
        // Two passes over the same file: first with the header intact, then with it changed.
        for (boolean changed : new boolean[]{false, true}) {
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                // Cuts the file to its 100-byte header plus 77,777 bytes of content, a partial
                // download.
                f.setLength(100 + 77777);
                if (changed) {
                    f.seek(16);
                    // The long at offset 16 is overwritten with one more than the plain audio's
                    // length, so the stored header no longer matches the server's copy.
                    f.writeLong(plain.length + 1);
                }
            }
            // State 3, as after a cancel, then the service is started again with the
            // dlmgr.download action and the book.
            ProgressStore.getInstance().setState(id, 3);
            Intent again = new Intent(r.activity, DownloadManager.class).setAction("dlmgr.download").putExtra("dlmgr.book", book);
            awaitStop(Robolectric.buildService(DownloadManager.class, again).create().startCommand(0, 1));
            assertEquals(2, ProgressStore.getInstance().getState(id));
            // Whether resumed or restarted, the whole file decrypts to the server's bytes.
            assertArrayEquals(plain, decrypt(r.activity, book, 0, C.LENGTH_UNSET));
        }
        // A read from offset 5000 with length 960 must yield plain bytes 5000 to 5959.
        assertArrayEquals(Arrays.copyOfRange(plain, 5000, 5960), decrypt(r.activity, book, 5000, 960));
    }

    private static byte[] decrypt(Context context, Book book, long position, long length) throws Exception {
        Constructor<?> c = Class.forName("com.zenvivex.patephone.infrastructure.player.EncryptedFileDataSource")
                .getDeclaredConstructor(byte[].class, byte[].class, boolean.class);
        // The constructor is reached through reflection and setAccessible, since the class is in
        // the player package.
        c.setAccessible(true);
        // The two keys come from the book id, and the third argument is the Preferences
        // isNewEncryption flag.
        DataSource source = (DataSource) c.newInstance(Utils.deriveKeyByIdPrefix(book.getId(), context),
                Utils.deriveKeyByIdSuffix(book.getId(), context), Preferences.isNewEncryption(context));
        // With C.LENGTH_UNSET as the length, the source reads to the end of the file.
        source.open(new DataSpec.Builder().setUri(Uri.fromFile(book.getContentFile(context)))
                .setPosition(position).setLength(length).build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns C.RESULT_END_OF_INPUT at the end and byte counts otherwise.
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    /** The audio as the server sends it to this (paying) account. */
    private static byte[] plainAudio(int id) throws Exception {
        // The patephone.api property is used as a prefix with media/ appended directly, so it
        // needs its trailing slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("patephone.api")
                + "media/" + id + "/book.mp3").openConnection();
        // Sending the session's token gets the audio as the server serves it to this paying
        // account.
        c.setRequestProperty("X-AUTH-TOKEN", UserSessionManager.getInstance().getToken());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
