// Stand-in for Yandex Metrica's com.yandex.metrica.profile.StringAttribute.
package com.yandex.metrica.profile;

public final class StringAttribute {
    private final String key;

    StringAttribute(String key) {
        this.key = key;
    }

    /**
     * Only plain setting exists here, without the real class's reset and set-if-undefined updates.
     */
    public UserProfileUpdate withValue(String value) {
        return new UserProfileUpdate(key, value);
    }
}
