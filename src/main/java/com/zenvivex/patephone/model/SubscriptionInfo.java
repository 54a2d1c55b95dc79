/*
 * Holds the account's current and next subscription product ids and renewal flags as parsed from
 * JSON. Of these, only the flag telling whether the trial was used has a getter.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionInfo implements Serializable {
    @SerializedName("current_subscription_product_id")
    private String currentSubscriptionProductId;

    @SerializedName("next_subscription_product_id")
    private String nextSubscriptionProductId;

    @SerializedName("auto_renewing")
    private boolean autoRenewing;

    @SerializedName("trial_used")
    private boolean trialUsed;

    public boolean isTrialUsed() {
        return trialUsed;
    }
}
