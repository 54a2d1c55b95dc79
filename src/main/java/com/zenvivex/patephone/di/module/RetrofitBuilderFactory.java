/*
 * Produces a Retrofit.Builder by passing NetworkModule a converter factory and an OkHttpClient. A
 * null builder from the module is turned into a NullPointerException with the message shown, so
 * callers never receive a null builder from this factory.
 */
package com.zenvivex.patephone.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import javax.inject.Provider;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Combines the converter factory and the OkHttpClient into a Retrofit.Builder. Both providers are asked again
 * on every get(), and nothing is held here.
 */
public final class RetrofitBuilderFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  private final Provider<Converter.Factory> converterFactoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public RetrofitBuilderFactory(
      NetworkModule module,
      Provider<Converter.Factory> converterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.converterFactoryProvider = converterFactoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static RetrofitBuilderFactory create(
      NetworkModule module,
      Provider<Converter.Factory> converterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new RetrofitBuilderFactory(module, converterFactoryProvider, okHttpClientProvider);
  }

  /**
   * Arguments follow the module method's order: converter factory first, then client.
   */
  public static Retrofit.Builder provideRetrofitBuilder(
      NetworkModule module, Converter.Factory converterFactory, OkHttpClient okHttpClient) {
    @SuppressWarnings("ConstantConditions")
    Retrofit.Builder retrofitBuilder =
        Preconditions.checkNotNull(module.provideRetrofitBuilder(converterFactory, okHttpClient),
            "Cannot return null from a non-@Nullable @Provides method");
    return retrofitBuilder;
  }

  @Override
  public Retrofit.Builder get() {
    // Java evaluates arguments left to right, so the converter factory is requested before the
    // client; an exception from either provider ends this call before the module is reached.
    return provideRetrofitBuilder(
        module, converterFactoryProvider.get(), okHttpClientProvider.get());
  }
}
