/*
 * Turns Firebase Cloud Messaging traffic into app behaviour: a message whose data type is
 * "event_flush" pushes queued analytics, a refreshed token goes to the user session, and a message
 * carrying both a data map and a notification part is logged to AppsFlyer and shown as a system
 * notification. onMessageReceived filters the message and extracts the body, route and id, then
 * hands them to showNotification. showNotification keeps the route only if its first segment is a
 * known kind, and builds a tap intent for MainActivity. Every shown notification reuses the same
 * request code and notification ID, so a newer push replaces the older one.
 */
package com.zenvivex.patephone.infrastructure.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PatephoneFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        RemoteMessage.Notification notificationBody = msg.getNotification();

        // The flush runs before the notification checks, so a silent data message with no
        // notification part still triggers it.
        if (data != null && "event_flush".equals(data.get("type"))) {
            AnalyticsTracker.getInstance().syncEvents();
        }

        if (data == null || notificationBody == null) {
            return;
        }

        String body = notificationBody.getBody();
        String routeString = data.get("route");
        String idString = data.get("id");
        // Stays 0 when the message has no id, and MainActivity then receives 0 as the "id" extra.
        long id = 0;

        if (!TextUtils.isEmpty(idString)) {
            id = Long.valueOf(idString);
        }

        // Nothing is tracked or shown without visible text and a route key. A route with an
        // invalid value still passes here and is dropped later in showNotification.
        if (TextUtils.isEmpty(body) || routeString == null) {
            return;
        }

        // log an AppsFlyer event
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_destination_a", routeString);
        AppsFlyerLib.getInstance().trackEvent(this, "af_opened_from_push_notification", eventValue);

        showNotification(body, routeString, id);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Hands each newly issued FCM token to UserSessionManager for device registration.
        UserSessionManager.getInstance().registerDevice(token);
    }

    private void showNotification(String body, String routeString, long id) {
        // split drops trailing empty strings, so "book/42" gives two non-empty parts and is kept.
        // "book/", "book" or "/42" fail the check, and an unknown first segment such as
        // "podcast/5" is dropped by the switch; in those cases the intent carries no route.
        String[] route = routeString.split("/");
        if (route.length > 1 && route[0].length() > 0 && route[1].length() > 0) {
            switch (route[0]) {
                case "book":
                case "genre":
                case "collection":
                case "author":
                case "reader":
                case "url":
                case "ads":
                case "screen":
                    break;
                default:
                    routeString = null;
            }
        } else {
            routeString = null;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity and delivers the extras to
        // it instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", id);

        if (routeString != null) {
            intent.putExtra("route", routeString);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means all pushes share one PendingIntent, whose
        // extras are overwritten by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(body);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);

        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The channel the builder names must exist from Android O on; creating it again
            // changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        getString(R.string.default_notification_channel_id),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getString(R.string.common_notifications_channel_description));
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A fixed ID of 2 makes each new push replace the notification still on screen rather
            // than add another.
            notificationManager.notify(2 /* ID of notification */, notification);
        }
    }
}
