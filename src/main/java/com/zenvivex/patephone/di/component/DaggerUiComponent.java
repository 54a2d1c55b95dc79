package com.zenvivex.patephone.di.component;

import com.zenvivex.patephone.di.module.FragmentModule;
import com.zenvivex.patephone.repository.GenreRepository;
import com.zenvivex.patephone.ui.genres.GenresFragment;
import com.zenvivex.patephone.ui.genres.GenresFragmentMembersInjector;
import com.zenvivex.patephone.ui.genres.GenresPresenter;

import dagger.internal.Preconditions;

public final class DaggerUiComponent implements FragmentComponent {
  private final ActivityComponent appComponent;


  public static Builder builder() {
    return new DaggerUiComponent.Builder();
  }

  /**
   * Each call builds a new presenter, so every injected fragment gets its own; a null repository
   * throws NullPointerException.
   */
  private GenresPresenter createPresenter() {
    GenreRepository provided = appComponent.getGenreRepository();
    Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable component method");
    return new GenresPresenter(provided);
  }

  private GenresFragment injectMembers(GenresFragment instance) {
    GenresFragmentMembersInjector.injectPresenter(instance, createPresenter());
    return instance;
  }

  private DaggerUiComponent(final ActivityComponent appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public void inject(final GenresFragment target) {
        injectMembers(target);
  }

  public static final class Builder {
    private ActivityComponent appComponent;

    private Builder() {
    }

    @Deprecated
    public Builder setLegacyModule(FragmentModule legacyModule) {
      Preconditions.checkNotNull(legacyModule);
      return this;
    }

    public Builder setAppComponent(ActivityComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * Throws IllegalStateException when setAppComponent was never called.
     */
    public FragmentComponent build() {
      Preconditions.checkBuilderRequirement(appComponent, ActivityComponent.class);
      return new DaggerUiComponent(appComponent);
    }
  }
}
