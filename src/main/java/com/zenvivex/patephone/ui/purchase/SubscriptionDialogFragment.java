/*
 * Shows the extended subscription offer and reports analytics for each way the user leaves it. The
 * options travel in the arguments bundle and are read in onCreate. onCreateDialog then picks the
 * texts: a trial offer when the selected product has a trial and the user's subscription record
 * does not show one used, otherwise the product's price per period, or a generic label when no
 * product is selected. Buying dismisses the dialog and calls Utils.loadSubscriptions. "Not now",
 * and Back when enabled, go through closeWithEvent, which counts, reports and notifies the close
 * listener.
 */
package com.zenvivex.patephone.ui.purchase;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.counters.DialogCounter;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.TypefaceCache;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.model.SubscriptionInfo;
import com.zenvivex.patephone.model.SubscriptionProduct;
import com.zenvivex.patephone.model.UserSessionManager;

import java.util.Locale;

/**
 * Extended subscription purchase dialog.
 */
public class SubscriptionDialogFragment extends DialogFragment {
    // TAG
    public static final String TAG = SubscriptionDialogFragment.class.getSimpleName();

    // callback for the dialog
    private OnCloseListener listener;
    // close on back
    private boolean dismissOnBack;
    // dialog source
    private String source;
    /**
     * String resource for the continue button; a value of 0 or less keeps the layout's own text.
     */
    private int buttonTextRes;
    /**
     * When true, releasing Back sets the two preference flags and calls AdsManager's
     * grantFifteenMinuteBreak and resetRewardState, whether or not the dialog closes.
     */
    private boolean adsOnBack;

    /**
     * public method to create new dialog
     * @param source dialog source
     * @param buttonTextRes text for alternative button
     * @param adsOnBack flag to update ads state on back
     * @param dismissOnBack close dialog on back
     * @param listener callback
     * @return dialog
     */
    public static SubscriptionDialogFragment newInstance(String source, int buttonTextRes, boolean adsOnBack, boolean dismissOnBack, OnCloseListener listener) {
        // Options are kept in the arguments bundle, which outlives a recreation. A fragment listener
        // is kept as the target fragment, which the fragment manager finds again in its new
        // instance; any other listener cannot be saved, so the instance is retained across
        // configuration changes.
        SubscriptionDialogFragment fragment = new SubscriptionDialogFragment();
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        } else {
            fragment.listener = listener;
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean("dismissOnBack", dismissOnBack);
        arguments.putString("source", source);
        arguments.putInt("buttonTextRes", buttonTextRes);
        arguments.putBoolean("adsOnBack", adsOnBack);
        fragment.setArguments(arguments);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when there is no bundle, so only
        // newInstance-built fragments work.
        Bundle arguments = requireArguments();
        dismissOnBack = arguments.getBoolean("dismissOnBack");
        source = arguments.getString("source");
        buttonTextRes = arguments.getInt("buttonTextRes");
        adsOnBack = arguments.getBoolean("adsOnBack");
    }

    /**
     * common function to close dialog with action analytics reporting
     * @param action "Not now" or "Back"
     */
    private void closeWithEvent(String action) {
        // closeWithEvent() handles both "Not now" and "Back". It takes the next secondary
        // snapshot, reports its counts, persists it, then notifies the listener if there is one:
        // the target fragment, or else the listener kept with the instance.
        dismiss();
        // count secondary event
        DialogCounter.Snapshot snapshot = DialogCounter.getInstance().nextSecondarySnapshot();
        Analytics.reportNotNowButton(
                String.format(Locale.US, "Extended subs dialog (%s)", source),
                action,
                snapshot.dayCount,
                snapshot.dailyClicks,
                snapshot.totalClicks
        );
        DialogCounter.getInstance().saveSecondary(snapshot);
        // newInstance sets a target only for a listener that is a Fragment implementing
        // OnCloseListener, so the cast holds on that path and the target takes precedence.
        if (getTargetFragment() != null) listener = (OnCloseListener) getTargetFragment();
        if (listener != null) listener.onClosed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AdsDialog);
        // getActivity is used without a null check, so the dialog must be created while attached.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // source label
        if (TextUtils.isEmpty(source)) {
            // Fallback label so the analytics strings below never carry an empty source; it
            // replaces the field for the clicks too.
            source = "Extended subscription purchase popup dialog";
        }
        // main view
        View dialogView = inflater.inflate(
                R.layout.extended_dialog_subs_purchase,
                null
        );
        builder.setView(dialogView);

        SubscriptionInfo subscription = UserSessionManager.getInstance().getSubscription();
        // Counts as already subscribed only when a subscription record exists and reports its
        // trial as used; with no record the user is offered the trial.
        boolean hasAlreadyHadSubscription = subscription != null && subscription.isTrialUsed();

        SubscriptionProduct product = BillingManager.getInstance().getSelectedSku();
        // A null product or a trial of 0 days means no trial, which sends the setup to the else
        // branch.
        boolean hasTrial = product != null && product.getTrialPeriod() > 0;

        // inflate dialog's views
        TextView buyButton = dialogView.findViewById(R.id.button_buy_subscription);
        // The lambda captures product as read at dialog creation.
        buyButton.setOnClickListener(view -> {
            dismiss();

            String sourceTitle = String.format(
                    Locale.US,
                    "Extended subscription purchase dialog (%s)",
                    source
            );

            // The click is counted and reported only when a product exists; loadSubscriptions runs
            // either way.
            if (product != null) {
                DialogCounter.Snapshot snapshot = DialogCounter.getInstance().nextPrimarySnapshot();
                Analytics.reportBuySubscriptionButton(
                        sourceTitle,
                        product,
                        snapshot.dayCount,
                        snapshot.dailyClicks,
                        snapshot.totalClicks
                );
                DialogCounter.getInstance().savePrimary(snapshot);
            }
            Utils.loadSubscriptions((AppCompatActivity) getActivity(), sourceTitle);
        });

        TextView priceLabel = dialogView.findViewById(R.id.full_price_label);
        TextView introLabel = dialogView.findViewById(R.id.subs_intro_label);

        // hasTrial implies product is non-null here.
        if (!hasAlreadyHadSubscription && hasTrial) {
            int days = product.getTrialPeriod();
            // Picks the plural form for the day count; the format call on the button then fills
            // that count into the chosen string.
            String trialText = getResources().getQuantityString(R.plurals.days, days);
            String fullPrice = BillingManager.getInstance().getPriceString(
                    product.getProductId(),
                    dialogView.getContext()
            );
            String buyText;
            int subscrPeriodDays = product.getPeriod();
            // Periods map to labels in whole 30-day months: 365 gives per_year, 180 gives
            // per_months with 6, 45 gives per_month, 7 gives per_week, and 14 (0 months, not 7)
            // gives per_day.
            if (subscrPeriodDays >= 30 * 12) {
                buyText = getString(R.string.per_year);
            } else {
                int subscrMonths = subscrPeriodDays / 30;
                if (subscrMonths > 1) {
                    buyText = getString(R.string.per_months, subscrMonths);
                } else if (subscrMonths == 1) {
                    buyText = getString(R.string.per_month);
                } else {
                    if (subscrPeriodDays == 7) {
                        buyText = getString(R.string.per_week);
                    } else {
                        buyText = getString(R.string.per_day);
                    }
                }
            }
            buyButton.setText(
                    getString(R.string.try_format, String.format(Locale.US, trialText, days))
            );
            // Without a price the label is hidden instead of showing an empty amount.
            if (TextUtils.isEmpty(fullPrice)) {
                priceLabel.setVisibility(View.GONE);
            } else {
                priceLabel.setText(
                        getString(R.string.try_format_price, fullPrice, buyText)
                );
                priceLabel.setVisibility(View.VISIBLE);
            }
            introLabel.setText(R.string.subs_get_free);
        } else {
            priceLabel.setVisibility(View.GONE);

            if (product != null) {
                String fullPrice = BillingManager.getInstance().getPriceString(
                        product.getProductId(),
                        dialogView.getContext()
                );
                String buyText;
                int subscrPeriodDays = product.getPeriod();
                // The same period-to-label mapping as in the trial branch; change both together.
                if (subscrPeriodDays >= 30 * 12) {
                    buyText = getString(R.string.per_year);
                } else {
                    int subscrMonths = subscrPeriodDays / 30;
                    if (subscrMonths > 1) {
                        buyText = getString(R.string.per_months, subscrMonths);
                    } else if (subscrMonths == 1) {
                        buyText = getString(R.string.per_month);
                    } else {
                        if (subscrPeriodDays == 7) {
                            buyText = getString(R.string.per_week);
                        } else {
                            buyText = getString(R.string.per_day);
                        }
                    }
                }
                // The button shows the price followed by the period label, such as the price
                // string and then the per_month text.
                buyButton.setText(
                        String.format(Locale.US, "%s %s", fullPrice, buyText)
                );
            } else {
                // Without a selected product the button falls back to a fixed HTML string.
                buyButton.setText(Html.fromHtml(getString(R.string.buy_subs_button)));
            }
            introLabel.setText(R.string.subs_get);
        }

        builder.setCancelable(false);

        // Sent each time the dialog is built, which includes rebuilding after a configuration
        // change.
        Analytics.reportEvent(String.format(Locale.US,
                "Extended subscription purchase popup dialog shown (%s)",
                source));

        Button continueButton = dialogView.findViewById(R.id.continue_with_ads_button);

        // Resource ids are positive, so 0 from the arguments means no override.
        if (buttonTextRes > 0) {
            continueButton.setText(buttonTextRes);
        }

        continueButton.setTypeface(
                TypefaceCache.loadTypeface(getActivity(),
                        "OpenSans-Regular.ttf"));
        continueButton.setOnClickListener(view -> {
            closeWithEvent("Not now");
        });

        builder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            // Back produces a down and an up event; acting only on ACTION_UP runs the actions once
            // per press.
            if ((keyCode ==  KeyEvent.KEYCODE_BACK))
            {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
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
            }
            // Returning false leaves the key event unconsumed in every case, including after
            // closeWithEvent.
            return false;
        });
        // prevent dialog from being closed on outside taps
        Dialog dialog =  builder.create();
        // The outside-tap rule sits on the created dialog, so an outside tap does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public interface OnCloseListener {
        void onClosed();
    }
}
