/*
 * Returns the Gson that NetworkModule provides, taking no dependencies and calling the module
 * again on every get().
 */
package com.zenvivex.patephone.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<Gson> {
  private final NetworkModule module;

  public GsonFactory(NetworkModule module) {
    this.module = module;
  }

  public static GsonFactory create(NetworkModule module) {
    return new GsonFactory(module);
  }

  /**
   * A null from the module throws here, before any caller of the factory sees it.
   */
  public static Gson provideGson(NetworkModule module) {
    @SuppressWarnings("ConstantConditions")
    Gson gson = Preconditions.checkNotNull(module.provideGson(),
        "Cannot return null from a non-@Nullable @Provides method");
    return gson;
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }
}
