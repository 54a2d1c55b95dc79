/*
 * Dagger component that an activity builds from an ActivityModule and an AppComponent. The Builder
 * requires both before build. The GenreRepository it exposes is not held here: each call asks the
 * wrapped AppComponent again. The ActivityModule is read only when initialize creates its context
 * provider.
 */
package com.zenvivex.patephone.di.component;

import com.zenvivex.patephone.di.module.ActivityModule;
import com.zenvivex.patephone.di.module.ActivityContextFactory;
import com.zenvivex.patephone.repository.GenreRepository;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerActivityComponent implements ActivityComponent {
  /**
   * Kept for the component's whole life, because getGenreRepository asks it again on every call
   * and caches nothing.
   */
  private final AppComponent appComponent;

  private void initialize(final ActivityModule activityModule, final AppComponent appComponent) {
    DoubleCheck.provider(ActivityContextFactory.create(activityModule));
  }

  public static Builder builder() {
    return new DaggerActivityComponent.Builder();
  }

  /**
   * Private, so instances come only from Builder.build, which has already checked both arguments.
   */
  private DaggerActivityComponent(final ActivityModule activityModule, final AppComponent appComponent) {
    this.appComponent = appComponent;

    initialize(activityModule, appComponent);
  }

  /**
   * The wrapped component supplies the repository; a null result throws NullPointerException here.
   */
  @Override
  public GenreRepository getGenreRepository() {
        GenreRepository provided = appComponent.getGenreRepository();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable component method");
        return provided;
  }

  public static final class Builder {
    private ActivityModule activityModule;

    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * A null module throws NullPointerException here at once, rather than later in build.
     */
    public Builder setActivityModule(ActivityModule activityModule) {
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    /**
     * The AppComponent given here is the one that getGenreRepository delegates to.
     */
    public Builder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * Throws IllegalStateException unless both setters were called beforehand.
     */
    public ActivityComponent build() {
      Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new DaggerActivityComponent(activityModule, appComponent);
    }
  }
}
