package com.zenvivex.patephone.infrastructure.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.player.PlayerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

@RunWith(AppTestRunner.class)
public class PlaybackTest {
    /** The running app: the launched activity, and the playback service it asked for. */
    public static final class Running {
        public MainActivity activity;
        public ServiceController<PlayerService> service;
        public int bookId;

        public <T extends android.view.View> T view(int id) {
            return activity.findViewById(id);
        }

        public void click(int id) {
            activity.findViewById(id).performClick();
            Wait.until("clicked", () -> true);
        }
    }

    private static Running last;

    /**
     * Ends the service a test started, as the system would: the local broadcasts it listens to
     * outlive the test.
     */
    @After
    public void stop() {
        endService();
    }

    public static void endService() {
        if (last != null) {
            last.service.destroy();
            last = null;
        }
    }

    /**
     * Launches the app as the launcher does, opens the book through its route (as a list tap
     * does), presses play on the book screen and starts the service the player screen asked for.
     * Only `purchased` (this test's own call to the server) lets the user pay.
     */
    public static Running openAndPlay(int bookId, boolean purchased) {
        return pressPlay(openBookAs(bookId, purchased));
    }

    public static Running openBookAs(int bookId, boolean purchased) {
        Running r = new Running();
        r.bookId = bookId;
        r.activity = TestApp.launch().get();
        Fragment first = openBook(r, bookId, null);
        if (purchased) {
            // The book screen registers the anonymous account; the purchase shows once the book
            // is opened again.
            Wait.until("anonymous account", () -> UserSessionManager.getInstance().getToken() != null);
            ReplacementServer.markPurchased(UserSessionManager.getInstance().getToken(), bookId);
            openBook(r, bookId, first);
        }
        return r;
    }

    /** Presses play on the book screen and starts the service the player screen asks for. */
    public static Running pressPlay(Running r) {
        int resumed = position(r.bookId);
        r.activity.findViewById(R.id.play).performClick();
        Intent start = nextService(PlayerService.class);
        r.service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        assertTrue(screen(r) instanceof PlayerFragment);
        last = r;
        // The playback state is static and may be a former test's until this service plays.
        playFor(r, "playing", () -> PlayerService.getPlaybackState() == PlaybackStateCompat.STATE_PLAYING
                && position(r.bookId) > resumed);
        return r;
    }

    static Fragment openBook(Running r, int bookId, Fragment previous) {
        DeepLinkRouter.handleLink("book/" + bookId, r.activity);
        Wait.until("book screen", () -> screen(r) instanceof BookFragment && screen(r) != previous
                && r.activity.findViewById(R.id.play) != null && r.activity.findViewById(R.id.play).isShown());
        return screen(r);
    }

    static Fragment screen(Running r) {
        return r.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Runs the main looper one task at a time until the app asks for the service, so the test
     * creates it as promptly as the system would.
     */
    public static Intent nextService(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
            if (i == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (i == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Lets the clock run (the player's threads follow it) until the condition holds. */
    public static void playFor(Running r, String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + PlayerService.getPlaybackState());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    static int position(int bookId) {
        return ProgressStore.getInstance().getPlayProgress(bookId);
    }

    @Test
    public void pressingPlayStreamsTheBookAndItsProgressReachesTheServer() throws Exception {
        Running r = openAndPlay(1002, false);
        TextView time = r.view(R.id.current_time);
        String start = time.getText().toString();
        playFor(r, "position on screen", () -> position(1002) >= 3 && !time.getText().toString().equals(start));

        r.click(R.id.play_toggle);
        r.service.withIntent(nextService(PlayerService.class)).startCommand(0, 2);
        playFor(r, "paused", () -> PlayerService.getPlaybackState() == PlaybackStateCompat.STATE_PAUSED);
        int stored = position(1002);
        Wait.until("progress on the server", () -> serverProgress(1002) == stored);
    }

    static double serverProgress(int bookId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("patephone.api")
                    + "client-api/settings/progress/" + bookId).openConnection();
            c.setRequestProperty("X-AUTH-TOKEN", UserSessionManager.getInstance().getToken());
            try (InputStream in = c.getInputStream()) {
                String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                return Double.parseDouble(body.replaceAll(".*\"progress\":\\{[^}]*\"progress\":([0-9.]+).*", "$1"));
            }
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void skipAndChapterButtonsLandWhereExpected() {
        // A new unpaid user's first Play: the chapters come once the session key makes the book
        // streamable, and reach both the screen and the service.
        Running r = openAndPlay(1001, false);
        int before = position(1001);
        r.click(R.id.forward);
        assertTrue(position(1001) >= before + 30 && position(1001) <= before + 31);
        r.click(R.id.backward);
        assertTrue(position(1001) <= before + 1);
        // Chapters of book 1001 start every 60 s; the screen fetches them for a book it may stream.
        Wait.until("chapters", () -> r.<android.view.View>view(R.id.next_chapter).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Arrival", r.<TextView>view(R.id.current_chapter_label).getText().toString());
        r.click(R.id.next_chapter);
        assertEquals(60, position(1001));
        r.click(R.id.next_chapter);
        assertEquals(120, position(1001));
        r.click(R.id.previous_chapter);
        assertEquals(60, position(1001));
        playFor(r, "position from the player", () -> r.service.get() != null && position(1001) > 60);
    }

    @Test
    public void unpluggedHeadsetPauses() {
        Running r = openAndPlay(1003, false);
        Intent unplug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
        r.activity.sendBroadcast(unplug);
        playFor(r, "paused", () -> PlayerService.getPlaybackState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void mediaBrowserCallerNotAllowedGetsNoRoot() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
        PlayerService service = controller.get();
        assertNull(service.onGetRoot("com.example.stranger", 12345, null));
        assertNotNull(service.onGetRoot(service.getPackageName(), Process.myUid(), null));
        controller.destroy();
    }
}
