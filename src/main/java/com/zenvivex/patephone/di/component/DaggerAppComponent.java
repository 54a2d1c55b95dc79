package com.zenvivex.patephone.di.component;

import android.content.Context;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.di.module.ApiServiceFactory;
import com.zenvivex.patephone.di.module.ApiServiceModule;
import com.zenvivex.patephone.di.module.AppModule;
import com.zenvivex.patephone.di.module.ConverterFactoryFactory;
import com.zenvivex.patephone.di.module.FragmentContextFactory;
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

/**
 * DoubleCheck wrapping makes each of gson, converter, client, builder, retrofit, API service and
 * repository a single instance per component.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> context;

  private Provider<ApiService> apiService;

  private Provider<Gson> gson;

  private Provider<Converter.Factory> retrofitFactory;

  private Provider<OkHttpClient> okHttpClient;

  private Provider<Retrofit.Builder> retrofitBuilder;

  private Provider<Retrofit> retrofit;

  private Provider<GenreRepository> appRepository;

  private void initialize(final AppModule contextModule, final RepositoryModule serviceModule,
      final ApiServiceModule dataModule, final NetworkModule retrofitModule) {
    this.gson = DoubleCheck.provider(GsonFactory.create(retrofitModule));
    this.retrofitFactory = DoubleCheck.provider(ConverterFactoryFactory.create(retrofitModule, gson));
    // Not wrapped in DoubleCheck, so the factory runs on every get().
    this.context = FragmentContextFactory.create(contextModule);
    // The HTTP client needs the API service, which itself is built from the client; the delegate is filled in below.
    this.apiService = new DelegateFactory<ApiService>();
    // The client factory receives the delegate provider, not an instance; calling get() on it
    // before setDelegate runs throws IllegalStateException.
    this.okHttpClient = DoubleCheck.provider(OkHttpClientFactory
        .create(retrofitModule, context, apiService));
    this.retrofitBuilder = DoubleCheck.provider(RetrofitBuilderFactory
        .create(retrofitModule, retrofitFactory, okHttpClient));
    this.retrofit = DoubleCheck.provider(RetrofitFactory.create(retrofitModule, retrofitBuilder));
    // This must run before anything calls get(); the repository below is wired to the same
    // delegate.
    DelegateFactory.setDelegate(this.apiService, DoubleCheck.provider(ApiServiceFactory.create(dataModule, retrofit)));
    this.appRepository = DoubleCheck.provider(RepositoryFactory.create(serviceModule, apiService));
  }

  public static Builder builder() {
    return new Builder();
  }

  private DaggerAppComponent(final AppModule contextModule,
      final RepositoryModule serviceModule, final ApiServiceModule dataModule,
      final NetworkModule retrofitModule) {

    initialize(contextModule, serviceModule, dataModule, retrofitModule);
  }

  @Override
  public GenreRepository getGenreRepository() {
    return appRepository.get();
  }

  /**
   * Does nothing: the application gets no members injected through this component.
   */
  @Override
  public void inject(PatephoneApplication app) {

  }

  public static final class Builder {
    private AppModule contextModule;

    private RepositoryModule serviceModule;

    private ApiServiceModule dataModule;

    private NetworkModule retrofitModule;

    private Builder() {
    }

    public Builder setContextModule(AppModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    /**
     * Only the context module is required; with no setters for the other three, they are always
     * created fresh here.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(contextModule, AppModule.class);
      if (serviceModule == null) {
        serviceModule = new RepositoryModule();
      }
      if (dataModule == null) {
        dataModule = new ApiServiceModule();
      }
      if (retrofitModule == null) {
        retrofitModule = new NetworkModule();
      }
      return new DaggerAppComponent(contextModule, serviceModule, dataModule, retrofitModule);
    }
  }
}
