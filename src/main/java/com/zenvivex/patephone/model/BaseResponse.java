/*
 * Carries the fields shared by the response classes that extend it: paging data, a success flag,
 * an ad token and a message, each filled by Gson from its JSON key. Each subclass adds its own
 * payload field on top of these, and setMessage lets a message be replaced after parsing.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    private static final long serialVersionUID = -8328377396854070609L;

    @SerializedName("paging")
    private Pagination paging;

    @SerializedName("success")
    private boolean success;

    @SerializedName("ad_token")
    private String adToken;

    @SerializedName("message")
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Pagination getPaging() {
        return paging;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAdToken() {
        return adToken;
    }
}
