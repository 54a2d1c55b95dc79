package com.zenvivex.patephone.ui.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.counters.AddFreeTimeCounter;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.sync.LocalStorage;

/**
 * Playback start dialog.
 * It's displayed to offer earning some free time by looking at ads.
 */
public class ResumePlaybackDialogFragment extends DialogFragment {
    // tag
    public static final String TAG = ResumePlaybackDialogFragment.class.getSimpleName();

    // countdown before automatic playback
    private CountDownTimer timer;
    // flag to start play after 7 seconds
    private boolean autoPlay = true;

    /**
     * Starts playing the currently opened book
     * @param context current context
     */
    private void startPlayback(Context context) {
        // Without a current book, nothing is started.
        Book book = LocalStorage.getInstance().getCurrent(context);
        if (book == null) return;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("player.play");
        intent.putExtra("book", book);
        intent.putExtra("playWhenReady", true);
        // A foreground-service start, so the player can start from the background on newer Android
        // versions.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sets the dialog style
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WatchAdsDialog);
    }

    /**
     * Method overrode to discard timer
     * @param dialog dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling here stops a pending countdown from firing onFinish() after the dialog is
        // gone.
        if (timer != null) timer.cancel();
    }

    /**
     * Inflate dialog contents
     * @param inflater layout inflater
     * @param container view container
     * @param savedInstanceState saved bundle
     * @return dialog view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_resume_playback_overlay, container, false);

        TextView removeAdsLabel = rootView.findViewById(R.id.remove_ads_label);
        // Free time left plus 600, divided by 60 with truncation: 300 gives 15, 330 also gives 15.
        int minutes = (AdsManager.getInstance().getFreeTimeLeft() + 60 * 10) / 60;
        removeAdsLabel.setText(Html.fromHtml(getString(
                R.string.to_remove_ads_for,
                getResources().getQuantityString(R.plurals.minutes, minutes, minutes))
        ));

        final ProgressBar progressBar = rootView.findViewById(R.id.playback_start_progress);
        progressBar.setProgress(0);
        // A 7000 ms countdown that ticks every 100 ms.
        final int countdownTime = 7000;
        timer = new CountDownTimer(countdownTime, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed share as a percentage: with 3500 ms left, (7000 − 3500) / 7000 gives 50.
                int progress = (int) (100.0f * (countdownTime - millisUntilFinished) / countdownTime);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                // autoPlay is cleared in onSaveInstanceState(), so after state is saved the
                // countdown end neither calls dismiss() nor starts playback.
                if (autoPlay) {
                    dismiss();
                    startPlayback(rootView.getContext());
                }
            }
        };

        rootView.findViewById(R.id.play_button)
                .setOnClickListener(view -> {
                    timer.cancel();
                    dismiss();
                    startPlayback(view.getContext());
                });
        rootView.findViewById(R.id.watch_ads_button)
                .setOnClickListener(view -> {
                    timer.cancel();
                    // The activity is captured before dismiss(), so the reward callback can still
                    // reach it later; a null activity skips showing a new dialog.
                    final AppCompatActivity activity = (AppCompatActivity) getActivity();
                    dismiss();
                    AdsManager.getInstance().showRewardedAd(() -> {
                        // After each reward a new dialog is shown and the counter rises. Once it
                        // reaches 6, it resets to 0 and no dialog is shown, so at most six dialogs
                        // follow in a row.
                        if (AdsManager.resumeDialogsInRow < 6) {
                            if (activity == null) {
                                return;
                            }

                            AdsManager.resumeDialogsInRow += 1;

                            final DialogFragment fragment = new ResumePlaybackDialogFragment();
                            try {
                                // Any failure while showing the next dialog is swallowed.
                                fragment.show(activity.getSupportFragmentManager(),
                                        ResumePlaybackDialogFragment.TAG);
                            } catch (Throwable e) {
                                // ignore
                            }
                        } else {
                            AdsManager.resumeDialogsInRow = 0;
                        }
                    });
                    // analytics click on the button "watch ads to add free time" on the playback
                    // dialog (count add time clicks)
                    AddFreeTimeCounter.Snapshot snapshot = AddFreeTimeCounter.getInstance().nextSnapshot();
                    Analytics.reportAddTimeButtonPressed("Next add time popup",
                            snapshot.dayCount,
                            snapshot.dailyClicks,
                            snapshot.totalClicks);
                    AddFreeTimeCounter.getInstance().save(snapshot);
                });

        // setClipToOutline() exists only from API 21; older devices skip outline clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = rootView.findViewById(R.id.progress_bar_container);
            view.setClipToOutline(true);
        }

        timer.start();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on, the countdown end no longer starts playback.
        autoPlay = false;
    }
}
