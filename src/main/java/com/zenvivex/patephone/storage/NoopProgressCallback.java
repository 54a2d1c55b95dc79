/*
 * Retrofit callback that ignores both the response and the failure of a progress upload; its
 * constructor does not keep the store.
 */
package com.zenvivex.patephone.storage;

import com.zenvivex.patephone.model.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NoopProgressCallback implements Callback<BaseResponse> {

    NoopProgressCallback(ProgressStore store) {
    }

    @Override
    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        //NOOP
    }

    @Override
    public void onFailure(Call<BaseResponse> call, Throwable t) {
        //NOOP
    }
}
