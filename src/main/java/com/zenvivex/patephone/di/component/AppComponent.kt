/*
 * Root Dagger graph whose four modules supply the context, network stack, API service and
 * repository, and which injects the application; Singleton-scoped bindings are shared app-wide.
 */
package com.zenvivex.patephone.di.component

import com.zenvivex.patephone.PatephoneApplication
import com.zenvivex.patephone.di.module.ApiServiceModule
import com.zenvivex.patephone.di.module.AppModule
import com.zenvivex.patephone.di.module.NetworkModule
import com.zenvivex.patephone.di.module.RepositoryModule
import com.zenvivex.patephone.repository.GenreRepository
import dagger.Component
import javax.inject.Singleton

@Singleton @Component(modules = [AppModule::class, NetworkModule::class, ApiServiceModule::class, RepositoryModule::class])
interface AppComponent {
    fun getGenreRepository(): GenreRepository
    fun inject(application: PatephoneApplication)
}
