/*
 * Supplies MediaService to the injection graph from five Providers: the media store, DAO, metrics,
 * view model factory and API client provider. A factory made by create or the constructor builds
 * through get(), while the static newInstance builds from values the caller already holds.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;

/**
 * Builds MediaService through its injected constructor; every get() asks each Provider again and
 * makes a new MediaService, so sharing comes only from how the Providers are scoped.
 */
public final class MediaService_Factory implements Factory<MediaService> {
  /**
   * Read only in get(); none of the five Providers is called while the factory itself is built.
   */
  private final Provider<DownstreamBackendMediaService> backendMediaServiceProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<AndroidViewModelFactory> viewModelFactoryProvider;

  private final Provider<APIClientProvider> apiProvider;

  public MediaService_Factory(Provider<DownstreamBackendMediaService> backendMediaServiceProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<AndroidViewModelFactory> viewModelFactoryProvider,
      Provider<APIClientProvider> apiProvider) {
    this.backendMediaServiceProvider = backendMediaServiceProvider;
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public MediaService get() {
    // The five values are fetched left to right and passed in MediaService's constructor order,
    // which starts with the media store, not the DAO; reordering that constructor means changing
    // this call and newInstance together.
    return newInstance(backendMediaServiceProvider.get(), daoProvider.get(), metricsProvider.get(), viewModelFactoryProvider.get(), apiProvider.get());
  }

  /**
   * Same effect as the constructor; it calls none of the Providers.
   */
  public static MediaService_Factory create(Provider<DownstreamBackendMediaService> backendMediaServiceProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<AndroidViewModelFactory> viewModelFactoryProvider,
      Provider<APIClientProvider> apiProvider) {
    return new MediaService_Factory(backendMediaServiceProvider, daoProvider, metricsProvider, viewModelFactoryProvider, apiProvider);
  }

  /**
   * Skips the Providers entirely and calls the constructor directly.
   */
  public static MediaService newInstance(DownstreamBackendMediaService backendMediaService,
      SQLiteDAO dao,
      MetricReporting metrics,
      AndroidViewModelFactory viewModelFactory,
      APIClientProvider api) {
    return new MediaService(backendMediaService, dao, metrics, viewModelFactory, api);
  }
}
