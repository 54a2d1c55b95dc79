/*
 * Checks that push messaging works end to end: a new token handed to PatephoneFcmService ends up
 * registered with the replacement server, and a delivered message becomes a notification whose tap
 * opens the message's route. The receive helper builds a messaging-event intent and runs the
 * service on it directly. It then reads the notification posted under id 2 from the shadow
 * NotificationManager. The tests relaunch MainActivity with that notification's saved content
 * intent and wait for the target screen, or for the report the server records.
 */
package com.zenvivex.patephone.infrastructure.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.purchase.ResumePlaybackDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Push messages: the token reaches the server, a message becomes a notification that opens its route. */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * One Application shared by every helper here; its shadow records started services and owns
     * the NotificationManager the service posts to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search of the view tree that returns true at the first TextView whose text
     * contains the substring. A container holding a layout with the text "A Key Under the Mat,
     * part 1" matches "A Key Under the Mat"; a leaf that is not a TextView yields false.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() {
        // A new process: the stand-in's default app keeps the first test's application otherwise.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "instance", null);
        TestApp.launch();
        // A one-element array lets the lambda hand the found intent out, since a lambda can only
        // capture effectively final locals.
        Intent[] newToken = new Intent[1];
        Wait.until("token handed to the messaging service", () -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Each call consumes one recorded start, so starts with other actions are discarded
            // until the token intent or the end of the queue.
            while (i != null && !"com.google.firebase.messaging.NEW_TOKEN".equals(i.getAction())) {
                i = shadowOf(app).getNextStartedService();
            }
            // Null means the queue ran dry before the token intent was started, so Wait polls
            // again.
            return (newToken[0] = i) != null;
        });
        // The shadow only records the start, so the test creates the service itself and delivers
        // the intent with startId 1.
        Robolectric.buildService(PatephoneFcmService.class, newToken[0]).create().startCommand(0, 1);
        String token = newToken[0].getStringExtra("token");
        // Passes once any body the server received on "device" contains the token string.
        Wait.until("device registered", () -> ReplacementServer.received("device").stream().anyMatch(r -> r.contains(token)));
    }

    private Notification receive(String body, String route) {
        // The body goes under the Firebase notification-body key, while the route and id travel as
        // data extras.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.body", body)
                .putExtra("route", route)
                .putExtra("id", "77");
        Robolectric.buildService(PatephoneFcmService.class, message).create().startCommand(0, 1);
        // Id 2 is the slot the service posts under; a missing notification fails the test here
        // rather than later with a null.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(2);
        assertNotNull(shown);
        return shown;
    }

    @Test
    public void messageIsShownAndItsTapOpensItsRoute() {
        Notification shown = receive("A new mystery", "book/1002");
        assertEquals("A new mystery", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Counting "push" reports before the tap lets the later wait tell a new report apart from
        // earlier ones.
        int opened = ReplacementServer.received("push").size();

        // Relaunching with the PendingIntent's saved intent reproduces what a tap on the
        // notification delivers.
        MainActivity activity = TestApp.launch(shadowOf(shown.contentIntent).getSavedIntent()).get();
        // Both checks are needed, because the BookFragment can be in place before the book's title
        // has loaded into its views.
        Wait.until("the book of the route", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BookFragment
                && shows(activity.findViewById(R.id.container), "A Key Under the Mat"));
        Wait.until("the open reported", () -> ReplacementServer.received("push").size() > opened);
    }

    @Test
    public void unknownRouteKindsAreDroppedAndAnAdsRouteOpensTheAdPrompt() {
        // "podcast" is not a known route kind: the notification is still posted, but its intent
        // carries no route extra.
        assertNull(shadowOf(receive("Listen", "podcast/5").contentIntent).getSavedIntent().getStringExtra("route"));

        Notification shown = receive("More free time", "ads/free_time");
        MainActivity activity = TestApp.launch(shadowOf(shown.contentIntent).getSavedIntent()).get();
        Wait.until("ads prompt", () -> activity.getSupportFragmentManager().findFragmentByTag(ResumePlaybackDialogFragment.TAG) != null);
    }
}
