/*
 * Holds one ExoPlayer and one MediaSessionCompat from onCreate to onDestroy. play picks the data
 * source and URL for a book. The player listener feeds onStateChanged, which publishes the session
 * state, analytics, progress and the notification. A self-rescheduling one-second tick reports
 * position, records stats, spends ad budget and runs the sleep timer. Media browser clients and
 * the session callback reach the same play and seekTo paths as the command broadcasts, and the
 * static state and timer can be read without binding.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.helpers.MediaBrowserCallerChecker;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.receivers.HeadsetPlugReceiver;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.Chapter;
import com.zenvivex.patephone.model.ChapterList;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.sync.DownloadedBooksManager;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.ui.MainActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one book at a time: a downloaded file through EncryptedFileDataSource, the full stream for
 * subscribers and buyers, the free-period stream, or else the ad-supported HLS stream, which
 * spends free listening time. Started with "player.play" and driven by "player.command" local
 * broadcasts; it reports state, position, duration and the sleep timer back the same way.
 */
public class PlayerService extends MediaBrowserServiceCompat {
    /**
     * The same id is used for startForeground and for plain notify, so each update replaces the
     * one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Created in onCreate only on Android O and later, where a notification needs a channel.
     */
    private static final String CHANNEL_ID = "player_channel";

    /**
     * Remaining sleep time in ms; 0 or less means no timer. It counts down only while playing.
     */
    private static long timerMillis = 0;
    /**
     * PlaybackStateCompat numbering, so 0, 1 and 2 mean nothing is playing.
     */
    private static int playbackState = PlaybackStateCompat.STATE_NONE;

    private ExoPlayer player;
    private MediaSessionCompat session;
    /**
     * Null until play has accepted a URL for a book; the tick, seekTo and the cover handlers do
     * nothing while it is null.
     */
    private Book book;
    /**
     * The chapter list and the book it was sent for; chapter skips use it only while that book is
     * the loaded one.
     */
    private ChapterList chapters;
    private Book chaptersBook;
    /**
     * True for both HTTP streams and false for a downloaded file; it is passed to stats and
     * analytics.
     */
    private boolean streaming;
    /**
     * True only when the user neither pays nor has an active free period; each playing tick then
     * spends ad budget.
     */
    private boolean adSupported;
    private StatsDatabase stats;
    /**
     * Records whether the headset receiver is registered, so it is unregistered at most once.
     */
    private boolean headsetRegistered = false;
    /**
     * Last isActive value seen by onStateChanged, so start and stop effects run only on a change.
     */
    private boolean wasPlaying = false;
    /**
     * elapsedRealtime when playback last started, used for the listened seconds reported on stop.
     */
    private long playStartedAt;
    /**
     * Time of the previous tick, so the timer subtracts the real elapsed time even when seekTo
     * runs a tick early.
     */
    private long lastTick;
    /**
     * Created on the thread that constructs the service, so ticks and media source events run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private final HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();

    public static int getPlaybackState() {
        return playbackState;
    }

    public static long getTimerTimestamp() {
        return timerMillis;
    }

    /**
     * Same value as getTimerTimestamp: the remaining milliseconds, not a clock time.
     */
    public static long getTimerMillis() {
        return getTimerTimestamp();
    }

    /**
     * Set from outside the service; the next tick that finds the player playing starts counting it
     * down.
     */
    public static void setTimer(long millis) {
        timerMillis = millis;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is measured between consecutive runs and not assumed to be 1000 ms,
            // because seekTo reposts the tick at once.
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - lastTick;
            lastTick = now;
            if (player != null && book != null) {
                boolean playing = player.isPlaying();
                // Whole seconds, truncated: 61 900 ms reports 61.
                long position = player.getCurrentPosition() / 1000;
                Intent intent = new Intent("playerPositionChanged");
                intent.putExtra("seconds", position);
                // Duration is sent only once the player knows it; before that it is C.TIME_UNSET.
                if (player.getDuration() != C.TIME_UNSET) {
                    intent.putExtra("duration_seconds", player.getDuration() / 1000);
                }
                send(intent);
                if (stats != null) {
                    // Stats are recorded on every tick, paused or not, together with the current
                    // speed.
                    stats.recordProgress(!playing, book.getId(), streaming, player.getPlaybackParameters().speed);
                }
                if (playing) {
                    // Saved on every playing tick, not only on pause.
                    ProgressStore.getInstance().setPlayProgress(book.getId(), (int) position);
                    // One unit of budget is spent per playing tick; when consumeAdBudget returns
                    // true, playback pauses.
                    if (adSupported && AdsManager.getInstance().consumeAdBudget(1)) {
                        player.setPlayWhenReady(false);
                    }
                    // With 1500 ms left and ticks 1000 ms apart, the first tick leaves 500 and
                    // sends playerTimerChanged. The second reaches -500, which is clamped to 0;
                    // playback pauses and playerTimerReached is sent.
                    if (timerMillis > 0) {
                        timerMillis -= elapsed;
                        if (timerMillis <= 0) {
                            timerMillis = 0;
                            player.setPlayWhenReady(false);
                            sendTimer("playerTimerReached");
                        } else {
                            sendTimer("playerTimerChanged");
                        }
                    }
                }
            }
            // The tick reschedules itself even when there is no book, until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a command are ignored.
            String command = intent.getStringExtra("player.command");
            Book target = (Book) intent.getSerializableExtra("book");
            if (command == null || player == null) {
                return;
            }
            // A missing book extra means the loaded book.
            boolean current = target == null || target.equals(book);
            switch (command) {
                case "player.force_pause":
                    player.setPlayWhenReady(false);
                    break;
                case "player.set_chapters":
                    // Chapters may arrive for any book; they are stored with that book and used
                    // for skipping only while it is loaded.
                    chapters = (ChapterList) intent.getSerializableExtra("chapters");
                    chaptersBook = target;
                    break;
                case "player.prev_chapter":
                case "player.next_chapter":
                    if (current && chapters != null && book.equals(chaptersBook) && chapters.getChapterCount() > 0) {
                        // Target is the chapter at the current position plus or minus one. From
                        // index 3, next asks for 4 and previous for 2. Previous from 0 gives -1,
                        // clamped to 0, which goes back to that chapter's start. A null chapter
                        // leaves the position unchanged.
                        int index = chapters.findChapterIndex(player.getCurrentPosition())
                                + ("player.next_chapter".equals(command) ? 1 : -1);
                        Chapter chapter = chapters.getChapter(Math.max(index, 0));
                        if (chapter != null) {
                            seekTo(chapter.getTimeMillis());
                        }
                    }
                    break;
                case "player.skip":
                    // Seconds may be negative to go back, and the sum is clamped at 0: at 5 s, a
                    // skip of -10 gives 0. The book extra is not checked here.
                    seekTo(Math.max(0, player.getCurrentPosition() + intent.getLongExtra("seconds", 0) * 1000));
                    break;
                case "player.speed":
                    // A missing speed extra resets playback to speed 1.
                    player.setPlaybackParameters(new PlaybackParameters(intent.getFloatExtra("speed", 1f)));
                    break;
                case "player.seek":
                    long seconds = intent.getLongExtra("seconds", 0);
                    // For another book only its stored position changes; target is non-null there,
                    // since a null target counts as current.
                    if (current) {
                        seekTo(seconds * 1000);
                    } else {
                        ProgressStore.getInstance().setPlayProgress(target.getId(), (int) seconds);
                    }
                    break;
            }
        }
    };

    private final BroadcastReceiver coverArtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Publishes the metadata again when the cover art setting changes, adding or dropping
            // the picture.
            if (book != null) {
                updateMetadata();
            }
        }
    };

    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the bitmap arrives.
     */
    private final Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The setting is checked again because the image loads asynchronously and may have
            // been turned off in the meantime.
            if (book != null && Preferences.isShowCoverArt(PlayerService.this)) {
                setMetadata(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // With no book loaded, falls back to the book that LocalStorage reports as current;
            // with neither, nothing happens.
            Book current = book != null ? book : LocalStorage.getInstance().getCurrent(PlayerService.this);
            if (current != null) {
                // With ignoreBook true, a session play request never pauses a book that is already
                // playing.
                play(current, true, true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            seekTo(pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The downloads list is synced before the lookup. The media id is the book id string
            // published by onLoadChildren and setMetadata; a non-numeric id throws
            // NumberFormatException.
            DownloadedBooksManager.getInstance().sync(PlayerService.this, null);
            Book found = DownloadedBooksManager.getInstance().findById(Integer.parseInt(mediaId), PlayerService.this);
            if (found != null) {
                play(found, true, true);
            }
        }

        /**
         * Voice search looks for a downloaded book by title, then by author; an empty query plays
         * the current book.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (TextUtils.isEmpty(query)) {
                onPlay();
                return;
            }
            DownloadedBooksManager downloads = DownloadedBooksManager.getInstance();
            downloads.sync(PlayerService.this, null);
            Book found = downloads.findByTitle(query);
            if (found == null) {
                found = downloads.findByAuthorName(query);
            }
            if (found != null) {
                play(found, true, true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The session token set here is what media browser clients and the notification's
        // MediaStyle use to control this session.
        session = new MediaSessionCompat(this, "PlayerService");
        session.setCallback(sessionCallback);
        setSessionToken(session.getSessionToken());

        player = new ExoPlayer.Builder(this).build();
        // The second argument makes the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);
        // Keeps the CPU and Wi-Fi awake during playback, which the streaming paths need.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        // Both play/pause changes and state changes go through onStateChanged, which alone updates
        // the session, analytics and notification.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Duration is announced in whole seconds when the player becomes ready, and again
                // on each tick.
                if (state == Player.STATE_READY && player.getDuration() != C.TIME_UNSET) {
                    Intent intent = new Intent("playerDurationChanged");
                    intent.putExtra("seconds", player.getDuration() / 1000);
                    send(intent);
                }
                onStateChanged();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                onStateChanged();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Low importance keeps the player notification silent.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Registered here and removed in onDestroy, so commands reach the service only while it
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("player.command"));
        LocalBroadcastManager.getInstance(this).registerReceiver(coverArtReceiver, new IntentFilter("coverArtPrefChanged"));
        // Any progress not yet sent is uploaded each time the service is created.
        ProgressStore.getInstance().uploadPendingProgress();
        // lastTick starts now, so the first tick measures an elapsed time near zero.
        lastTick = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the notification goes up before anything else.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Start intents with any other action only refresh the notification and announce the
        // service.
        if (intent != null && "player.play".equals(intent.getAction())) {
            Book target = (Book) intent.getSerializableExtra("book");
            if (target != null) {
                // Both flags default to false, as in the notification's toggle intent, so that
                // intent toggles play and pause for the loaded book.
                play(target, intent.getBooleanExtra("playWhenReady", false),
                        intent.getBooleanExtra("playerIgnoreBook", false));
            }
        }
        updateNotification();
        Intent started = new Intent("playerServiceStarted");
        started.putExtra("playerPlaying", player.getPlayWhenReady());
        send(started);
        // The system does not restart the service after killing it; a new start intent is needed.
        return START_NOT_STICKY;
    }

    /**
     * For the book already loaded, a plain play request toggles play and pause, while one that
     * ignores the book only starts playback when asked to. Any other book is loaded from its
     * stored position.
     */
    private void play(Book target, boolean playWhenReady, boolean ignoreBook) {
        // STATE_IDLE means nothing is prepared, for example after a playback error, so the same
        // book is then loaded again.
        if (target.equals(book) && player.getPlaybackState() != Player.STATE_IDLE) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                // A finished book starts again from the beginning.
                seekTo(0);
                player.setPlayWhenReady(playWhenReady);
            } else if (!ignoreBook) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            } else if (playWhenReady) {
                player.setPlayWhenReady(true);
            }
            return;
        }
        // Pausing first stores and reports the progress of the book played so far.
        player.setPlayWhenReady(false);

        // An active subscription or a purchase of this book both count as paying.
        boolean paying = UserSessionManager.getInstance().isSubscriptionActive() || target.isPurchased();
        DataSource.Factory dataSourceFactory;
        String url;
        // The downloaded file is used only when paying; otherwise even a downloaded book streams.
        if (paying && target.isDownloaded(this)) {
            // Utils supplies the key and IV from the book id; the factory captures them, with the
            // encryption setting, for each data source it opens.
            byte[] key = Utils.deriveKeyByIdPrefix(target.getId(), this);
            byte[] iv = Utils.deriveKeyByIdSuffix(target.getId(), this);
            boolean useNewEncryption = Preferences.isNewEncryption(this);
            dataSourceFactory = () -> new EncryptedFileDataSource(key, iv, useNewEncryption);
            url = Uri.fromFile(target.getContentFile(this)).toString();
            streaming = false;
            adSupported = false;
        } else {
            // HTTP requests carry the app user agent and the headers built by requestHeaders.
            dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Utils.userAgent)
                    .setDefaultRequestProperties(requestHeaders());
            // Paying streams the playback URL without ads. Not paying with an active free period
            // streams the free URL without ads. Not paying without one streams the playback URL
            // with ads on.
            url = !paying && target.hasActiveFreePeriod() ? target.getFreeStreamUrl() : target.getPlaybackUrl();
            streaming = true;
            adSupported = !paying && !target.hasActiveFreePeriod();
        }
        // With no URL the error is shown. If no earlier book is loaded the service stops;
        // otherwise the previous book stays loaded but paused.
        if (url == null) {
            Toast.makeText(this, R.string.failed_to_play_stream, Toast.LENGTH_LONG).show();
            if (book == null) {
                stopSelf();
            }
            return;
        }

        // book changes only once a usable URL has been found.
        book = target;
        StatsDatabase.StatsType type = paying ? StatsDatabase.StatsType.SUBSCRIPTION
                : adSupported ? StatsDatabase.StatsType.ADS : StatsDatabase.StatsType.NONE;
        // Stats storage is reopened only when the type changes, for example from an ad-supported
        // book to a purchased one; the old storage is closed first.
        if (stats == null || stats.getType() != type) {
            if (stats != null) {
                stats.close();
            }
            stats = StatsDatabase.create(type, this);
        }

        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url));
        // Load errors go to PlayerErrorListener on the service handler.
        mediaSource.addEventListener(handler, new PlayerErrorListener());
        player.setMediaSource(mediaSource);
        // Each new book starts at the saved speed, not at the previous book's speed.
        player.setPlaybackParameters(new PlaybackParameters(Preferences.getSpeed(this)));
        player.prepare();
        // ProgressStore holds seconds; multiplying by 1000L keeps the product a long, so 3 600 s
        // becomes 3 600 000 ms.
        player.seekTo(ProgressStore.getInstance().getPlayProgress(book.getId()) * 1000L);
        player.setPlayWhenReady(playWhenReady);

        updateMetadata();
    }

    /**
     * The cover goes to the session (lock screen, car) only while the cover art setting is on.
     */
    private void updateMetadata() {
        // Text metadata is published at once without art; coverTarget adds the cover once it has
        // loaded.
        setMetadata(null);
        // Picks the image suited to a width of 512 px.
        ImageLink link = ImageSelector.findImageForWidth(book.getImages(), 512);
        if (Preferences.isShowCoverArt(this) && link != null) {
            Picasso.get().load(link.getAbsoluteUrl()).into(coverTarget);
        }
    }

    private void setMetadata(Bitmap art) {
        // The book duration is multiplied by 1000L into the milliseconds this key holds.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(book.getId()))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, book.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, book.getAuthorNames(this))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, book.getDuration() * 1000L);
        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
        }
        session.setMetadata(builder.build());
    }

    private Map<String, String> requestHeaders() {
        Map<String, String> headers = new HashMap<>();
        UserSessionManager sessionManager = UserSessionManager.getInstance();
        // The auth token is sent only when it is non-empty; the ad token only for users without a
        // subscription who have a session key.
        if (!TextUtils.isEmpty(sessionManager.getToken())) {
            headers.put("X-AUTH-TOKEN", sessionManager.getToken());
        }
        if (!sessionManager.isSubscriptionActive() && sessionManager.hasSessionKey()) {
            headers.put("X-AD-TOKEN", sessionManager.getSessionKey());
        }
        return headers;
    }

    /**
     * Playing or about to play; buffering counts, so a stall does not end the listening session.
     */
    private boolean isActive() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    private void seekTo(long millis) {
        if (player != null && book != null) {
            player.seekTo(millis);
            // The stored position is truncated to whole seconds: 90 500 ms saves 90.
            ProgressStore.getInstance().setPlayProgress(book.getId(), (int) (millis / 1000));
            // The new position is reported at once rather than on the next tick.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    private void onStateChanged() {
        int state = player.getPlaybackState();
        boolean playing = isActive();
        // Idle or ended gives STOPPED, then not wanting to play gives PAUSED, then buffering, and
        // otherwise PLAYING. The order matters because an ended player may still have
        // playWhenReady set.
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            playbackState = PlaybackStateCompat.STATE_STOPPED;
        } else if (!player.getPlayWhenReady()) {
            playbackState = PlaybackStateCompat.STATE_PAUSED;
        } else if (state == Player.STATE_BUFFERING) {
            playbackState = PlaybackStateCompat.STATE_BUFFERING;
        } else {
            playbackState = PlaybackStateCompat.STATE_PLAYING;
        }

        Intent intent = new Intent("playerStateChanged");
        intent.putExtra("playerState", state);
        intent.putExtra("playWhenReady", player.getPlayWhenReady());
        send(intent);

        // The advertised actions are the ones sessionCallback handles; position and speed let
        // controllers advance the progress bar between updates.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playbackState, player.getCurrentPosition(), player.getPlaybackParameters().speed)
                .build());

        // Runs only when isActive flips and a book is loaded. For example, playback that starts at
        // 100 000 ms elapsed and stops at 400 000 reports 300 s listened.
        if (playing != wasPlaying && book != null) {
            wasPlaying = playing;
            session.setActive(playing);
            if (playing) {
                playStartedAt = SystemClock.elapsedRealtime();
                Analytics.reportPlaybackStarted(book.getId(), streaming,
                        UserSessionManager.getInstance().isSubscriptionActive());
                // The headset receiver is registered only while playing.
                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                headsetRegistered = true;
            } else {
                Analytics.reportPlaybackStop(book.getId(), (SystemClock.elapsedRealtime() - playStartedAt) / 1000,
                        UserSessionManager.getInstance().isSubscriptionActive());
                // On stop, the progress is saved and reported at once.
                ProgressStore.getInstance().setPlayProgress(book.getId(), (int) (player.getCurrentPosition() / 1000));
                ProgressStore.getInstance().reportProgress(book.getId());
                unregisterHeadsetReceiver();
            }
            updateNotification();
        }
    }

    private void unregisterHeadsetReceiver() {
        // The flag matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (headsetRegistered) {
            unregisterReceiver(headsetReceiver);
            headsetRegistered = false;
        }
    }

    private NotificationCompat.Builder notificationBuilder() {
        Intent contentIntent = new Intent(this, MainActivity.class);
        // Without a book, the notification shows the app name and has no action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(book != null ? book.getTitle() : getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(null)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()));
        if (book != null) {
            boolean playing = player.getPlayWhenReady();
            Intent toggle = new Intent(this, PlayerService.class);
            toggle.setAction("player.play");
            toggle.putExtra("book", book);
            // On Android O and later the toggle starts the service as a foreground service;
            // onStartCommand meets that by calling startForeground first.
            PendingIntent toggleIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(this, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getService(this, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentText(book.getAuthorNames(this))
                    .addAction(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play,
                            getString(playing ? R.string.pause : R.string.play), toggleIntent);
        }
        return builder;
    }

    private android.app.Notification buildNotification() {
        return notificationBuilder().build();
    }

    /**
     * The service stays in the foreground only while playing; paused, the notification can be
     * swiped away.
     */
    private void updateNotification() {
        if (isActive()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // false leaves the foreground but keeps the notification; notify then refreshes it,
            // for example swapping the pause action for play.
            stopForeground(false);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
            }
        }
    }

    private void sendTimer(String action) {
        Intent intent = new Intent(action);
        // The extra holds the remaining milliseconds.
        intent.putExtra("playerTimerTimestamp", timerMillis);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The tick stops first, so it cannot reach the player after release.
        handler.removeCallbacks(tick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coverArtReceiver);
        unregisterHeadsetReceiver();
        if (book != null) {
            // The position is read before the player is released.
            ProgressStore.getInstance().setPlayProgress(book.getId(), (int) (player.getCurrentPosition() / 1000));
            ProgressStore.getInstance().reportProgress(book.getId());
        }
        if (stats != null) {
            stats.close();
        }
        player.release();
        session.release();
        // Reset so that getPlaybackState reads STATE_NONE once the service is gone.
        playbackState = PlaybackStateCompat.STATE_NONE;
        // true removes the foreground notification, and cancel also clears one posted with notify
        // while paused.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Returning null refuses the browser connection.
        if (!new MediaBrowserCallerChecker(this).isAllowedCaller(this, clientPackageName, clientUid)) {
            return null;
        }
        return new BrowserRoot("root", null);
    }

    /**
     * The browsable list is the downloaded books.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentId is not read: every parent gets the same flat list of playable downloaded books,
        // synced first.
        DownloadedBooksManager.getInstance().sync(this, null);
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (Book item : DownloadedBooksManager.getInstance().getItems(this)) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(item.getId()))
                    .setTitle(item.getTitle())
                    .setSubtitle(item.getAuthorNames(this))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }
}
