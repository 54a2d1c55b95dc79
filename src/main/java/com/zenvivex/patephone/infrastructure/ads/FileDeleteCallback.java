/*
 * Deletes a local file only when the server's reply is a successful HTTP response whose body
 * reports success; an error status, an empty body, a false flag or a network failure all leave the
 * file in place.
 */
package com.zenvivex.patephone.infrastructure.ads;

import com.zenvivex.patephone.model.BaseResponse;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FileDeleteCallback implements Callback<BaseResponse> {
    final File file;

    FileDeleteCallback(AdsManager adsManager, File file) {
        // keep reference only to file
        this.file = file;
    }

    @Override
    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        if (response.isSuccessful()) {
            BaseResponse resp = response.body();

            if (resp != null && resp.isSuccess()) {
                file.delete();
            }
        }
    }

    @Override
    public void onFailure(Call<BaseResponse> call, Throwable t) {

    }
}
