/*
 * Gson model for a profile reply. The JSON member "object" maps to a nested settings holder with a
 * push-notification flag and a merchant id, and the package-private getter limits reading to the
 * model package.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfileResponse implements Serializable {

    final public static class ProfileSettings implements Serializable {
        /**
         * An explicit serialVersionUID means Java serialization does not fall back to a computed
         * id.
         */
        private static final long serialVersionUID = 8536751197324409657L;
        @SerializedName("receive_push_notifications")
        public boolean receivePushNotifications;
        @SerializedName("merchant_id")
        public String merchantId;
    }

    private static final long serialVersionUID = -744383006598855761L;

    @SerializedName("object")
    private ProfileSettings settings;

    ProfileSettings getSettings() {
        return settings;
    }
}
