package com.zenvivex.patephone.di.module

import com.zenvivex.patephone.infrastructure.api.ApiService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.r

@Module
class ApiServiceModule {
    /**
     * Singleton: one ApiService shared by the repository and the network module.
     */
    @Provides
    @Singleton
    fun provideApiService(retrofit: r): ApiService {
        return retrofit
            .a(ApiService::class.java)
    }
}
