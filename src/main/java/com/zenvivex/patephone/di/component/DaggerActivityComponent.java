package com.zenvivex.patephone.di.component;

import com.zenvivex.patephone.di.module.ActivityModule;
import com.zenvivex.patephone.di.module.AppContextFactory;
import com.zenvivex.patephone.repository.GenreRepository;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerActivityComponent implements ActivityComponent {
  private final AppComponent module;

  private void initialize(final ActivityModule appModule, final AppComponent module) {
    DoubleCheck.provider(AppContextFactory.create(appModule));
  }

  public static Builder builder() {
    return new DaggerActivityComponent.Builder();
  }

  private DaggerActivityComponent(final ActivityModule appModule, final AppComponent module) {
    this.module = module;

    initialize(appModule, module);
  }

  /**
   * The wrapped component supplies the repository; a null result throws NullPointerException here.
   */
  @Override
  public GenreRepository getGenreRepository() {
        GenreRepository provided = module.getGenreRepository();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable component method");
        return provided;
  }

  public static final class Builder {
    private ActivityModule appModule;

    private AppComponent networkModule;

    private Builder() {
    }

    public Builder setAppModule(ActivityModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * The AppComponent given here is the one that getGenreRepository delegates to.
     */
    public Builder setNetworkModule(AppComponent networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    /**
     * Throws IllegalStateException unless both setters were called beforehand.
     */
    public ActivityComponent build() {
      Preconditions.checkBuilderRequirement(appModule, ActivityModule.class);
      Preconditions.checkBuilderRequirement(networkModule, AppComponent.class);
      return new DaggerActivityComponent(appModule, networkModule);
    }
  }
}
