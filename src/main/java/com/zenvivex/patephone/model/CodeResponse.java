/*
 * Gson-mapped response carrying a single code string on top of the inherited BaseResponse fields.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

public class CodeResponse extends BaseResponse {

    private static final long serialVersionUID = -2291345489429388534L;

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
