/*
 * Wraps a reply that reports the account's subscription details, its active status and a flag for
 * showing subscriptions.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse extends BaseResponse {
    private static final long serialVersionUID = 4615828554678194156L;

    /**
     * Filled from the "subscription_info" key and returned by getSubscriptionStatus, while the
     * next field takes "subscription_status" and is returned by getSubscriptionInfo; the Java
     * names and JSON keys cross over.
     */
    @SerializedName("subscription_info")
    private SubscriptionInfo subscriptionStatus;

    @SerializedName("subscription_status")
    private SubscriptionStatus subscriptionInfo;

    @SerializedName("show_subs")
    private boolean showSubs = false;

    public SubscriptionInfo getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public SubscriptionStatus getSubscriptionInfo() {
        return subscriptionInfo;
    }
}
