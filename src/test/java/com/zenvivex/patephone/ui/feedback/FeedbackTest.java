/*
 * Reaches FeedbackActivity from the profile's support button, builds the recorded intent into a
 * running activity, and submits three times through the menu. A message of only spaces is refused
 * with no dialog, and a malformed email gives a toast. A good submission finishes the form and
 * adds one feedback record to what ReplacementServer received. The record's JSON body is parsed to
 * check the email, the message and the details, and that it has no receipt.
 */
package com.zenvivex.patephone.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.profile.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The support form reached from the profile: its checks, and a good message reaching the server. */
@RunWith(AppTestRunner.class)
public class FeedbackTest {
    /**
     * Set once the started intent is built into an activity; submit depends on it.
     */
    private FeedbackActivity form;

    /**
     * Fills both fields and fires the submit menu item, as a user tapping the toolbar action
     * would.
     */
    private void submit(String email, String message) {
        ((EditText) form.findViewById(R.id.email_field)).setText(email);
        ((EditText) form.findViewById(R.id.message_field)).setText(message);
        shadowOf(form).clickMenuItem(R.id.action_submit);
    }

    @Test
    public void formRefusesEmptyMessageTellsBadEmailAndSendsAGoodOne() {
        MainActivity activity = TestApp.launch().get();
        activity.findViewById(R.id.nav_profile).performClick();
        Wait.until("profile", () -> Shown.screen(activity) instanceof ProfileFragment);
        Shown.screen(activity).getView().findViewById(R.id.support_button_layout).performClick();
        // Robolectric only records the started intent, so it is taken and built by hand to run the
        // form with what the profile put in it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        form = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        // Counts the records already received, so the check below needs exactly one more, whatever
        // was sent before.
        int before = ReplacementServer.received("feedback").size();

        // A message of spaces counts as empty: no dialog opens and the form stays open.
        submit("reader@example.org", "   ");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());

        submit("reader-at-example.org", "The player stops after a minute.");
        assertEquals(form.getString(R.string.malformed_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((CheckBox) form.findViewById(R.id.attach_purchases_checkbox)).setChecked(true);
        // The purchases box is checked for this send, yet the body below must still carry no
        // receipt.
        submit("reader@example.org", "The player stops after a minute.");
        Wait.until("feedback sent", form::isFinishing);
        assertEquals(form.getString(R.string.feedback_sent_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ReplacementServer.received("feedback").size());
        // Takes the record at index before, the one this send added, and reads its body object.
        JsonObject parts = JsonParser.parseString(ReplacementServer.received("feedback").get(before))
                .getAsJsonObject().getAsJsonObject("body");
        assertEquals("reader@example.org", parts.get("email").getAsString());
        assertEquals("The player stops after a minute.", parts.get("message").getAsString());
        String details = parts.get("details").getAsString();
        // The details are passed as the assertion message so that a failure shows them. They must
        // hold the app id and a line with IP 127.0.0.1.
        assertTrue(details, details.contains("App ID: com.zenvivex.freelibrary") && details.contains("\nIP: 127.0.0.1"));
        assertFalse(parts.has("receipt"));
    }
}
