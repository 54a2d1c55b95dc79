/*
 * Holds whether a subscription is active and its end value from JSON; isActive is package-private,
 * so only code in this package can read the flag.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class SubscriptionStatus implements  Serializable{
    private static final long serialVersionUID = 719064743157279927L;

    @SerializedName("end")
    private long end;

    @SerializedName("active")
    private boolean active;

    public long getEnd() {
        return end;
    }

    boolean isActive() {
        return active;
    }
}
