/*
 * Sleep-timer screen. Buttons set the timer to 15, 30, 45 or 60 minutes or disable it, and a label
 * shows the remaining time as minutes and seconds. Each button updates the label at once and
 * passes the value to PlayerService.setTimer. After that, the label follows "playerTimerChanged"
 * and "playerTimerReached" local broadcasts, read from their "playerTimerTimestamp" extra. The
 * receiver is registered in onCreate and unregistered in onDestroy, and onResume refreshes the
 * label from PlayerService.getTimerMillis.
 */
package com.zenvivex.patephone.ui.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.infrastructure.player.PlayerService;

public class TimerActivity extends AppCompatActivity {
    private TextView timerLabel;
    /**
     * Registered from create to destroy, so it also updates the label while the activity is not in
     * the foreground.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("playerTimerChanged".equals(action)
                    || "playerTimerReached".equals(action)) {
                // -1 when the extra is absent; updateLabel clamps that to zero.
                long timeMillis = intent.getLongExtra("playerTimerTimestamp", -1);
                updateLabel(timeMillis);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_timer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar); // Add the toolbar as the activity's app bar
            } catch (Throwable t) {
                // Toolbar setup failures are ignored
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // getTitle is the activity label, given the custom font across its full length.
        SpannableString s = new SpannableString(getTitle());
        s.setSpan(new CustomTypefaceSpan(this, "OpenSans-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);

        timerLabel = findViewById(R.id.timer_label);
        // Durations are in milliseconds, e.g. 15 * 60 * 1000 = 900000.
        findViewById(R.id.button_15_min).setOnClickListener(view -> setTimer(15 * 60 * 1000));
        findViewById(R.id.button_30_min).setOnClickListener(view -> setTimer(30 * 60 * 1000));
        findViewById(R.id.button_45_min).setOnClickListener(view -> setTimer(45 * 60 * 1000));
        findViewById(R.id.button_60_min).setOnClickListener(view -> setTimer(60 * 60 * 1000));
        // Zero disables the timer and shows zero on the label.
        findViewById(R.id.button_disable_timer).setOnClickListener(view -> setTimer(0));

        IntentFilter filter = new IntentFilter();
        filter.addAction("playerTimerChanged");
        filter.addAction("playerTimerReached");
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the current value directly, so the label is right even before the next broadcast
        // arrives.
        updateLabel(PlayerService.getTimerMillis());
        Analytics.reportScreenView(TimerActivity.class.getSimpleName());
    }

    private void updateLabel(long timeMillis) {
        // Negative values, such as the -1 default from the receiver, display as zero minutes and
        // zero seconds.
        if (timeMillis < 0) {
            timeMillis = 0;
        }

        // Truncates to whole seconds, e.g. 125999 ms gives 125 s, shown as 2 minutes and 5
        // seconds.
        long seconds = timeMillis / 1000;
        int minutes = (int) (seconds / 60);
        int restSeconds = (int) (seconds % 60);

        timerLabel.setText(getString(R.string.timer_format, minutes, restSeconds));
    }

    private void setTimer(long timerMillis) {
        // The label is updated locally first, without waiting for a broadcast.
        updateLabel(timerMillis);
        PlayerService.setTimer(timerMillis);
    }
}
