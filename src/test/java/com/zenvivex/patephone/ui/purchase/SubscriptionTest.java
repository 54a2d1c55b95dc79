package com.zenvivex.patephone.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.player.PlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Subscription purchase by an unpaid user, against the billing stand-in (which sells nothing). */
@RunWith(AppTestRunner.class)
public class SubscriptionTest {
    /**
     * Billing binding, broadcasts and toasts all run through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeSellsTheMonthlySubscription() {
        // A new process: the manager's loader thread from an earlier test has been stopped.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        InAppBillingService.reset();
        // The price is given in micro-units: 4,990,000 becomes $4.99, as asserted below.
        InAppBillingService.setSkuDetails("subs", "sub_month", 4_990_000, "USD");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesTheUserUnpaidAndSaysSo() {
        MainActivity activity = TestApp.launch().get();
        // An array holds the count because the anonymous receiver cannot assign to a local
        // variable.
        int[] cancelled = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled[0]++;
            }
        }, new IntentFilter("purchase_cancelled"));

        activity.findViewById(R.id.nav_profile).performClick();
        Wait.until("profile", () -> activity.findViewById(R.id.buy_subs_button_layout) != null);
        activity.findViewById(R.id.buy_subs_button_layout).performClick();
        // The profile fragment sits in the container, and the subscribe dialog is its child
        // fragment.
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until("subscribe dialog", () -> profile.getChildFragmentManager().findFragmentByTag(SubscribeDialog.TAG) != null);
        DialogFragment dialog = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag(SubscribeDialog.TAG);
        ViewGroup buttons = dialog.getDialog().findViewById(R.id.purchase_buttons_container);
        // The first child of the button container is taken to be the monthly purchase.
        buttons.getChildAt(0).performClick();
        // The store gives no buy screen: the purchase is called off.
        Wait.until("purchase called off", () -> cancelled[0] > 0);
        // The price arrives only after the manager has loaded the SKU details, so the test waits
        // for it.
        Wait.until("store price", () -> BillingManager.getInstance().getPriceString("sub_month", app) != null);
        assertEquals("$4.99", BillingManager.getInstance().getPriceString("sub_month", app));

        // The store's buy screen hands back a receipt that the server does not accept.
        String receipt = "{\"productId\":\"sub_month\",\"purchaseToken\":\"t1\"}";
        InAppBillingService.addPurchase("subs", "sub_month", receipt, "signature");
        // Counting receipts first lets the wait detect one new receipt instead of any receipt.
        int receipts = ReplacementServer.received("receipts").size();
        // The extras use the billing API's result keys for purchase data and signature.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", "signature");
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, result);
        Wait.until("receipt sent to the server", () -> ReplacementServer.received("receipts").size() > receipts);
        Wait.until("failure told", () -> app.getString(R.string.failed_to_purchase_unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // Even though a receipt was sent, the user must not become subscribed.
        assertFalse(UserSessionManager.getInstance().isSubscriptionActive());
    }

    @Test
    public void subscribeDialogStillClosesOnBackAfterTheScreenTurns() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.nav_profile).performClick();
        Wait.until("profile", () -> activity.findViewById(R.id.buy_subs_button_layout) != null);
        activity.findViewById(R.id.buy_subs_button_layout).performClick();
        Wait.until("subscribe dialog", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag(SubscribeDialog.TAG) != null);

        // After recreation the restored profile fragment, not the old one, owns the dialog.
        Fragment profile = controller.recreate().get().getSupportFragmentManager().findFragmentById(R.id.container);
        DialogFragment dialog = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag(SubscribeDialog.TAG);
        // Back is sent to the dialog's own window as an ACTION_UP key event.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Wait.until("dialog closed", () -> profile.getChildFragmentManager().findFragmentByTag(SubscribeDialog.TAG) == null);
    }

    @Test
    public void bookScreenPromptStillStartsPlaybackAfterTheScreenTurns() {
        // Past the first rewarded ad, with the player opened before: the play button asks first.
        ReflectionHelpers.setField(AdsManager.getInstance(), "storage", null);
        AdsManager.getInstance().initStorage(app);
        AdsManager.getInstance().resetRewardState();
        Preferences.setOpenedPlayer(true, app);
        ActivityController<MainActivity> controller = TestApp.launch();
        // The deep link opens the book screen for book 1001 without any tapping.
        DeepLinkRouter.handleLink("book/1001", controller.get());
        Wait.until("book screen", () -> controller.get().findViewById(R.id.play) != null);
        controller.get().findViewById(R.id.play).performClick();
        // Here the prompt sits in the activity's own fragment manager, not in a child manager.
        Wait.until("prompt", () -> controller.get().getSupportFragmentManager().findFragmentByTag(SubscribeDialog.TAG) != null);

        MainActivity activity = controller.recreate().get();
        // The dialog looked up is the one restored into the recreated activity.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SubscribeDialog.TAG);
        dialog.getDialog().findViewById(R.id.continue_with_ads_button).performClick();
        Wait.until("player screen", () -> Shown.screen(activity) instanceof PlayerFragment);
    }
}
