/*
 * Offers one book for in-app purchase inside a dialog built on SubscribeDialog. The product id is
 * the package name, then ".book.", then the book id; BillingManager supplies its price, and the
 * buy button appears only when a price string exists. Prices may arrive later, so a local
 * broadcast receiver registered in onResume and removed in onPause reruns the price update on
 * "skus-loaded". The book, source and listener are set only by newInstance, as plain fields.
 */
package com.zenvivex.patephone.ui.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.counters.DialogCounter;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.Locale;

public class BookPurchaseDialogFragment extends SubscribeDialog {
    public static final String TAG = BookPurchaseDialogFragment.class.getSimpleName();

    /**
     * A plain field, not stored in arguments, so a recreated dialog has no listener and "Not now"
     * then only dismisses.
     */
    private OnNotNowListener listener;
    private Book book;
    private View buyButtonHolder;
    private CustomFontTextView buyButtonHeader;
    private CustomFontTextView priceLabel;
    /**
     * Caps price updates: onCreateDialog's call takes it from 0 to 1, the first broadcast sees 1
     * and calls again, taking it to 2, and any later broadcast sees 2 and does nothing.
     */
    private int refreshCount = 0;

    private BroadcastReceiver skusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A price still unknown starts another load, and so another broadcast; refreshCount
            // stops that after the first refresh.
            if (refreshCount < 2) updateBookPrice();
        }
    };

    /**
     * This runs on creation and again on the first "skus-loaded" broadcast. It does nothing without
     * an activity or a book.
     */
    private synchronized void updateBookPrice() {
        // The increment stops at 2, so the counter never exceeds the value the receiver checks.
        if (refreshCount < 2) refreshCount++;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (book == null) {
            return;
        }
        // For book id 42 in package p, this yields "p.book.42"; the buy click builds the same
        // string, so the two must stay in step.
        String currentProduct = activity.getPackageName()
                + ".book."
                + book.getId();

        String fullPrice = BillingManager.getInstance().getPriceString(currentProduct, activity);

        // A null or empty price hides both the header and the button, so the book cannot be bought
        // until a price is known.
        if (TextUtils.isEmpty(fullPrice)) {
            buyButtonHolder.setVisibility(View.GONE);
            buyButtonHeader.setVisibility(View.GONE);
        } else {
            buyButtonHeader.setVisibility(View.VISIBLE);
            buyButtonHolder.setVisibility(View.VISIBLE);
            priceLabel.setText(fullPrice);
        }
    }

    @Override
    public void onPause() {
        // This removes the receiver that onResume() registers.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Pairs with the registration in onResume, so broadcasts sent while paused are not
            // received.
            LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(skusReceiver);
        }

        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AdsDialog);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_book_purchase, null);

        ((CustomFontTextView) dialogView.findViewById(R.id.intro_label))
                .setText(Html.fromHtml(getString(R.string.feature_available_purchase_subs_only)));
        ((CustomFontTextView) dialogView.findViewById(R.id.subintro_label))
                .setText(Html.fromHtml(getString(R.string.features)));
        // purchaseButtonsContainer is inherited from SubscribeDialog and is set from this layout.
        purchaseButtonsContainer = dialogView.findViewById(R.id.purchase_buttons_container);
        buyButtonHolder = dialogView.findViewById(R.id.buy_button_holder);
        buyButtonHolder.setOnClickListener((view -> {
                    dismiss();

                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    if (activity != null) {
                        String currentProduct = activity.getPackageName()
                                + ".book."
                                + book.getId();
                        BillingManager.getInstance().launchPurchase(currentProduct,
                                "inapp",
                                activity,
                                source);
                        // The snapshot holds the counts including this click; it is reported first
                        // and persisted afterwards.
                        DialogCounter.Snapshot snapshot = DialogCounter.getInstance().nextPrimarySnapshot();
                        Analytics.reportBuyBookButton(
                                String.format(Locale.US,
                                        "Purchase dialog (%s)", source),
                                currentProduct,
                                snapshot.dayCount,
                                snapshot.dailyClicks,
                                snapshot.totalClicks
                        );
                        DialogCounter.getInstance().savePrimary(snapshot);
                    }
                }));
        buyButtonHeader = dialogView.findViewById(R.id.buy_button_header_label);
        priceLabel = dialogView.findViewById(R.id.book_price_label);

        // Must come after the three view lookups above, since updateBookPrice writes to those
        // views.
        updateBookPrice();

        dialogView.findViewById(R.id.not_now_button)
                .setOnClickListener(view -> {
                    dismiss();
                    // The listener is optional; without one the button only closes the dialog.
                    if (null != listener) listener.onNotNow();
                });

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The filter's action string must match the one the billing side broadcasts once
            // prices load.
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(skusReceiver, new IntentFilter("skus-loaded"));
        }
    }

    public static BookPurchaseDialogFragment newInstance(String source,
                                                         Book book,
                                                         OnNotNowListener listener) {
        BookPurchaseDialogFragment fragment = new BookPurchaseDialogFragment();
        fragment.setListener(listener);
        // source is an inherited field; the buy click wraps it again as "Purchase dialog (...)" in
        // its analytics label.
        fragment.source = "Subscription and book purchase popup dialog (" + source + ")";
        fragment.book = book;
        return fragment;
    }

    private void setListener(OnNotNowListener listener) {
        this.listener = listener;
    }

    public interface OnNotNowListener {
        void onNotNow();
    }
}
