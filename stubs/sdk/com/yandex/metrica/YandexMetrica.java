// Stand-in for Yandex Metrica's com.yandex.metrica.YandexMetrica.
// Records reported events and the user profile in memory only; sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.yandex.metrica.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {
    /** Every reported event in this process, in order: name and parameters (null when none). */
    public static final List<Pair<String, Map<String, Object>>> reportedEvents =
            Collections.synchronizedList(new ArrayList<>());
    public static volatile String userProfileId;
    public static volatile UserProfile userProfile;
    private static volatile YandexMetricaConfig config;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName) {
        reportedEvents.add(new Pair<>(eventName, null));
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        reportedEvents.add(new Pair<>(eventName, attributes));
    }

    public static void setUserProfileID(String profileId) {
        userProfileId = profileId;
    }

    public static void reportUserProfile(UserProfile profile) {
        userProfile = profile;
    }
}
