package com.zenvivex.patephone.infrastructure.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Date;

/** An open incident on the status page is told once when the API fails, then not again within its interval. */
@RunWith(AppTestRunner.class)
public class ServiceNoticeTest {
    @After
    public void endOutage() {
        ReplacementServer.fixIncidents();
    }

    @Test
    public void openIncidentShowsItsDialogOnce() throws Exception {
        // The client lives as long as the process; each test starts as a fresh one would.
        ReflectionHelpers.setField(ApiClient.getInstance(), "lastIncidentCheck", 0L);
        ReflectionHelpers.setField(ApiClient.getInstance(), "statusDialogShown", false);
        ReplacementServer.addIncident("Streaming outage", "Some books **may not** play.");

        // A book the server does not know: its 404 makes the client look at the status page.
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/book/9999"))).get();
        Wait.until("incident dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        assertTrue(title.startsWith("Streaming outage: "));
        // Timed now by the status page, in its own zone; shown in the device's.
        Date at = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).parse(title.substring(18));
        assertTrue(Math.abs(System.currentTimeMillis() - at.getTime()) < 120000);
        assertEquals("Some books may not play.", shadowOf(dialog).getMessage().toString().trim());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        ShadowToast.reset();
        DeepLinkRouter.handleLink("book/9998", activity);
        Wait.until("second failure", () -> activity.getString(R.string.failed_to_load_book_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }
}
