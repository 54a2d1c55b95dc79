/*
 * Posts a reminder notification about the daily free listening time to users without an active
 * subscription, but only while their stored free time is below the full daily allowance. Tapping
 * it opens MainActivity with a proper back stack. The text names the current book when there is
 * one.
 */
package com.zenvivex.patephone.infrastructure.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.ui.MainActivity;

public class PushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Subscribers never get this reminder.
        if (UserSessionManager.getInstance().isSubscriptionActive()) {
            return;
        }

        // Ad storage is set up before the stored free time is read from it.
        AdsManager.getInstance().initStorage(context);

        // Read before the daily top-up is applied, which would already have raised it to the
        // allowance this reminder announces.
        long freeTimeRemaining = AdsManager.getInstance().getStoredFreeTime();
        // The allowance is minutes times 60; with 30 daily minutes the reminder is posted only
        // when the stored value is under 1800.
        long freeTimeTotal = RemoteConfigManager.dailyFreeMinutes * 60;
        if (freeTimeRemaining >= freeTimeTotal) {
            return;
        }

        Intent startMain = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy.
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds MainActivity's declared parents, so back from the notification follows the app
        // hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(startMain);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes it on
        // each reminder.
        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.zenvivex.freelibrary.adspushchannel");

        String title = context.getString(
                R.string.free_time_increased_format,
                RemoteConfigManager.dailyFreeMinutes);

        String contentText;

        // Names the current book when one is stored; otherwise the text is a generic daily prompt.
        Book bookToPlay = LocalStorage.getInstance().getCurrent(context);
        if (bookToPlay != null) {
            contentText = context.getString(R.string.listen_books_title_format, bookToPlay.getTitle());
        }
        else {
            contentText = context.getString(R.string.listen_books_every_day);
        }

        builder.setContentTitle(title);

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(contentText);
        builder.setStyle(textStyle);

        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_stat_icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.zenvivex.freelibrary.adspushchannel");
        }

        Notification notification = builder.build();
        // Sets auto-cancel on the built notification as well, so it is removed once tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the channel must exist before notify; creating it again with the
        // same id does not make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            String description = context.getString(R.string.common_notifications_channel_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =
                    new NotificationChannel("com.zenvivex.freelibrary.adspushchannel", name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed id 0, so each reminder replaces the previous one instead of piling up.
        notificationManager.notify(0, notification);
    }
}
