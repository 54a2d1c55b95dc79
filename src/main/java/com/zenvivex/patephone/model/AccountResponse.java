/*
 * Gson-mapped account payload from the account endpoints; UserSessionManager reads the token,
 * merchant id and site-account flag from it to set up a session.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class AccountResponse extends BaseResponse {

    private static final long serialVersionUID = -728123750169055144L;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("merchant_id")
    private String merchantId;

    @SerializedName("token")
    private String token;

    @SerializedName("site_account")
    private boolean siteAccount;

    /**
     * Package-private, so these getters can be called only from classes in the model package.
     */
    String getMerchantId() {
        return merchantId;
    }

    String getToken() {
        return token;
    }

    boolean isSiteAccount() {
        return siteAccount;
    }

}
