/*
 * Turns a Retrofit.Builder from retrofitBuilderProvider into a Retrofit through
 * NetworkModule.provideRetrofit. Each get() obtains a builder and calls the module again, and a
 * null result raises a NullPointerException.
 */
package com.zenvivex.patephone.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  public RetrofitFactory(NetworkModule module, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    this.module = module;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
  }

  public static RetrofitFactory create(
      NetworkModule module, Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new RetrofitFactory(module, retrofitBuilderProvider);
  }

  public static Retrofit provideRetrofit(NetworkModule module, Retrofit.Builder retrofitBuilder) {
    @SuppressWarnings("ConstantConditions")
    Retrofit retrofit = Preconditions.checkNotNull(module.provideRetrofit(retrofitBuilder),
        "Cannot return null from a non-@Nullable @Provides method");
    return retrofit;
  }

  @Override
  public Retrofit get() {
    // The builder is fetched per call, so each Retrofit is made from whatever builder the provider
    // returns at that moment.
    return provideRetrofit(module, retrofitBuilderProvider.get());
  }
}
