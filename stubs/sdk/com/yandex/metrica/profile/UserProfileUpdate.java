// Stand-in for Yandex Metrica's com.yandex.metrica.profile.UserProfileUpdate: one attribute change.
package com.yandex.metrica.profile;

public final class UserProfileUpdate {
    public final String key;
    public final String value;

    UserProfileUpdate(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
