package com.zenvivex.patephone.ui.purchase;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.counters.DialogCounter;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.SubscriptionProduct;

import java.util.List;
import java.util.Locale;

/**
 * Subscription purchase dialog. It offers one button per subscription of the server's list with
 * its store price; BookPurchaseDialogFragment puts the same buttons next to the book's own price.
 */
public class SubscribeDialog extends DialogFragment {
    public static final String TAG = SubscribeDialog.class.getSimpleName();

    // dialog source, passed to the purchase and to analytics
    String source;
    // filled with the purchase buttons on every resume
    ViewGroup purchaseButtonsContainer;
    private SubscriptionDialogFragment.OnCloseListener listener;
    private boolean adsOnBack;
    private int buttonTextRes;
    private boolean dismissOnBack;

    /**
     * @param source        dialog source
     * @param adsOnBack     Back grants the free time of a skipped first ad, as in
     *                      SubscriptionDialogFragment
     * @param buttonTextRes text for the alternative button, 0 or less keeps the layout's
     * @param dismissOnBack Back closes the dialog like the alternative button
     * @param cancelable    whether the dialog may be cancelled without the listener
     * @param listener      called when the dialog is closed without a purchase
     */
    public static SubscribeDialog newInstance(String source, boolean adsOnBack, int buttonTextRes,
                                              boolean dismissOnBack, boolean cancelable,
                                              SubscriptionDialogFragment.OnCloseListener listener) {
        SubscribeDialog fragment = new SubscribeDialog();
        // Options go to the arguments bundle, which outlives a recreation; the listener, which
        // cannot be saved, stays with the instance, retained across configuration changes.
        Bundle arguments = new Bundle();
        arguments.putString("source", source);
        arguments.putBoolean("adsOnBack", adsOnBack);
        arguments.putInt("buttonTextRes", buttonTextRes);
        arguments.putBoolean("dismissOnBack", dismissOnBack);
        fragment.setArguments(arguments);
        fragment.setCancelable(cancelable);
        fragment.listener = listener;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BookPurchaseDialogFragment sets its own fields and passes no arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            source = arguments.getString("source");
            adsOnBack = arguments.getBoolean("adsOnBack");
            buttonTextRes = arguments.getInt("buttonTextRes");
            dismissOnBack = arguments.getBoolean("dismissOnBack");
        }
    }

    private void closeWithEvent(String action) {
        dismiss();
        DialogCounter.Snapshot snapshot = DialogCounter.getInstance().nextSecondarySnapshot();
        Analytics.reportNotNowButton(
                String.format(Locale.US, "Subscribe dialog (%s)", source),
                action,
                snapshot.dayCount,
                snapshot.dailyClicks,
                snapshot.totalClicks
        );
        DialogCounter.getInstance().saveSecondary(snapshot);
        if (listener != null) listener.onClosed();
    }

    /**
     * One button per product with its price when the store has it. While the list is not loaded,
     * a single button loads it and buys the default subscription.
     */
    private void fillPurchaseButtons() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null || purchaseButtonsContainer == null) return;

        purchaseButtonsContainer.removeAllViews();
        List<SubscriptionProduct> products = BillingManager.getInstance().getSkus();
        for (SubscriptionProduct product : products) {
            String price = BillingManager.getInstance().getPriceString(product.getProductId(), activity);
            Button button = new Button(activity);
            button.setText(price == null
                    ? product.getName()
                    : String.format(Locale.US, "%s %s", product.getName(), price));
            button.setOnClickListener(view -> {
                dismiss();
                DialogCounter.Snapshot snapshot = DialogCounter.getInstance().nextPrimarySnapshot();
                Analytics.reportBuySubscriptionButton(
                        String.format(Locale.US, "Subscribe dialog (%s)", source),
                        product,
                        snapshot.dayCount,
                        snapshot.dailyClicks,
                        snapshot.totalClicks
                );
                DialogCounter.getInstance().savePrimary(snapshot);
                BillingManager.getInstance().launchPurchase(product.getProductId(), "subs", activity, source);
            });
            purchaseButtonsContainer.addView(button);
        }
        if (products.isEmpty()) {
            Button button = new Button(activity);
            button.setText(Html.fromHtml(getString(R.string.buy_subs_button)));
            button.setOnClickListener(view -> {
                dismiss();
                Utils.loadSubscriptions(activity, source);
            });
            purchaseButtonsContainer.addView(button);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AdsDialog);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_subscribe, null);
        builder.setView(dialogView);

        purchaseButtonsContainer = dialogView.findViewById(R.id.purchase_buttons_container);

        Button continueButton = dialogView.findViewById(R.id.continue_with_ads_button);
        if (buttonTextRes > 0) {
            continueButton.setText(buttonTextRes);
        }
        continueButton.setOnClickListener(view -> closeWithEvent("Not now"));

        builder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (adsOnBack) {
                    Preferences.setLalalaLululu(true, getActivity());
                    Preferences.setOpenedPlayer(true, getActivity());
                    AdsManager.getInstance().grantFifteenMinuteBreak();
                    AdsManager.getInstance().resetRewardState();
                }
                if (dismissOnBack) {
                    closeWithEvent("Back");
                }
            }
            return false;
        });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        fillPurchaseButtons();
    }
}
