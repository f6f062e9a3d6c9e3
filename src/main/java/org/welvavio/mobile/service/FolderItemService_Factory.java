/*
 * Supplies FolderItemService objects to dependency injection. The constructor or create stores
 * nine Providers. get() resolves them in the order FolderItemService's constructor takes them and
 * hands the values to newInstance, which calls that constructor. Because the constructor builds
 * its own GeoImageService, each FolderItemService from this factory has a separate map sheet
 * service, even when the Providers return shared objects.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;

/**
 * Builds FolderItemService through its injected constructor; every get() asks each Provider again
 * and makes a new FolderItemService, so sharing comes only from how the Providers are scoped.
 */
public final class FolderItemService_Factory implements Factory<FolderItemService> {
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<APIClientProvider> apiProvider;

  private final Provider<NetworkInformation> networkProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  /**
   * Resolved in get() like the others, although FolderItemService keeps the value only inside a
   * supplier.
   */
  private final Provider<DownloaderClient> downloaderProvider;

  private final Provider<LocalTileProvider> localTilesProvider;

  private final Provider<AndroidViewModelFactory> viewModelFactoryProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Stores the Providers without calling any of them; dependencies are first built in get().
   */
  public FolderItemService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<DownloaderClient> downloaderProvider,
      Provider<LocalTileProvider> localTilesProvider,
      Provider<AndroidViewModelFactory> viewModelFactoryProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.apiProvider = apiProvider;
    this.networkProvider = networkProvider;
    this.eventBusProvider = eventBusProvider;
    this.downloaderProvider = downloaderProvider;
    this.localTilesProvider = localTilesProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  /**
   * Calls all nine Providers on each call, in parameter order. A Provider that throws stops the
   * rest, and no service is made.
   */
  @Override
  public FolderItemService get() {
    return newInstance(daoProvider.get(), metricsProvider.get(), apiProvider.get(), networkProvider.get(), eventBusProvider.get(), downloaderProvider.get(), localTilesProvider.get(), viewModelFactoryProvider.get(), logFactoryProvider.get());
  }

  /**
   * Static form of the constructor, taking the Providers in the same order.
   */
  public static FolderItemService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<DownloaderClient> downloaderProvider,
      Provider<LocalTileProvider> localTilesProvider,
      Provider<AndroidViewModelFactory> viewModelFactoryProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new FolderItemService_Factory(daoProvider, metricsProvider, apiProvider, networkProvider, eventBusProvider, downloaderProvider, localTilesProvider, viewModelFactoryProvider, logFactoryProvider);
  }

  /**
   * Builds the service from ready values. dao and metrics come first, as in the FolderItemService
   * constructor, and the nine types all differ, so arguments in another order do not compile.
   */
  public static FolderItemService newInstance(SQLiteDAO dao,
      MetricReporting metrics,
      APIClientProvider api,
      NetworkInformation network,
      DownstreamEventBus eventBus,
      DownloaderClient downloader,
      LocalTileProvider localTiles,
      AndroidViewModelFactory viewModelFactory,
      ILogFactory logFactory) {
    return new FolderItemService(dao, metrics, api, network, eventBus, downloader, localTiles, viewModelFactory, logFactory);
  }
}
