/*
 * Supplies the Context that AppModule provides, calling the module on each get() and rejecting a
 * null result with a NullPointerException.
 */
package com.zenvivex.patephone.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppContextFactory implements Factory<Context> {
  private final AppModule module;

  public AppContextFactory(AppModule module) {
    this.module = module;
  }

  public static AppContextFactory create(AppModule module) {
    return new AppContextFactory(module);
  }

  /**
   * Static entry point that needs no factory instance, for callers holding the module directly.
   */
  public static Context provideContext(AppModule module) {
    Context context = Preconditions.checkNotNull(module.provideContext(),
        "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }
}
