/*
 * Tests of the profile tab, run against the replacement server. Each test instance launches its
 * own MainActivity but shares the UserSessionManager singleton. register and subscribedUntil
 * prepare an account before the profile is opened, and openProfile taps the bottom bar and waits
 * for ProfileFragment. scan stands in for the barcode scanner by answering its started intent with
 * a chosen code. Labels are compared with strings built from the same resources and formats the
 * screen uses.
 */
package com.zenvivex.patephone.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.sync.FavoritesManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** The profile tab against the server: subscription state, login by a scanned code, logout. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    private final UserSessionManager session = UserSessionManager.getInstance();
    private final MainActivity activity = TestApp.launch().get();

    /**
     * Returns the root view of the profile fragment once it is the shown screen.
     */
    private View openProfile() {
        activity.findViewById(R.id.nav_profile).performClick();
        Wait.until("profile", () -> Shown.screen(activity) instanceof ProfileFragment);
        return Shown.screen(activity).getView();
    }

    private String label(View profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The server names its accounts' merchant ids m1000NN. */
    private String merchantId() {
        // A token of the form m1 followed by five digits, such as m100042, is taken as the
        // server's merchant id.
        assertTrue(session.getStoredToken().matches("m1\\d{5}"));
        return session.getStoredToken();
    }

    private void register() {
        AtomicBoolean registered = new AtomicBoolean();
        // The callback's boolean goes into the flag, so the wait ends only on a true result.
        session.registerAnonymously(registered::set);
        Wait.until("registered", registered::get);
    }

    /** An account of this device that the server marks subscribed. */
    private void subscribedUntil(long end) {
        register();
        // The end time is an absolute millisecond time, so subscription expiry is in wall-clock
        // time.
        ReplacementServer.markSubscribed(session.getToken(), end);
    }

    @Test
    public void notificationsSwitchTakesTheServersValueAtTheNextStart() {
        register();
        // A second launch after registration is what loads the server's settings.
        MainActivity started = TestApp.launch().get();
        started.findViewById(R.id.nav_profile).performClick();
        Wait.until("switch on, as the server has it", () -> Shown.screen(started) instanceof ProfileFragment
                && ((Switch) started.findViewById(R.id.notifications_switch)).isChecked());
    }

    @Test
    public void profileShowsTheServersSubscriptionAndMerchantId() {
        // Ten days ahead: 10 × 24 × 3600 × 1000 ms.
        long end = System.currentTimeMillis() + 10L * 24 * 3600 * 1000;
        subscribedUntil(end);

        View profile = openProfile();
        // The date is formatted the same way as the expiry label, in the default locale's medium
        // style.
        String expiry = activity.getString(R.string.subs_expiration_format, DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(end)));
        Wait.until("expiry shown", () -> expiry.equals(label(profile, R.id.subs_status_label)));
        assertEquals(activity.getString(R.string.switch_subscription), label(profile, R.id.subs_label));
        assertEquals(activity.getString(R.string.merchant_id_format, merchantId()), label(profile, R.id.merchant_id_button));
    }

    @Test
    public void expiryWithinADayIsToldInHours() {
        // 330 minutes is 5.5 hours, and the label is expected to read 5, so the partial hour is
        // dropped.
        subscribedUntil(System.currentTimeMillis() + 330 * 60 * 1000);
        View profile = openProfile();
        Wait.until("hours shown", () -> "Subscription ends in 5 hours".equals(label(profile, R.id.subs_status_label)));
    }

    private void scan(View profile, String code) {
        profile.findViewById(R.id.activate_subs_button_layout).performClick();
        // The activate button must start the scanner for a result; its result is then delivered by
        // hand.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    @Test
    public void codeOfAnotherSchemeIsToldUnsupported() {
        scan(openProfile(), "https://example.org/route/siteToken/site-7f3a9c41");
        assertEquals(activity.getString(R.string.qr_unsupported), ShadowToast.getTextOfLatestToast());
        // A refused code leaves the device without an account.
        assertNull(session.getToken());
    }

    @Test
    public void scannedSiteTokenCodeLogsIn() {
        View profile = openProfile();
        // Before any login the merchant id button shows the missing text.
        assertEquals(activity.getString(R.string.missing_merchant_id), label(profile, R.id.merchant_id_button));
        scan(profile, "freelibrary://route/siteToken/site-7f3a9c41");

        // Both conditions are needed: the account flag may change before the label is redrawn.
        Wait.until("site account", () -> session.isSiteAccount()
                && !label(profile, R.id.merchant_id_button).equals(activity.getString(R.string.missing_merchant_id)));
        assertEquals(activity.getString(R.string.merchant_id_format, merchantId()), label(profile, R.id.merchant_id_button));
    }

    @Test
    public void logoutClearsMyBooks() throws Exception {
        // Book 1001 is fetched synchronously so it can be added to both lists.
        Book book = ApiClient.getInstance().getApi().getBook("1001").execute().body().getBook();
        AtomicBoolean added = new AtomicBoolean();
        ListenedManager.getInstance().add(book, activity, () -> added.set(true));
        Wait.until("listened", added::get);
        AtomicBoolean favourite = new AtomicBoolean();
        FavoritesManager.getInstance().add(book, activity, () -> favourite.set(true));
        Wait.until("favourite", favourite::get);

        View profile = openProfile();
        // Reset asks for confirmation first; only the positive button logs out.
        profile.findViewById(R.id.reset_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("logged out", () -> session.getToken() == null);

        activity.findViewById(R.id.nav_my_books).performClick();
        // Each My Books tab must show its empty text, and the book added above must be gone.
        View listened = Shown.tab(activity, "Listened");
        Shown.waitText(listened, activity.getString(R.string.empty_remote));
        assertNull(Shown.text(listened, "The Quiet Harbor"));
        View favourites = Shown.tab(activity, "Favorites");
        Shown.waitText(favourites, activity.getString(R.string.empty_favorites));
        assertNull(Shown.text(favourites, "The Quiet Harbor"));
    }
}
