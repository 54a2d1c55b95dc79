/*
 * Shows a full-screen ad, either a bundled video or a still image held for 15 seconds, behind a
 * countdown that grants a reward once 6 seconds or less remain and marks the ad completed when the
 * countdown runs out or the video ends. One CountDownTimer drives the progress bar, the timeout
 * label and the reward. remainingMillis is saved on every tick so that pause and resume can pick
 * up where they left off. Closing before the reward asks whether to resume or skip. Tapping
 * subscribe pauses the ad and opens the subscribe dialog, and local purchase broadcasts either
 * resume or dismiss it. The AdsListener hears of view creation, reward, completion, purchase start
 * and dismissal.
 */
package com.zenvivex.patephone.infrastructure.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.TypefaceCache;
import com.zenvivex.patephone.model.SubscriptionInfo;
import com.zenvivex.patephone.model.SubscriptionProduct;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.purchase.SubscribeDialog;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CustomAdsDialogFragment extends DialogFragment
        implements MediaPlayer.OnCompletionListener {

    public static final String TAG = CustomAdsDialogFragment.class.getSimpleName();
    /**
     * Set once by grantReward; it decides whether the close button dismisses at once or first asks
     * the user to resume or skip.
     */
    private boolean rewardEarned = false;
    private boolean adCompleted = false;
    private boolean isVideo;
    private int resourceId;
    /**
     * Last millisUntilFinished from a tick. It stays 0 until the first tick, which is how the
     * prepare listener tells a fresh start from a re-prepare.
     */
    private long remainingMillis = 0;
    private CountDownTimer countDownTimer;
    /**
     * Set only for video, by the prepare listener; it stays null for images, so pause and resume
     * then touch only the timer.
     */
    private MediaPlayer mediaPlayer;
    private ProgressBar progressBar;
    private CustomFontTextView timeoutLabel;
    /**
     * Full length of the ad and the denominator in updateProgress, so it must be set before the
     * first startCountdown call.
     */
    private long durationMillis;
    private AdsListener listener;

    private VideoView videoView;

    /**
     * dismiss() leads to onDismiss, which unregisters the receivers and notifies the listener, so
     * every stop path ends there.
     */
    private void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        dismiss();
    }

    private void onAdCompleted() {
        // A video's truncated countdown ends before the video does; the ad completes once.
        if (adCompleted) return;
        adCompleted = true;
        // Lifts the lock set in onCreateView, so back or an outside tap can now close the dialog.
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);

        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * The timer is nulled rather than kept; resumePlayback builds a fresh one from
     * remainingMillis.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Reports the reward at most once, however many ticks fall within the last 6 seconds.
     */
    private void grantReward() {
        if (!rewardEarned) {
            rewardEarned = true;

            if (listener != null) {
                listener.onRewardGranted();
            }
        }
    }

    /**
     * Once the reward is earned, closing ends the ad at once; before that, the ad is paused and a
     * confirmation dialog offers to resume or skip.
     */
    private void onCloseClicked() {
        if (rewardEarned) {
            stopPlayback();
        } else {
            // Without a main activity to host the dialog, the click does nothing and playback
            // keeps running.
            final MainActivity activity = PatephoneApplication.getMainActivity();
            if (activity == null) {
                return;
            }

            pausePlayback();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.ads_not_finished_title);
            builder.setMessage(R.string.ads_not_finished_message);
            // The user must pick resume or skip; a cancelled dialog would leave the ad paused with
            // no timer.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.resume, (dialog, which) -> resumePlayback());
            builder.setNegativeButton(R.string.skip, (dialog, which) -> stopPlayback());
            builder.show();
        }
    }

    private void resumePlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }

        // The conversion truncates: 7950 ms left resumes as a 7 second countdown.
        long durationLeft = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);

        // startCountdown's first updateProgress divides by the full-length field, so the bar
        // resumes in place: with 15000 total and 7000 left it shows 53.
        startCountdown(durationLeft);
    }

    /**
     * Registered for "purchase_cancelled" in onCreateView and removed in onDismiss.
     */
    private BroadcastReceiver purchaseCancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumePlayback();
        }
    };

    /**
     * A "purchase_started" broadcast ends the ad and dismisses the dialog.
     */
    private BroadcastReceiver purchaseStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback();
        }
    };

    private void unregisterReceivers() {
        Context context = getContext();

        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(purchaseCancelledReceiver);

            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(purchaseStartedReceiver);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onAdCompleted();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Receivers are removed before the listener is told, on every path that closes the dialog.
        unregisterReceivers();

        if (listener != null) {
            listener.onDismissed();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    /**
     * The resource, its kind and the listener are assigned directly on the instance rather than
     * passed through an arguments Bundle.
     */
    public static CustomAdsDialogFragment newInstance(
            int resourceId, boolean isVideo, AdsListener listener) {
        CustomAdsDialogFragment fragment = new CustomAdsDialogFragment();

        fragment.resourceId = resourceId;
        fragment.isVideo = isVideo;
        fragment.listener = listener;

        return fragment;
    }

    private void startPurchase(final String source) {
        // The ad is paused first, so the countdown does not run on while the subscribe dialog is
        // open.
        pausePlayback();

        if (listener != null) {
            listener.onPurchaseStarted();
        }

        showContinueDialog(source);
    }

    private void showContinueDialog(final String source) {
        final MainActivity activity = PatephoneApplication.getMainActivity();

        if (activity != null) {
            // resumePlayback is handed to the subscribe dialog as its final argument.
            SubscribeDialog.newInstance(
                    source,
                    false,
                    R.string.continue_with_ads,
                    true,
                    false,
                    this::resumePlayback
            ).show(activity.getSupportFragmentManager(), SubscribeDialog.TAG);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_custom_ads, container, false);

        Button subscribe = view.findViewById(R.id.subscribe_button);
        subscribe.setTypeface(TypefaceCache.loadTypeface(getContext(), "OpenSans-Bold.ttf"));
        subscribe.setOnClickListener(v -> {
            // The purchase source records whether the ad was a video or an image.
            String source = isVideo
                    ? "Custom ads (video)"
                    : "Custom ads (image)";

            startPurchase(source);
        });

        // close button
       final ImageButton close = view.findViewById(R.id.close_button);
        close.setOnClickListener(v -> onCloseClicked());

        timeoutLabel = view.findViewById(R.id.ads_reward_timeout_label);
        progressBar = view.findViewById(R.id.progress_bar);

        // The dialog can't be cancelled until the ad has finished.
        setCancelable(false);

        if (isVideo) {
            videoView = view.findViewById(R.id.video_view);
            videoView.setVisibility(View.VISIBLE);

            videoView.setOnCompletionListener(this);
            videoView.setKeepScreenOn(true);

            // Builds an android.resource URI from this app's package and the raw resource id.
            String path = "android.resource://" + view.getContext().getPackageName() + "/" + resourceId;
            videoView.setVideoPath(path);
            videoView.setOnPreparedListener(mp -> {
                mediaPlayer = mp;
                durationMillis = videoView.getDuration();

                // A non-zero remainingMillis means ticks already ran, so the video seeks to the
                // elapsed position: 30000 duration with 12000 left seeks to 18000.
                if (remainingMillis > 0) {
                    videoView.seekTo((int) (durationMillis - remainingMillis));
                } else {
                    // Whole seconds only: a 30500 ms video gets a 30 second countdown.
                    startCountdown(durationMillis / 1000);
                    videoView.start();
                }

            });

            videoView.requestFocus();
        } else {
            ImageView adsImage = view.findViewById(R.id.image_view);

            adsImage.setImageResource(resourceId);
            adsImage.setVisibility(View.VISIBLE);
            adsImage.requestFocus();

            // duration is 15 sec. for image ads
            durationMillis = TimeUnit.SECONDS.toMillis(15);
            // durationMillis is set on the line before, because startCountdown calls
            // updateProgress, which divides by it.
            startCountdown(15);
        }

        Context context = view.getContext();

        SubscriptionInfo subsInfo = UserSessionManager.getInstance().getSubscription();
        // With no subscription info the trial has not been used, so the trial offer is shown.
        boolean trialUsed = subsInfo != null && subsInfo.isTrialUsed();

        CustomFontTextView title = view.findViewById(R.id.subs_title_label);
        CustomFontTextView buttonLabel = view.findViewById(R.id.subs_price_label);

        // With the trial used, the label shows the cheapest SKU price. A price of 0 means the
        // store details are not loaded yet and is skipped.
        if (trialUsed) {
            title.setText(R.string.audiobooks_subscription);

            List<SubscriptionProduct> availableSkus = BillingManager.getInstance().getSkus();

            if (availableSkus != null && availableSkus.size() > 0) {
                double minPrice = Double.MAX_VALUE;
                String productId = null;

                for (SubscriptionProduct sku : availableSkus) {
                    double price = BillingManager.getInstance()
                            .getPriceAmount(sku.getProductId(), context);

                    // Picks the lowest positive price: prices 4.99, 0 and 2.99 pick the SKU priced
                    // at 2.99.
                    if (price > 0 && price < minPrice) {
                        minPrice = price;
                        productId = sku.getProductId();
                    }
                }

                // Stays at MAX_VALUE when no SKU has a known price, and the price label is then
                // hidden.
                if (minPrice < Double.MAX_VALUE) {
                    // The label uses the store's formatted price string for the chosen SKU, not
                    // the number compared above.
                    String price = BillingManager.getInstance().getPriceString(productId, context);

                    String buttonText = String.format(
                            Locale.getDefault(), "%s %s",
                            context.getString(R.string.price_from),
                            price);

                    buttonLabel.setText(buttonText);
                }
                else {
                    buttonLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                buttonLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            title.setText(R.string.audiobooks_trial);
            SubscriptionProduct trialSubscription = BillingManager.getInstance().getSelectedSku();

            if (trialSubscription != null) {
                // Turned into a period phrase: 365 gives the one-year phrase, 90 gives 3 months,
                // 14 gives 2 weeks, 7 gives the per-week string, and 5 gives 5 days.
                int duration = trialSubscription.getPeriod();
                String price = BillingManager.getInstance()
                        .getPriceString(trialSubscription.getProductId(), context);

                int trialDays = trialSubscription.getTrialPeriod();
               String defaultButtonText = "";

                // With no price or a period of 0, defaultButtonText stays empty and the label's
                // second line is blank.
                if (price != null && duration > 0) {
                    String period;

                    if (duration >= 30 * 12) {
                        period = context.getResources().getQuantityString(R.plurals.years, 1);
                    } else {
                        int monthsCount = duration / 30;
                        int weeksCount = duration / 7;
                        int daysCount = duration;

                        if (monthsCount >= 1) {
                            period = context.getResources().getQuantityString(
                                    R.plurals.months, monthsCount, monthsCount);
                        } else if (weeksCount >= 1) {
                            if (weeksCount == 1) {
                                period = context.getString(R.string.per_week);
                            } else {
                                period = context.getResources().getQuantityString(R.plurals.weeks, weeksCount, weeksCount);
                            }
                        } else {
                            period = context.getResources().getQuantityString(R.plurals.days, daysCount, daysCount);
                        }
                    }

                    defaultButtonText = context.getString(R.string.try_format_price, price, period);
                }

                // The plural form is chosen by trialDays, and String.format then fills in the
                // count using Locale.US digits.
                String trialText = context.getResources().getQuantityString(R.plurals.days, trialDays);
                String formatted = String.format(Locale.US, trialText, trialDays);
                String buttonText = context.getString(R.string.button_activate_with_trial, formatted);

                // The label has two lines: the free-days phrase with the activation text, then the
                // price-per-period text.
                String priceText = String.format(
                        Locale.getDefault(),
                        "%s %s\n%s",
                        context.getString(R.string.first_free_days),
                        buttonText,
                        TextUtils.isEmpty(defaultButtonText) ? "" : defaultButtonText);

                buttonLabel.setText(priceText);

            }
            else {
                buttonLabel.setVisibility(View.INVISIBLE);
            }
        }

        if (listener != null) {
            // Called after the views are filled and the countdown has started.
            listener.onViewCreated();
        }

        // Registered each time the view is created; onDismiss unregisters both receivers.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(purchaseCancelledReceiver, new IntentFilter("purchase_cancelled"));

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(purchaseStartedReceiver, new IntentFilter("purchase_started"));

        return view;
    }

    private void updateProgress(long millisUntilFinished) {
        // Elapsed share of the full length, for example 15000 total and 9000 left gives 0.4, so
        // the bar shows 40.
        float percents = (durationMillis - millisUntilFinished) / (float) durationMillis;
        progressBar.setProgress((int) (percents * 100));

        // The reward is granted once 6 seconds or less are left.
        int eligibleAfterSec = 6;
        // Truncated to whole seconds, so 6999 ms counts as 6 and already earns the reward.
        int timeLeft = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        if (timeLeft <= eligibleAfterSec) {
            timeoutLabel.setVisibility(View.INVISIBLE);
            grantReward();
        } else {
            String timeoutString =
                    timeoutLabel.getContext().getString(R.string.ads_reward_timeout_format, timeLeft - eligibleAfterSec);

            timeoutLabel.setText(timeoutString);
        }
    }

    private void startCountdown(long durationSec) {
        // This local shadows the field; the field keeps the ad's full length for progress.
        long durationMillis = TimeUnit.SECONDS.toMillis(durationSec);
        // Draws the bar and label at once, so they are correct before the first tick 100 ms later.
        updateProgress(durationMillis);

        if (countDownTimer != null) {
            // Cancels any earlier timer, so that two timers never tick together.
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(durationMillis, 100) {
            @Override
            public void onFinish() {
                // Forces the bar to 100 and grants the reward if no tick did, before the ad
                // completes.
                updateProgress(0);
                onAdCompleted();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Saved so that a pause or a re-prepared video can continue from this point.
                remainingMillis = millisUntilFinished;
                updateProgress(millisUntilFinished);
            }
        };

        countDownTimer.start();
    }
}
