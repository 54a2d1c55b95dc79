/*
 * Drives the book player screen: it reads a book from the fragment arguments, wires controls whose
 * clicks become local "player.command" broadcasts or service intents, and keeps the views in step
 * with broadcasts coming back from the player service, the download service and account-state
 * events. Playback position and duration live in durationSeconds and positionSeconds, which the
 * position receiver and the seek bar listener share, and the seeking flag stops incoming positions
 * from overwriting a drag in progress. Access rules (subscription, purchase, free period) decide
 * which controls are dimmed, whether the banner and free-time counter show, and whether a paywall
 * opens. Receivers are registered at the end of onViewCreated, after the view fields they touch
 * are assigned, and unregistered in onDestroyView.
 */
package com.zenvivex.patephone.ui.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.counters.AddFreeTimeCounter;
import com.zenvivex.patephone.counters.PlayButtonCounter;
import com.zenvivex.patephone.storage.BookmarkDatabase;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.helpers.TypefaceCache;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookResponse;
import com.zenvivex.patephone.model.Chapter;
import com.zenvivex.patephone.model.ChapterList;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.purchase.BookPurchaseDialogFragment;
import com.zenvivex.patephone.ui.purchase.SubscribeDialog;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.exoplayer2.Player;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerFragment extends Fragment {
    public static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * Replaced by a freshly fetched copy in loadBook, so lambdas and receivers read whichever book
     * is current when they run, not the one present at creation.
     */
    private Book book;
    private CustomFontTextView chapterLabel;
    private TextView currentTimeView;
    private TextView remainTimeView;
    private SeekBar progressSeekBar;
    private ImageButton playToggleButton;
    /**
     * Stays null until loadChapters gets a non-empty list; while null the chapter buttons are
     * invisible and the chapter label is left as it is.
     */
    private ChapterList chapters = null;
    private ImageButton timerImageButton;
    private Button timerButton;
    private ImageButton bookmarkButton;
    private ImageButton previousChapterButton;
    private ImageButton nextChapterButton;
    private LoadingIndicator downloadButton;
    private FrameLayout adContainer;
    /**
     * Set in onPause and cleared in onResume; showPaywall returns early while it is true, so no
     * dialog is opened while the screen is not resumed.
     */
    private boolean paused = false;
    private View freeTimeBubble;
    /**
     * True from the moment the bubble is shown until its 10-second timer fires or the user taps
     * it; while true, hideFreeTimeBubble returns at once, so calls from updatePlayerControls in
     * that window cannot cut the bubble short.
     */
    private boolean bubbleBusy = false;
    private Handler handler;
    private Runnable hideBubbleRunnable;
    private View adsTimerLayout;
    private CustomFontTextView adsTimeLabel;
    private ImageView emojiView;
    private CustomFontTextView addTimeButton;

    /**
     * Fades the bubble out while shrinking it to 40% over 400 ms, then sets it GONE when the
     * animation ends. It also cancels the pending auto-hide so that runnable cannot fire again
     * later. Nothing happens if the bubble is not visible.
     */
    private synchronized void hideFreeTimeBubble() {
        if (bubbleBusy) return;
        if (freeTimeBubble.getVisibility() == View.VISIBLE) {
            freeTimeBubble.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            freeTimeBubble.setVisibility(View.GONE);
                        }
                    });
            // The handler and runnable are created only in showFreeTimeBubble, so both are null if
            // this screen never showed the bubble.
            if (handler != null && hideBubbleRunnable != null) {
                handler.removeCallbacks(hideBubbleRunnable);
            }
        }
    }

    /**
     * One-shot completion hook for loadBook, called after a success and after a failure alike.
     */
    private interface PlayerCallback {
        void onDone();
    }

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the progress bar.
     */
    private boolean seeking;
    /**
     * The receivers never let this drop below book.getDuration(); for example, if the player
     * reports 3500 and the book says 3600, 3600 is kept.
     */
    private int durationSeconds;
    /**
     * Last position reported by the player, or the stored play progress when the view was created.
     */
    private int positionSeconds;

    /**
     * Registered only for this book's progress and state action names, so broadcasts for other
     * books never reach it.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int bookId = book.getId();
            if (DownloadManager.getProgressAction(bookId).equals(action)) {
                if (downloadButton != null) {
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    downloadButton.setProgress(progress);
                }
            } else if (DownloadManager.getStateAction(bookId).equals(action)) {
                if (downloadButton != null) {
                    // A missing state extra counts as false, which puts the button back into state
                    // 0.
                    boolean status = intent.getBooleanExtra("dlmgr.dlst", false);
                    if (status) {
                        downloadButton.setState(2);
                    } else {
                        downloadButton.setState(0);
                    }
                }
            }
        }
    };

    /**
     * Handles four player actions: play state, position, duration and service start, updating the
     * play icon, time labels, seek bar and chapter label.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("playerStateChanged".equals(action)) {
                int state = intent.getIntExtra("playerState", Player.STATE_IDLE);
                // Idle, ended and ready without playWhenReady show the play icon
                boolean playWhenReady = intent.getBooleanExtra("playWhenReady", true);
                if (state == Player.STATE_ENDED || state == Player.STATE_IDLE
                        || (state == Player.STATE_READY && !playWhenReady)) {
                    playToggleButton.setImageResource(R.drawable.ic_player_play);
                    playToggleButton.setContentDescription(getString(R.string.play));
                    // When playback ends for a book that is not streamable, the subscribe dialog
                    // with the continue-with-ads option opens, unless the screen is paused.
                    if (state == Player.STATE_ENDED && !book.isStreamable()) {
                        showPaywall(true, "Player ended");
                    }
                } else {
                    playToggleButton.setImageResource(R.drawable.ic_player_pause);
                    playToggleButton.setContentDescription(getString(R.string.pause));
                }
            } else if ("playerPositionChanged".equals(action)) {
                long seconds = intent.getLongExtra("seconds", 0);
                // The duration extra is optional here; without it the previous duration is kept,
                // then raised to the book's duration if lower.
                if (intent.hasExtra("duration_seconds")) {
                    durationSeconds = (int)intent.getLongExtra("duration_seconds", 0);
                }
                if (durationSeconds < book.getDuration()) {
                    durationSeconds = book.getDuration();
                }
                positionSeconds = (int)seconds;
                // During a drag the position is still stored but the views are not touched, so the
                // thumb and labels follow the finger rather than playback.
                if (!seeking) {
                    currentTimeView.setText(Utils.formatDuration(positionSeconds));
                    progressSeekBar.setProgress(positionSeconds);
                    if (durationSeconds > 0) {
                        // Remaining time is duration minus position, e.g. 3600 − 600 gives 3000
                        // seconds.
                        remainTimeView.setText(Utils.formatDuration(durationSeconds - positionSeconds));
                    }
                    updateChapterLabel();
                }
            } else if ("playerDurationChanged".equals(action)) {
                durationSeconds = (int)intent.getLongExtra("seconds", 0);
                if (durationSeconds < book.getDuration()) {
                    durationSeconds = book.getDuration();
                }
                if (durationSeconds > 0) {
                    progressSeekBar.setMax(durationSeconds);
                    remainTimeView.setText(Utils.formatDuration(durationSeconds - positionSeconds));
                } else {
                    progressSeekBar.setMax(positionSeconds);
                    remainTimeView.setText(Utils.formatDuration(0L));
                }
            } else if ("playerServiceStarted".equals(action)) {
                // Chapters that arrived before the service ran are handed to it now.
                if (chapters != null) {
                    sendChapters(context);
                }
                // The service reports whether it is already playing, so the icon is correct even
                // when no state broadcast has arrived yet.
                boolean playing = intent.getBooleanExtra("playerPlaying", false);
                if (playing) {
                    playToggleButton.setImageResource(R.drawable.ic_player_pause);
                    playToggleButton.setContentDescription(getString(R.string.pause));
                } else {
                    playToggleButton.setImageResource(R.drawable.ic_player_play);
                    playToggleButton.setContentDescription(getString(R.string.play));
                }
            }
        }
    };

    /**
     * A missing timestamp extra arrives as −1, which updateTimerLabel treats as no timer and shows
     * the timer icon.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("playerTimerChanged".equals(action) ||
                    "playerTimerReached".equals(action)) {
                long timestamp = intent.getLongExtra("playerTimerTimestamp", -1);
                updateTimerLabel(timestamp);
            }
        }
    };

    /**
     * Refreshes controls at once with the current book, then again once the book has been
     * re-fetched, since its purchase and free-period flags may have changed.
     */
    private final BroadcastReceiver subsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBook(PlayerFragment.this::updatePlayerControls);
            updatePlayerControls();
        }
    };

    /**
     * On the "fsc" action, recomputes access-driven controls and the free-time label.
     */
    private final BroadcastReceiver fscReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayerControls();
            updateAdsInfo();
        }
    };

    /**
     * Fetches the chapter list asynchronously; only a non-empty list replaces chapters, so an
     * empty, failed or unsuccessful response keeps whatever was there. The chapter buttons are
     * refreshed in every outcome.
     */
    private void loadChapters() {
        ApiClient.getInstance().getApi().getChapters(book.getId()).enqueue(new Callback<ChapterList>() {
            @Override
            public void onResponse(Call<ChapterList> call, Response<ChapterList> response) {
                if (response.isSuccessful()) {
                    ChapterList result = response.body();
                    if (result != null && result.getChapters() != null && result.getChapterCount() > 0) {
                        chapters = result;
                        // The list is kept even if the fragment is detached; it is then sent later
                        // when the player service announces it has started.
                        Activity activity = getActivity();
                        if (activity != null) {
                            sendChapters(activity);
                            updateChapterLabel();
                        }
                    }
                }
                updateChapterButtons();
            }

            @Override
            public void onFailure(Call<ChapterList> call, Throwable t) {
                updateChapterButtons();
            }
        });
    }

    /**
     * Hands book and chapters to the player service over a local broadcast; it is also called from
     * the service-started handler so a service that starts after the chapters arrived still
     * receives them.
     */
    private void sendChapters(Context context) {
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.set_chapters");
        intent.putExtra("book", book);
        intent.putExtra("chapters", chapters);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * With less than 7200 seconds of free time left, playback is force-paused and a rewarded ad is
     * shown; otherwise a toast reports the cap, 7200 seconds being 120 minutes.
     */
    private void addTime() {
        hideFreeTimeBubble();
        int freeTimeLeft = AdsManager.getInstance().getFreeTimeLeft();
        if (freeTimeLeft < 7200) {
            // Pausing is sent before the ad is requested so audio is stopped when the ad appears.
            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.force_pause");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            AdsManager.getInstance().showRewardedAd(null);
        } else {
            int minutes = (int)TimeUnit.SECONDS.toMinutes(7200);
            Toast.makeText(getActivity(), getString(R.string.still_have_unused_seconds, minutes), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always makes the ads timer layout visible first, even when remote config disables the
     * bubble. The bubble itself appears only while the Preferences flag is unset and no rewarded
     * ad is being offered; the flag is set straight away, so it shows once. It grows from 40% to
     * full size over 400 ms and hides itself 10 seconds later.
     */
    private synchronized void showFreeTimeBubble() {
        adsTimerLayout.setVisibility(View.VISIBLE);
        if (!RemoteConfigManager.showAdsInfoBubble) return;
        if (!Preferences.isBubbleShown(getActivity()) && !AdsManager.getInstance().shouldOfferRewardedAd()) {
            bubbleBusy = true;
            Preferences.setBubbleShown(true, getActivity());
            freeTimeBubble.setAlpha(0f);
            freeTimeBubble.setScaleX(0.4f);
            freeTimeBubble.setScaleY(0.4f);
            freeTimeBubble.setVisibility(View.VISIBLE);
            hideBubbleRunnable = () -> {
                bubbleBusy = false;
                hideFreeTimeBubble();
            };
            // A new Handler bound to the calling thread's looper replaces any earlier one.
            handler = new Handler();
            freeTimeBubble.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The 10-second countdown starts only after the grow animation ends,
                            // so the bubble is fully visible for the whole period.
                            handler.postDelayed(hideBubbleRunnable, TimeUnit.SECONDS.toMillis(10));
                        }
                    });
        } else {
            hideFreeTimeBubble();
        }
    }

    /**
     * Chooses the label text and emoji from the seconds of free time left: above 10 minutes shows
     * minutes with ic_ads_many, 2 to 10 minutes shows minutes with ic_ads_10, exactly zero shows
     * the right-now text with ic_ads_0, and anything else shows seconds with ic_ads_2. For
     * example, 605 seconds gives freeMinutes 10 and reads as 10 minutes, rounded down.
     */
    private void updateAdsInfo() {
        boolean fullAccess = AdsManager.getInstance().shouldOfferRewardedAd();
        int emojiResId = R.drawable.ic_ads_many;
        // When a rewarded ad is on offer, the label shows fixed text, the button becomes
        // remove-ads without an icon, and the emoji stays ic_ads_many.
        if (!fullAccess) {
            int freeTimeLeft = AdsManager.getInstance().getFreeTimeLeft();
            int freeMinutes = freeTimeLeft / 60;
            int freeSeconds = freeTimeLeft % 60;
            String adsTime;
            if (freeMinutes > 10) {
                adsTime = getString(R.string.ads_in_format, getResources().getQuantityString(R.plurals.minutes, freeMinutes, freeMinutes));
            } else if (freeMinutes >= 2) {
                adsTime = getString(R.string.ads_in_format, getResources().getQuantityString(R.plurals.minutes, freeMinutes, freeMinutes));
                emojiResId = R.drawable.ic_ads_10;
            } else if (freeMinutes == 0 && freeSeconds == 0) {
                adsTime = getString(R.string.ads_right_now);
                emojiResId = R.drawable.ic_ads_0;
            } else {
                emojiResId = R.drawable.ic_ads_2;
                // The quantity is the full freeTimeLeft, so 90 seconds is shown as 90 seconds
                // rather than one minute and thirty seconds.
                adsTime = getString(R.string.ads_in_format, getResources().getQuantityString(R.plurals.seconds, freeTimeLeft, freeTimeLeft));
            }
            adsTimeLabel.setText(adsTime);
            addTimeButton.setText(R.string.add_time);
            addTimeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_watch_ads, 0,0,0);
        } else {
            adsTimeLabel.setText(R.string.ads_will_be);
            addTimeButton.setText(R.string.player_ads_button_remove_ads);
            addTimeButton.setCompoundDrawables(null,null,null,null);
        }
        emojiView.setImageResource(emojiResId);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space in the layout so the other controls do
     * not shift.
     */
    private void updateChapterButtons() {
        if (chapters != null && chapters.getChapters() != null && chapters.getChapters().size() > 0) {
            previousChapterButton.setVisibility(View.VISIBLE);
            nextChapterButton.setVisibility(View.VISIBLE);
        } else {
            previousChapterButton.setVisibility(View.INVISIBLE);
            nextChapterButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The chapter lookup takes milliseconds, so 125 seconds is passed as 125000; an index of −1 or
     * a null chapter leaves the label unchanged.
     */
    private void updateChapterLabel() {
        if (chapters != null) {
            int chapterIndex = chapters.findChapterIndex(positionSeconds * 1000);
            if (chapterIndex != -1) {
                Chapter chapter = chapters.getChapter(chapterIndex);
                if (chapter != null) {
                    chapterLabel.setText(chapter.getName());
                }
            }
        }
    }

    /**
     * Full access here means an active subscription, a purchase or an active free period. With it,
     * the bubble and ads timer are hidden, timer, bookmark and download buttons are fully opaque,
     * and the banner container is gone. Without it those buttons are drawn at half alpha but stay
     * clickable, the banner shows, and any sleep timer is cleared.
     */
    private void updatePlayerControls() {
        boolean hasFullAccess = UserSessionManager.getInstance().isSubscriptionActive()
                || book.isPurchased() || book.hasActiveFreePeriod();
        if (adsTimerLayout != null) {
            if (hasFullAccess) {
                hideFreeTimeBubble();
                adsTimerLayout.setVisibility(View.GONE);
            } else {
                // In classic dialog mode the ads timer is hidden while a rewarded ad is offered;
                // every other path goes through showFreeTimeBubble, which makes it visible.
                if (RemoteConfigManager.useClassicDialog) {
                    if (AdsManager.getInstance().shouldOfferRewardedAd()) {
                        adsTimerLayout.setVisibility(View.GONE);
                    } else {
                        showFreeTimeBubble();
                    }
                } else {
                    showFreeTimeBubble();
                }
            }
        }
        if (timerImageButton != null) {
            timerImageButton.setAlpha(hasFullAccess ? 1f : 0.5f);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setAlpha(hasFullAccess ? 1f : 0.5f);
        }
        if (downloadButton != null) {
            downloadButton.setAlpha(hasFullAccess ? 1f : 0.5f);
        }
        if (hasFullAccess) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            // Clears the service's sleep timer and resets the label to the icon, so a timer set
            // earlier does not keep running without access.
            PlayerService.setTimer(0);
            updateTimerLabel(0);
        }
    }

    @Override
    public void onDestroyView() {
        // Receivers are removed here because they write to views of the layout being destroyed.
        Activity activity = getActivity();
        hideFreeTimeBubble();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(playerReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(timerReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(downloadReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(subsStateReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(fscReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // The timer value is read straight from PlayerService, and access and free-time labels are
        // recomputed, each time the screen returns.
        super.onResume();
        paused = false;
        updateTimerLabel(PlayerService.getTimerTimestamp());

        updatePlayerControls();
        updateAdsInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Assert.assertNotNull(args);
        book = (Book)args.getSerializable("book");
        Assert.assertNotNull(book);
    }

    /**
     * Counts only subscription or purchase, unlike updatePlayerControls, which also counts a free
     * period. Without access it opens the purchase dialog and returns false so the caller stops.
     */
    private boolean ensureAccess(String tracking) {
        boolean hasAccess = UserSessionManager.getInstance().isSubscriptionActive() || book.isPurchased();
        if (!hasAccess) {
            showPaywall(false, tracking);
        }
        return hasAccess;
    }

    /**
     * startPlayback is read in onViewCreated to decide whether playback begins immediately.
     */
    public static PlayerFragment newInstance(Book book, boolean startPlayback) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("startPlayback", startPlayback);
        if (book != null) {
            arguments.putSerializable("book", book);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Both listeners return true, consuming every touch and hover event on the root so none
        // fall through to views beneath this fragment.
        root.setOnTouchListener((v, event) -> {
            v.onTouchEvent(event);
            return true;
        });
        root.setOnHoverListener((v, event) -> {
            v.onHoverEvent(event);
            return true;
        });

        // A banner request is made on every view creation; the listener only reports events to
        // analytics and the ads manager.
        AdView banner = root.findViewById(R.id.banner);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Analytics.reportAdmobErrorEvent("Player banner failed to load", errorCode);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
                Analytics.reportAdmobEvent("Player banner clicked");
                AdsManager.getInstance().reportEvent("banner", "admob");
                // The application context is used for tracking, and both nulls are checked because
                // the callback can arrive after the fragment has detached.
                Context context = getContext();
                if (context != null) {
                    context = context.getApplicationContext();
                }
                if (context != null) {
                    Analytics.trackAdmobBannerClick(context, "player");
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Analytics.reportAdmobEvent("Player banner loaded");
                Context context = getContext();
                if (context != null) {
                    context = context.getApplicationContext();
                }
                if (context != null) {
                    Analytics.trackAdmobBannerShow(context, "player");
                }
            }

            @Override
            public void onAdClosed() {
            }
        });
        AdRequest.Builder builder = new AdRequest.Builder();
        banner.loadAd(builder.build());
        adContainer = root.findViewById(R.id.ad_container);

        root.findViewById(R.id.back_button).setOnClickListener((v) -> getParentFragmentManager().popBackStack());

        freeTimeBubble = root.findViewById(R.id.free_time_bubble);
        // The busy flag is cleared first; otherwise hideFreeTimeBubble would return early during
        // the 10-second window and the tap would do nothing.
        freeTimeBubble.setOnClickListener((v) -> {
            bubbleBusy = false;
            hideFreeTimeBubble();
        });

        adsTimerLayout = root.findViewById(R.id.ads_timer_layout);
        adsTimeLabel = root.findViewById(R.id.ads_time_label);
        emojiView = root.findViewById(R.id.emoji_view);
        addTimeButton = root.findViewById(R.id.add_time_button);
        // The click counter snapshot is reported and then saved. When a rewarded ad is offered it
        // is shown directly; otherwise addTime pauses playback and applies the two-hour cap.
        addTimeButton.setOnClickListener(v -> {
            AddFreeTimeCounter.Snapshot snapshot = AddFreeTimeCounter.getInstance().nextSnapshot();
            Analytics.reportAddTimeButtonPressed("Player", snapshot.dayCount, snapshot.dailyClicks, snapshot.totalClicks);
            AddFreeTimeCounter.getInstance().save(snapshot);
            if (AdsManager.getInstance().shouldOfferRewardedAd()) {
                AdsManager.getInstance().showRewardedAd(null);
            } else {
                addTime();
            }
        });

        ImageButton chaptersButton = root.findViewById(R.id.chapters_button);
        // chapters may still be null here and is passed to ContentsActivity as it is.
        chaptersButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ContentsActivity.class);
            intent.putExtra("contents", chapters);
            intent.putExtra("book", book);
            startActivity(intent);
        });

        previousChapterButton = root.findViewById(R.id.previous_chapter);
        previousChapterButton.setOnClickListener((v) -> {
            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.prev_chapter");
            intent.putExtra("book", book);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        nextChapterButton = root.findViewById(R.id.next_chapter);
        nextChapterButton.setOnClickListener((v) -> {
            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.next_chapter");
            intent.putExtra("book", book);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        ImageButton backwardButton = root.findViewById(R.id.backward);
        // Skips are sent as long seconds, −30 here and +30 on the forward button.
        backwardButton.setOnClickListener((v) -> {
            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.skip");
            intent.putExtra("seconds", -30L);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        ImageButton forwardButton = root.findViewById(R.id.forward);
        forwardButton.setOnClickListener((v) -> {
            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.skip");
            intent.putExtra("seconds", 30L);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        CustomFontTextView speedButton = root.findViewById(R.id.button_speed);
        // Speed rises by 0.25 per tap up to 3.0 and then wraps to 0.5; for example 3.0 + 0.25 =
        // 3.25, which exceeds 3.0 and becomes 0.5.
        speedButton.setOnClickListener((v) -> {
            float speed = Preferences.getSpeed(getActivity()) + 0.25f;
            if (speed > 3.0f) speed = 0.5f;
            Preferences.setSpeed(speed, getActivity());

            // The fractional part picks the format: 0 uses fract_0, 0.5 uses fract_1, and 0.25 or
            // 0.75 uses fract_2. Multiples of 0.25 are exact in float, so the equality test is
            // reliable.
            float frac = speed - (int)speed;
            ((CustomFontTextView)v).setText(getString(
                    frac > 0
                            ? frac == 0.5 ? R.string.player_speed_fract_1 : R.string.player_speed_fract_2
                            : R.string.player_speed_fract_0, speed));

            Intent intent = new Intent("player.command");
            intent.putExtra("player.command", "player.speed");
            intent.putExtra("speed", speed);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        // The initial label uses the stored speed with the same format rule as the click handler.
        float speed = Preferences.getSpeed(getActivity());
        float frac = speed - (int)speed;
        speedButton.setText(getString(
                frac > 0
                        ? frac == 0.5 ? R.string.player_speed_fract_1 : R.string.player_speed_fract_2
                        : R.string.player_speed_fract_0, speed));

        // Download button has custom implementation
        downloadButton = root.findViewById(R.id.button_download);
        // The theme-aware getColor overload exists only from API 23, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadButton.setTintColor(getResources().getColor(R.color.download_button_player_color, null));
            downloadButton.setDarkColor(getResources().getColor(R.color.download_button_player_dark_color, null));
        } else {
            downloadButton.setTintColor(getResources().getColor(R.color.download_button_player_color));
            downloadButton.setDarkColor(getResources().getColor(R.color.download_button_player_dark_color));
        }
        downloadButton.setOnClickListener(v -> {
            // Analytics is reported before the access check, so refused clicks are counted too.
            Analytics.reportDownloadButtonAction(book.isPurchased() ? "purchased" : "subscription", "Player screen");
            if (!ensureAccess("Player download button click")) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            // State 1 (downloading) sends the request again, which cancels the download, and
            // switches the button to 3. States 0 and 3 restart it
            // only for a streamable book with network, showing the stored progress. Any other
            // state does nothing.
            int state = book.getDownloadState(context);
            switch (state) {
                case 1:
                    Intent intent = new Intent(getActivity(), DownloadManager.class);
                    intent.setAction("dlmgr.download");
                    intent.putExtra("dlmgr.book", book);
                    context.startService(intent);
                    downloadButton.setState(3);
                    break;
                case 0:
                case 3:
                    if (book.isStreamable() && Utils.isNetworkAvailable(true, context)) {
                        if (!UserSessionManager.getInstance().isSubscriptionActive() && !book.isPurchased()) {
                            break;
                        }
                        Intent serviceIntent = new Intent(context, DownloadManager.class);
                        serviceIntent.setAction("dlmgr.download");
                        serviceIntent.putExtra("dlmgr.book", book);
                        context.startService(serviceIntent);
                        // The stored progress is shown at once so the ring does not start from
                        // zero before the first progress broadcast.
                        int progress = ProgressStore.getInstance().getDownProgress(book.getId());
                        downloadButton.setState(1);
                        downloadButton.setProgress(progress);
                    }
                    break;
            }
        });
        progressSeekBar = root.findViewById(R.id.progress_seekbar);
        // Background tint lists need API 21; 77 out of 255 alpha gives the track about 30%
        // opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(
                    ColorUtils.setAlphaComponent(getResources().getColor(R.color.text_primary), 77)));
        }
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds −1 unless the user has dragged since the last release; it is set only when
            // fromUser and seeking are both true, so programmatic setProgress calls never cause a
            // seek.
            private int seekPosition = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && seeking) {
                    seekPosition = progress;
                    currentTimeView.setText(Utils.formatDuration(seekPosition));
                    if (durationSeconds > 0) {
                        remainTimeView.setText(Utils.formatDuration(durationSeconds - seekPosition));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (seekPosition >= 0) {
                    // The new position is written to ProgressStore as well as sent to the player
                    // in a seek command.
                    ProgressStore.getInstance().setPlayProgress(book.getId(), seekPosition);
                    Intent intent = new Intent("player.command");
                    intent.putExtra("player.command", "player.seek");
                    intent.putExtra("book", book);
                    intent.putExtra("seconds", (long)seekPosition);
                    LocalBroadcastManager.getInstance(seekBar.getContext()).sendBroadcast(intent);
                    currentTimeView.setText(Utils.formatDuration(seekPosition));
                    if (durationSeconds > 0) {
                        remainTimeView.setText(Utils.formatDuration(durationSeconds - seekPosition));
                    }
                    // Reset so that a later touch without movement does not send the same seek
                    // again.
                    seekPosition = -1;
                }
            }
        });
        chapterLabel = root.findViewById(R.id.current_chapter_label);
        currentTimeView = root.findViewById(R.id.current_time);
        remainTimeView = root.findViewById(R.id.remain_time);
        playToggleButton = root.findViewById(R.id.play_toggle);
        // Always starts the service with playWhenReady true as a foreground service; unlike
        // startPlayback it does not set playerIgnoreBook.
        playToggleButton.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction("player.play");
            intent.putExtra("book", book);
            intent.putExtra("playWhenReady", true);
            ContextCompat.startForegroundService(context, intent);

            PlayButtonCounter.Snapshot snapshot = PlayButtonCounter.getInstance().nextSnapshot();
            Analytics.reportPlayButtonPressed("Player screen",
                    UserSessionManager.getInstance().isSubscriptionActive(), snapshot.dayCount,
                    snapshot.dailyClicks, snapshot.totalClicks, book.getId());
            PlayButtonCounter.getInstance().save(snapshot);
        });
        timerImageButton = root.findViewById(R.id.button_timer_image);
        // Opening the timer needs subscription or purchase; the text button below skips that check
        // and is visible only while a timer is running.
        timerImageButton.setOnClickListener(v -> {
            if (!ensureAccess("Timer button click")) {
                return;
            }
            Intent intent = new Intent(v.getContext(), TimerActivity.class);
            startActivity(intent);
        });
        timerButton = root.findViewById(R.id.button_timer);
        timerButton.setTypeface(TypefaceCache.loadTypeface(getActivity(), "OpenSans-Regular.ttf"));
        timerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timerButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TimerActivity.class);
            startActivity(intent);
        });
        bookmarkButton = root.findViewById(R.id.button_bookmark);
        bookmarkButton.setOnClickListener((v) -> {
            if (!ensureAccess("Bookmark button click")) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
            View layout = getLayoutInflater().inflate(R.layout.dialog_bookmark, null);
            EditText name = layout.findViewById(R.id.bookmark_name);
            // The position is captured when the dialog opens, so playback continuing behind the
            // dialog does not move the bookmark.
            final int position = progressSeekBar.getProgress();

            dialogBuilder.setTitle(R.string.add_bookmark);
            dialogBuilder.setView(layout);
            dialogBuilder.setPositiveButton(R.string.save, (dialog, which) -> {
                String bookmarkName = name.getText().toString().trim();
                // A blank or whitespace-only name is saved as "* * *".
                if (bookmarkName.length() == 0) {
                    bookmarkName = "* * *";
                }
                final String finalBookmarkName = bookmarkName;
                // The database write runs on a new background-priority thread, and the toast
                // appears at once without waiting for it.
                new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    BookmarkDatabase db = new BookmarkDatabase(v.getContext());
                    db.addBookmark(finalBookmarkName, position, book.getId());
                }).start();
                Toast.makeText(v.getContext(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
            });
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            dialogBuilder.show();
        });

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        ImageView cover = root.findViewById(R.id.image);
        // Picks the cover image closest in size to the screen width; with no image the view keeps
        // its layout default.
        ImageLink link = ImageSelector.findImageForWidth(book.getImages(), screenWidth);
        if (link != null) {
            Picasso.get().load(link.getAbsoluteUrl()).fit().centerCrop().into(cover, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // After Picasso fills the view, its bitmap is rewrapped with rounded
                        // corners; this casts the loaded drawable to BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable)cover.getDrawable()).getBitmap();
                        RoundedBitmapDrawable roundCover = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                        roundCover.setAntiAlias(true);
                        roundCover.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.player_cover_corner_radius));
                        cover.setImageDrawable(roundCover);
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        // Seeds duration and position from the book and stored progress so the bar and labels are
        // correct before any broadcast arrives.
        durationSeconds = book.getDuration();
        positionSeconds = ProgressStore.getInstance().getPlayProgress(book.getId());

        progressSeekBar.setMax(durationSeconds);
        progressSeekBar.setProgress(positionSeconds);

        remainTimeView.setText(Utils.formatDuration(durationSeconds - positionSeconds));
        currentTimeView.setText(Utils.formatDuration(positionSeconds));

        Bundle args = getArguments();
        Assert.assertNotNull(args);
        boolean autoplay = args.getBoolean("startPlayback", false);

        // loadBook is true for books that are not streamable, so their details are re-fetched
        // before playback starts.
        startPlayback(
                autoplay,
                !book.isStreamable());

        // The download button starts from the book's saved download state and stored progress.
        int downloadState = book.getDownloadState(root.getContext());
        downloadButton.setState(downloadState);
        downloadButton.setProgress(ProgressStore.getInstance().getDownProgress(book.getId()));

        IntentFilter filter = new IntentFilter();
        filter.addAction("playerServiceStarted");
        filter.addAction("playerStateChanged");
        filter.addAction("playerPositionChanged");
        filter.addAction("playerDurationChanged");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerReceiver, filter);

        IntentFilter timerFilter = new IntentFilter();
        timerFilter.addAction("playerTimerChanged");
        timerFilter.addAction("playerTimerReached");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timerReceiver, timerFilter);

        int bookId = book.getId();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(DownloadManager.getProgressAction(bookId));
        localFilter.addAction(DownloadManager.getStateAction(bookId));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, localFilter);

        IntentFilter subsStateFilter = new IntentFilter();
        subsStateFilter.addAction("user.subs_state_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subsStateReceiver, subsStateFilter);

        IntentFilter fscFilter = new IntentFilter();
        fscFilter.addAction("fsc");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fscReceiver, fscFilter);

        LocalStorage.getInstance().saveCurrent(book, getActivity());
        // Chapters are fetched now only for streamable books or active free periods; otherwise
        // startPlayback fetches them after a session is obtained.
        if (book.isStreamable() || book.hasActiveFreePeriod()) {
            loadChapters();
        }
        updateTimerLabel(PlayerService.getTimerTimestamp());
        updateChapterLabel();
        updateChapterButtons();
    }

    /**
     * Passes up to three gates before starting the service. Without purchase, subscription, free
     * period or session key, it obtains a session and retries with the same arguments. If loadBook
     * is set and the book is not streamable, it re-fetches the book and retries with loadBook
     * false. In classic dialog mode after offline mode, it shows a full-access dialog first.
     */
    private void startPlayback(boolean play, boolean loadBook) {
        boolean isSubscriptionActive = UserSessionManager.getInstance().isSubscriptionActive();
        boolean hasActiveFreePeriod = book.hasActiveFreePeriod();
        if (!book.isPurchased() && !isSubscriptionActive && !hasActiveFreePeriod
                && !UserSessionManager.getInstance().hasSessionKey()) {
            Utils.isLoadingSubscriptions = true;
            Activity current = getActivity();
            // The host activity must be MainActivity or null; any other activity makes this cast
            // throw.
            AppCompatActivity mainActivity = (MainActivity)current;
            FrameLayout indicatorLayout = null;
            if (mainActivity != null) {
                indicatorLayout = mainActivity.findViewById(R.id.main_ads_loading_indicator);
            }
            if (indicatorLayout != null) {
                indicatorLayout.setVisibility(View.VISIBLE);
            }
            FrameLayout finalIndicatorLayout = indicatorLayout;
            UserSessionManager.getInstance().ensureSession(result -> {
                Utils.isLoadingSubscriptions = false;
                if (finalIndicatorLayout != null) {
                    finalIndicatorLayout.setVisibility(View.GONE);
                }
                if (result) {
                    // The session key makes the book streamable, so its chapters can load now.
                    loadChapters();
                    // The retry repeats this method with the same arguments, now with a session
                    // key present, so the first gate passes.
                    startPlayback(play, loadBook);
                } else {
                    Activity ac = getActivity();
                    if (ac != null) {
                        Toast.makeText(ac, R.string.failed_to_play_stream, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }
        if (loadBook && !book.isStreamable()) {
            loadBook(() -> {
                updatePlayerControls();
                // Retrying with loadBook false prevents another fetch even if the book is still
                // not streamable.
                startPlayback(play, false);
            });
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
           return;
        }

        if (RemoteConfigManager.useClassicDialog && Utils.isOfflineMode) {
            // The flag is cleared before the dialog so that choosing not-now reaches the service
            // start instead of reopening this dialog.
            Utils.isOfflineMode = false;

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(getString(R.string.get_full_access_dialog_title));
            dialog.setMessage(getString(R.string.get_full_access_dialog_message));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.full_access_start_free_button), (d, which) -> {
                d.dismiss();
                Utils.loadSubscriptions((AppCompatActivity) getActivity(), "Subscription suggestion dialog");
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_now), (d, which) -> {
                d.dismiss();
                startPlayback(play, loadBook);
            });
            dialog.show();
        } else {
            Intent intent = new Intent(getActivity(), PlayerService.class);
            intent.setAction("player.play");
            intent.putExtra("book", book);
            intent.putExtra("playWhenReady", play);
            intent.putExtra("playerIgnoreBook", true);
            ContextCompat.startForegroundService(activity, intent);
        }
    }

    /**
     * withAds picks the subscribe dialog with a continue-with-ads button; otherwise the book
     * purchase dialog opens. Both are shown under SubscribeDialog's tag, and anything thrown while
     * showing is swallowed, leaving no dialog.
     */
    private void showPaywall(boolean withAds, String trackingMessage) {
        if (paused) return;

        Analytics.reportAdsDialog("Player screen: " + trackingMessage, true);

        DialogFragment dialog;
        if (withAds) {
            dialog = SubscribeDialog.newInstance(trackingMessage, false,
                    R.string.continue_with_ads, true, false, null);
        } else {
            dialog = BookPurchaseDialogFragment.newInstance(trackingMessage, book, null);
        }
        try {
            dialog.show(getFragmentManager(), SubscribeDialog.TAG);
        } catch (Throwable e) {
        }
    }

    private void updateTimerLabel(long timestamp) {
        if (timestamp > 0) {
            // The value is split as milliseconds, e.g. 754000 becomes 754 seconds, shown as 12
            // minutes and 34 seconds; zero or below shows the timer icon instead.
            long seconds = (timestamp / 1000);
            int minutes = (int)(seconds / 60);
            int remainSec = (int)(seconds % 60);
            timerButton.setText(getString(R.string.timer_format, minutes, remainSec));
            timerButton.setVisibility(View.VISIBLE);
            timerImageButton.setVisibility(View.GONE);
        } else {
            timerButton.setVisibility(View.GONE);
            timerButton.setText(null);
            timerImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the book by its id as a string; on success, while attached, it replaces book and
     * asks BillingManager to query purchases. The callback runs after every outcome, including
     * failure or a detached fragment.
     */
    private void loadBook(PlayerCallback callback) {
        ApiClient.getInstance().getApi().getBook(Integer.toString(book.getId())).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                if (response.isSuccessful()) {
                    BookResponse result = response.body();
                    Activity activity = getActivity();
                    if (activity != null && result != null && result.getBook() != null) {
                        book = result.getBook();
                        String billingId = activity.getPackageName() + ".book." + book.getId();
                        BillingManager.getInstance().queryPurchases(activity, null);
                    }
                }
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onDone();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1003 results go to BillingManager only while attached; every result is
        // still passed on to super.
        if (requestCode == 1003) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            if (activity == null) {
                return;
            }
            BillingManager.getInstance().handlePurchaseResult(resultCode, data, activity);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
