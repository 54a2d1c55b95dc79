/*
 * Describes one purchasable subscription plan as sent by the server: a numeric id, a display name,
 * a store product id string, period and trial lengths, bonus days and whether it is the default
 * choice. Only some fields have getters, and the period and trial values are passed through as
 * received, with no unit conversion here.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionProduct implements Serializable {
    private static final long serialVersionUID = 1372882891452360633L;
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("period")
    private int period;

    @SerializedName("product_id")
    private String productId;

    @SerializedName("trial_period")
    private int trialPeriod;

    @SerializedName("bonus_days")
    private int bonusDays;

    @SerializedName("default_subscription")
    private boolean defaultSubscription;

    public String getName() {
        return name;
    }

    public int getPeriod() {
        return period;
    }

    public String getProductId() {
        return productId;
    }

    public int getTrialPeriod() {
        return trialPeriod;
    }

    public boolean isDefaultSubscription() {
        return defaultSubscription;
    }
}
