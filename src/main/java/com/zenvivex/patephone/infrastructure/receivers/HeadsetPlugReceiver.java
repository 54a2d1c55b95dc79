/*
 * Turns a headset unplug into an in-app pause. A real headset-plug broadcast whose "state" extra
 * is 0 sends a local "player.command" broadcast asking for a forced pause. Plug-in events and
 * broadcasts without a state send nothing.
 */
package com.zenvivex.patephone.infrastructure.receivers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration tells the current state, not an unplug.
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || isInitialStickyBroadcast()) {
            return;
        }

        boolean detached = false;
        if (intent.hasExtra("state") && intent.getIntExtra("state", -1) == 0) {
            detached = true;
        }

        if (detached) {
			Intent pauseIntent = new Intent("player.command");
			pauseIntent.putExtra("player.command", "player.force_pause");
			// LocalBroadcastManager delivers only to receivers registered with it in this process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(pauseIntent);
		}
	}
}
