/*
 * Builds the OkHttpClient from NetworkModule using a Context and an ApiService, both taken from
 * providers. The ApiService reaches the module only as a Lazy, so the provider is not asked for it
 * while the client is being built; a null client triggers a NullPointerException.
 */
package com.zenvivex.patephone.di.module;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiService;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import javax.inject.Provider;

/**
 * ApiService needs Retrofit, which needs the builder, which needs this OkHttpClient. ApiService therefore
 * comes in as a Lazy, which breaks that loop.
 */
public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  public OkHttpClientFactory(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  public static OkHttpClientFactory create(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    return new OkHttpClientFactory(module, contextProvider, apiServiceProvider);
  }

  public static OkHttpClient provideOkHttpClient(
      NetworkModule module, Context context, Lazy<ApiService> apiService) {
    @SuppressWarnings("ConstantConditions")
    OkHttpClient okHttpClient = Preconditions.checkNotNull(module.provideOkHttpClient(context, apiService),
        "Cannot return null from a non-@Nullable @Provides method");
    return okHttpClient;
  }

  @Override
  public OkHttpClient get() {
    // DoubleCheck.lazy wraps the provider so the ApiService is fetched on the first Lazy.get() and
    // that same instance is returned afterwards; each call here creates a new Lazy.
    return provideOkHttpClient(module, contextProvider.get(), DoubleCheck.lazy(apiServiceProvider));
  }
}
