/*
 * Builds one ApiService implementation from the shared Retrofit, so its calls use Retrofit's base
 * URL, converter and OkHttp client.
 */
package com.zenvivex.patephone.di.module

import com.zenvivex.patephone.infrastructure.api.ApiService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
class ApiServiceModule {
    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService {
        return retrofit
            .create(ApiService::class.java)
    }
}
