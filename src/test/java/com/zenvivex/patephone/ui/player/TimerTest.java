/*
 * Sets a 15-minute sleep timer on TimerActivity, checks that the player screen then counts it
 * down, and shortens the timer through PlayerService so playback pauses within the test. After the
 * pause the timer reads zero and the player shows its timer icon again.
 */
package com.zenvivex.patephone.ui.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.infrastructure.player.PlaybackTest;
import com.zenvivex.patephone.infrastructure.player.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TimerTest {
    @After
    public void stop() {
        PlaybackTest.endService();
    }

    @Test
    public void timerSetOnItsScreenCountsDownOnThePlayerAndPausesPlayback() {
        PlaybackTest.Running r = PlaybackTest.openAndPlay(1004, true);
        r.click(R.id.button_timer_image);
        // The timer screen is built from the intent the player's timer button started.
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class,
                shadowOf(r.activity).getNextStartedActivity()).setup().get();
        timer.findViewById(R.id.button_15_min).performClick();
        assertEquals("15:00", ((TextView) timer.findViewById(R.id.timer_label)).getText().toString());
        timer.finish();

        TextView countdown = r.view(R.id.button_timer);
        // A label starting with "14:" shows that the countdown has moved below 15:00.
        PlaybackTest.playFor(r, "countdown on the player",
                () -> countdown.getVisibility() == View.VISIBLE && countdown.getText().toString().startsWith("14:"));
        // Fifteen minutes outlast the book; the screen's own setter shortens the rest.
        PlayerService.setTimer(2000);
        PlaybackTest.playFor(r, "paused by the timer",
                () -> PlayerService.getPlaybackState() == PlaybackStateCompat.STATE_PAUSED);
        // Once it has fired, the timer is cleared to zero rather than left running.
        assertEquals(0, PlayerService.getTimerMillis());
        assertEquals(View.VISIBLE, r.<View>view(R.id.button_timer_image).getVisibility());
    }
}
