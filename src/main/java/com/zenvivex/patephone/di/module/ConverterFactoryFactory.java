/*
 * Produces the Retrofit Converter.Factory that NetworkModule builds from a Gson instance. get()
 * takes a Gson from gsonProvider each time and hands it to the module, and a null result becomes a
 * NullPointerException with the message shown.
 */
package com.zenvivex.patephone.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Converter;

public final class ConverterFactoryFactory implements Factory<Converter.Factory> {
  private final NetworkModule module;

  private final Provider<Gson> gsonProvider;

  public ConverterFactoryFactory(NetworkModule module, Provider<Gson> gsonProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
  }

  public static ConverterFactoryFactory create(NetworkModule module, Provider<Gson> gsonProvider) {
    return new ConverterFactoryFactory(module, gsonProvider);
  }

  public static Converter.Factory provideConverterFactory(NetworkModule module, Gson gson) {
    @SuppressWarnings("ConstantConditions")
    Converter.Factory converterFactory = Preconditions.checkNotNull(
        module.provideConverterFactory(gson),
        "Cannot return null from a non-@Nullable @Provides method");
    return converterFactory;
  }

  @Override
  public Converter.Factory get() {
    // The Gson is fetched here on each call rather than held in a field, so scoping is left to the
    // provider.
    return provideConverterFactory(module, gsonProvider.get());
  }
}
