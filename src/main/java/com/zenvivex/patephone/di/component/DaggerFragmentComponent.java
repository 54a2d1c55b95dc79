/*
 * Dagger component that injects a GenresFragment by handing it a new GenresPresenter. The
 * presenter is built over the GenreRepository supplied by the ActivityComponent given to the
 * Builder. setActivityComponent must be called before build, and the repository is looked up again
 * for each injection.
 */
package com.zenvivex.patephone.di.component;

import com.zenvivex.patephone.di.module.FragmentModule;
import com.zenvivex.patephone.repository.GenreRepository;
import com.zenvivex.patephone.ui.genres.GenresFragment;
import com.zenvivex.patephone.ui.genres.GenresFragmentMembersInjector;
import com.zenvivex.patephone.ui.genres.GenresPresenter;

import dagger.internal.Preconditions;

public final class DaggerFragmentComponent implements FragmentComponent {
  /**
   * Source of the repository for every presenter this component builds.
   */
  private final ActivityComponent activityComponent;


  public static Builder builder() {
    return new DaggerFragmentComponent.Builder();
  }

  /**
   * Each call builds a new presenter, so every injected fragment gets its own; a null repository
   * throws NullPointerException.
   */
  private GenresPresenter createPresenter() {
    GenreRepository provided = activityComponent.getGenreRepository();
    Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable component method");
    return new GenresPresenter(provided);
  }

  private GenresFragment injectMembers(GenresFragment instance) {
    GenresFragmentMembersInjector.injectPresenter(instance, createPresenter());
    return instance;
  }

  private DaggerFragmentComponent(final ActivityComponent activityComponent) {
    this.activityComponent = activityComponent;
  }

  @Override
  public void inject(final GenresFragment target) {
        // Calling inject again on the same fragment builds another presenter and hands it over as
        // well.
        injectMembers(target);
  }

  public static final class Builder {
    private ActivityComponent activityComponent;

    private Builder() {
    }

    @Deprecated
    public Builder setFragmentModule(FragmentModule fragmentModule) {
      // Only a null check: a null module throws NullPointerException, and a non-null one is not
      // kept, so it has no effect on the built component.
      Preconditions.checkNotNull(fragmentModule);
      return this;
    }

    public Builder setActivityComponent(ActivityComponent activityComponent) {
      this.activityComponent = Preconditions.checkNotNull(activityComponent);
      return this;
    }

    /**
     * Throws IllegalStateException when setActivityComponent was never called.
     */
    public FragmentComponent build() {
      Preconditions.checkBuilderRequirement(activityComponent, ActivityComponent.class);
      return new DaggerFragmentComponent(activityComponent);
    }
  }
}
