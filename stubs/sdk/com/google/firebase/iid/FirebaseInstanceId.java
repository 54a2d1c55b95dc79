// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId (not served by
// Maven Central). The token is a random string made on first use and kept for the install. Like
// the real SDK, it hands a new token to the app's messaging service (the service that handles
// "com.google.firebase.MESSAGING_EVENT") with action "com.google.firebase.messaging.NEW_TOKEN".
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getOrCreateToken();
        return new Task<>(true, () -> token);
    }

    private synchronized String getOrCreateToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString("token", token).putBoolean("delivered", false).apply();
        }
        if (!prefs.getBoolean("delivered", false) && deliverNewToken(context, token)) {
            prefs.edit().putBoolean("delivered", true).apply();
        }
        return token;
    }

    private static boolean deliverNewToken(Context context, String token) {
        Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(query, 0);
        if (service == null) {
            return false;
        }
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .setClassName(context, service.serviceInfo.name)
                .putExtra("token", token);
        try {
            return context.startService(intent) != null;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }
}
