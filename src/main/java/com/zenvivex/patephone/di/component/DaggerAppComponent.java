/*
 * Builds the app's dependency graph as a Dagger component. Each provider is made from a module
 * factory, and all but context are wrapped in DoubleCheck so that each yields one shared instance.
 * Gson feeds the converter factory. Context and the API service feed the OkHttp client, and these
 * feed the Retrofit builder and then Retrofit. Retrofit produces the API service, which the genre
 * repository uses. Callers get the component through Builder, which requires only an AppModule.
 */
package com.zenvivex.patephone.di.component;

import android.content.Context;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.di.module.ApiServiceFactory;
import com.zenvivex.patephone.di.module.ApiServiceModule;
import com.zenvivex.patephone.di.module.AppModule;
import com.zenvivex.patephone.di.module.ConverterFactoryFactory;
import com.zenvivex.patephone.di.module.AppContextFactory;
import com.zenvivex.patephone.di.module.GsonFactory;
import com.zenvivex.patephone.di.module.NetworkModule;
import com.zenvivex.patephone.di.module.OkHttpClientFactory;
import com.zenvivex.patephone.di.module.RepositoryFactory;
import com.zenvivex.patephone.di.module.RepositoryModule;
import com.zenvivex.patephone.di.module.RetrofitBuilderFactory;
import com.zenvivex.patephone.di.module.RetrofitFactory;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.repository.GenreRepository;
import com.google.gson.Gson;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import javax.inject.Provider;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Not wrapped in DoubleCheck, so this provider caches nothing itself.
   */
  private Provider<Context> context;

  private Provider<ApiService> apiService;

  private Provider<Gson> gson;

  private Provider<Converter.Factory> converterFactory;

  private Provider<OkHttpClient> okHttpClient;

  private Provider<Retrofit.Builder> retrofitBuilder;

  private Provider<Retrofit> retrofit;

  private Provider<GenreRepository> genreRepository;

  /**
   * Providers are created in dependency order, because each factory receives the providers it
   * depends on. The only exception is the API service, whose delegate is filled in last.
   */
  private void initialize(final AppModule appModule, final RepositoryModule repositoryModule,
      final ApiServiceModule apiServiceModule, final NetworkModule networkModule) {
    this.gson = DoubleCheck.provider(GsonFactory.create(networkModule));
    this.converterFactory = DoubleCheck.provider(ConverterFactoryFactory.create(networkModule, gson));
    this.context = AppContextFactory.create(appModule);
    // The HTTP client needs the API service, which itself is built from the client; the delegate is filled in below.
    this.apiService = new DelegateFactory<ApiService>();
    this.okHttpClient = DoubleCheck.provider(OkHttpClientFactory
        .create(networkModule, context, apiService));
    this.retrofitBuilder = DoubleCheck.provider(RetrofitBuilderFactory
        .create(networkModule, converterFactory, okHttpClient));
    this.retrofit = DoubleCheck.provider(RetrofitFactory.create(networkModule, retrofitBuilder));
    // The delegate must be set before anything calls get() on apiService; doing it in the
    // constructor means that holds before the component is returned.
    DelegateFactory.setDelegate(this.apiService, DoubleCheck.provider(ApiServiceFactory.create(apiServiceModule, retrofit)));
    this.genreRepository = DoubleCheck.provider(RepositoryFactory.create(repositoryModule, apiService));
  }

  public static Builder builder() {
    return new Builder();
  }

  private DaggerAppComponent(final AppModule appModule,
      final RepositoryModule repositoryModule, final ApiServiceModule apiServiceModule,
      final NetworkModule networkModule) {

    initialize(appModule, repositoryModule, apiServiceModule, networkModule);
  }

  @Override
  public GenreRepository getGenreRepository() {
    // DoubleCheck makes every call return the same repository instance.
    return genreRepository.get();
  }

  @Override
  public void inject(PatephoneApplication app) {

  }

  public static final class Builder {
    private AppModule appModule;

    private RepositoryModule repositoryModule;

    private ApiServiceModule apiServiceModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder setAppModule(AppModule appModule) {
      // A null module is rejected at once with a NullPointerException.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Only the app module is required; with no setters for the other three, they are always
     * created fresh here.
     */
    public AppComponent build() {
      // Throws IllegalStateException if setAppModule was never called.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (repositoryModule == null) {
        repositoryModule = new RepositoryModule();
      }
      if (apiServiceModule == null) {
        apiServiceModule = new ApiServiceModule();
      }
      if (networkModule == null) {
        networkModule = new NetworkModule();
      }
      return new DaggerAppComponent(appModule, repositoryModule, apiServiceModule, networkModule);
    }
  }
}
