/*
 * Builds AccountObjectsService objects for Dagger from fourteen dependencies, each held as a
 * Provider. The constructor and create() only store the Providers, so nothing is built until get()
 * runs. get() resolves every Provider at that moment and passes the results to newInstance(),
 * which calls the service constructor. Code that already holds the dependency objects can call
 * newInstance() directly and skip the Providers.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;

/**
 * Builds AccountObjectsService through its injected constructor; every get() asks each Provider
 * again and makes a new AccountObjectsService, so sharing comes only from how the Providers are
 * scoped.
 */
public final class AccountObjectsService_Factory implements Factory<AccountObjectsService> {
  /**
   * Each Provider field is final and set once in the constructor. Each is only read in get(), so a
   * dependency is built or looked up when a service is requested, not when this factory is made.
   */
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<APIClientProvider> apiProvider;

  private final Provider<NetworkInformation> networkProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  private final Provider<UserTrackService> userTrackServiceProvider;

  private final Provider<AccountObjectManager> accountObjectManagerProvider;

  private final Provider<ImporterExporter> importerExporterProvider;

  private final Provider<DownloaderClient> downloaderProvider;

  private final Provider<DownstreamRequestHandler> requestHandlerProvider;

  private final Provider<CollaborativeMapService> collaborativeMapServiceProvider;

  /**
   * The wildcard lets a MapObjectService of any type argument be supplied, and newInstance() takes
   * the same wildcard type.
   */
  private final Provider<MapObjectService<?>> mapObjectServiceProvider;

  private final Provider<FolderItemService> folderItemServiceProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Stores the Providers without calling them and checks none for null, so a null Provider only
   * fails with a NullPointerException when get() later dereferences it.
   */
  public AccountObjectsService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<ImporterExporter> importerExporterProvider,
      Provider<DownloaderClient> downloaderProvider,
      Provider<DownstreamRequestHandler> requestHandlerProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<MapObjectService<?>> mapObjectServiceProvider,
      Provider<FolderItemService> folderItemServiceProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.apiProvider = apiProvider;
    this.networkProvider = networkProvider;
    this.eventBusProvider = eventBusProvider;
    this.userTrackServiceProvider = userTrackServiceProvider;
    this.accountObjectManagerProvider = accountObjectManagerProvider;
    this.importerExporterProvider = importerExporterProvider;
    this.downloaderProvider = downloaderProvider;
    this.requestHandlerProvider = requestHandlerProvider;
    this.collaborativeMapServiceProvider = collaborativeMapServiceProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.folderItemServiceProvider = folderItemServiceProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public AccountObjectsService get() {
    // Java evaluates arguments left to right, so the Providers are called in parameter order,
    // daoProvider first and logFactoryProvider last. If one throws, the later Providers are not
    // called and no service is returned. A Provider that makes a new object on each call gives
    // every service its own copy. For example, two get() calls then yield two services with two
    // separate SQLiteDAO objects.
    return newInstance(daoProvider.get(), metricsProvider.get(), apiProvider.get(), networkProvider.get(), eventBusProvider.get(), userTrackServiceProvider.get(), accountObjectManagerProvider.get(), importerExporterProvider.get(), downloaderProvider.get(), requestHandlerProvider.get(), collaborativeMapServiceProvider.get(), mapObjectServiceProvider.get(), folderItemServiceProvider.get(), logFactoryProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor. The Provider arguments must keep
   * this exact order, since they are passed on position by position.
   */
  public static AccountObjectsService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<ImporterExporter> importerExporterProvider,
      Provider<DownloaderClient> downloaderProvider,
      Provider<DownstreamRequestHandler> requestHandlerProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<MapObjectService<?>> mapObjectServiceProvider,
      Provider<FolderItemService> folderItemServiceProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new AccountObjectsService_Factory(daoProvider, metricsProvider, apiProvider, networkProvider, eventBusProvider, userTrackServiceProvider, accountObjectManagerProvider, importerExporterProvider, downloaderProvider, requestHandlerProvider, collaborativeMapServiceProvider, mapObjectServiceProvider, folderItemServiceProvider, logFactoryProvider);
  }

  /**
   * Builds one service from ready-made objects with no Provider involved, so the caller decides
   * whether objects are shared or fresh. get() also goes through here, so both paths build the
   * service the same way.
   */
  public static AccountObjectsService newInstance(SQLiteDAO dao,
      MetricReporting metrics,
      APIClientProvider api,
      NetworkInformation network,
      DownstreamEventBus eventBus,
      UserTrackService userTrackService,
      AccountObjectManager accountObjectManager,
      ImporterExporter importerExporter,
      DownloaderClient downloader,
      DownstreamRequestHandler requestHandler,
      CollaborativeMapService collaborativeMapService,
      MapObjectService<?> mapObjectService,
      FolderItemService folderItemService,
      ILogFactory logFactory) {
    // Passes the arguments in the same order to the AccountObjectsService constructor. Because
    // several parameters could take the same kind of object only by position, reordering them here
    // would silently swap dependencies wherever the types still match.
    return new AccountObjectsService(dao, metrics, api, network, eventBus, userTrackService, accountObjectManager, importerExporter, downloader, requestHandler, collaborativeMapService, mapObjectService, folderItemService, logFactory);
  }
}
