/*
 * Creates the GenreRepository by handing RepositoryModule an ApiService from apiServiceProvider.
 * Both the provider and the module are consulted on each get(), so no repository is kept here; a
 * null from the module throws a NullPointerException with the message shown.
 */
package com.zenvivex.patephone.di.module;

import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.repository.GenreRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<GenreRepository> {

  private final RepositoryModule module;
  private final Provider<ApiService> apiServiceProvider;

  public RepositoryFactory(RepositoryModule module, Provider<ApiService> apiServiceProvider) {
    this.module = module;
    this.apiServiceProvider = apiServiceProvider;
  }

  public static RepositoryFactory create(RepositoryModule module,
      Provider<ApiService> apiServiceProvider) {
    return new RepositoryFactory(module, apiServiceProvider);
  }

  /**
   * Usable without a factory instance when the caller already holds an ApiService.
   */
  public static GenreRepository provideRepository(RepositoryModule module, ApiService apiService) {
    @SuppressWarnings("ConstantConditions")
    GenreRepository genreRepository = Preconditions.checkNotNull(
        module.provideGenreRepository(apiService),
        "Cannot return null from a non-@Nullable @Provides method");
    return genreRepository;
  }

  @Override
  public GenreRepository get() {
    return provideRepository(module, apiServiceProvider.get());
  }
}
