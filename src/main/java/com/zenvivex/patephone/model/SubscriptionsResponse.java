/*
 * Wraps the list of subscription plans offered in a server reply, each parsed into a
 * SubscriptionProduct with its store product id.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionsResponse extends BaseResponse {
    private static final long serialVersionUID = 4615828554678194156L;

    @SerializedName("subscriptions")
    private List<SubscriptionProduct> subscriptions;

    public List<SubscriptionProduct> getSubscriptions() {
        return subscriptions;
    }
}
