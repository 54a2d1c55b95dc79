// Stand-in for Yandex Metrica's com.yandex.metrica.profile.Attribute.
package com.yandex.metrica.profile;

public final class Attribute {
    private Attribute() {
    }

    /**
     * Only custom string attributes exist here; the real class offers more attribute kinds.
     */
    public static StringAttribute customString(String key) {
        return new StringAttribute(key);
    }
}
