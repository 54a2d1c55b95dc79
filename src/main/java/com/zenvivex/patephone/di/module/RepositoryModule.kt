/*
 * Provides a singleton GenreRepository built around the injected ApiService, so every consumer of
 * the app graph shares one instance.
 */
package com.zenvivex.patephone.di.module

import com.zenvivex.patephone.infrastructure.api.ApiService
import com.zenvivex.patephone.repository.GenreRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class RepositoryModule {

    @Provides
    @Singleton
    fun provideGenreRepository(api: ApiService): GenreRepository {
        return GenreRepository(api)
    }

}
