/*
 * Builds the ApiService by passing ApiServiceModule the Retrofit that retrofitProvider supplies.
 * Each get() asks the provider for a Retrofit and calls the module again, and a null from the
 * module ends in a NullPointerException carrying the message shown.
 */
package com.zenvivex.patephone.di.module;

import com.zenvivex.patephone.infrastructure.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiServiceFactory implements Factory<ApiService> {
  private final ApiServiceModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiServiceFactory(ApiServiceModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiServiceFactory create(ApiServiceModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiServiceFactory(module, retrofitProvider);
  }

  public static ApiService provideApiService(ApiServiceModule module, Retrofit retrofit) {
    @SuppressWarnings("ConstantConditions")
    ApiService apiService = Preconditions.checkNotNull(module.provideApiService(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
    return apiService;
  }

  @Override
  public ApiService get() {
    // The provider is read on every call, so whether the Retrofit is shared depends on how that
    // provider is scoped.
    return provideApiService(module, retrofitProvider.get());
  }
}
