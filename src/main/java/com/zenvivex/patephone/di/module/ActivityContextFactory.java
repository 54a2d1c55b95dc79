/*
 * Hands out the Context that ActivityModule provides, calling the module again on each get() and
 * throwing a NullPointerException with the given message if it returns null.
 */
package com.zenvivex.patephone.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityContextFactory implements Factory<Context> {

  private final ActivityModule module;

  public ActivityContextFactory(ActivityModule module) {
    this.module = module;
  }

  public static ActivityContextFactory create(ActivityModule module) {
    return new ActivityContextFactory(module);
  }

  /**
   * Static, so a caller holding the module can get the checked context without a factory instance.
   */
  public static Context provideContext(ActivityModule module) {
    Context context = Preconditions.checkNotNull(module.provideContext(),
        "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }
}
