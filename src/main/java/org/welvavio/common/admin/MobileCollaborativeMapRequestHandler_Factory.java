/*
 * Supplies MobileCollaborativeMapRequestHandler to the injection graph. It captures eight
 * Providers once at construction; create is the static entry that does the same. newInstance fixes
 * the argument order against the handler's constructor. The ImporterExporter Provider is passed
 * through unresolved, unlike the other seven dependencies, so the handler can ask it for an
 * ImporterExporter later rather than at build time.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.mobile.service.OpenMapOptionsService;

/**
 * Builds MobileCollaborativeMapRequestHandler through its injected constructor; every get() asks
 * each Provider again and makes a new MobileCollaborativeMapRequestHandler, so sharing comes only
 * from how the Providers are scoped.
 */
public final class MobileCollaborativeMapRequestHandler_Factory implements Factory<MobileCollaborativeMapRequestHandler> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<DownstreamAdminService> adminProvider;

  private final Provider<RequestDispatcher> dispatcherProvider;

  /**
   * This Provider is never called here; it goes to the handler as is.
   */
  private final Provider<ImporterExporter> importerExporterProvider;

  /**
   * The handler locks the object this yields while syncing, so which calls share that lock depends
   * on how this Provider is scoped.
   */
  private final Provider<APIClientProvider> apiProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<OpenMapOptionsService> openMapOptionsServiceProvider;

  private final Provider<DownstreamTemporaryDataService> temporaryDataServiceProvider;

  public MobileCollaborativeMapRequestHandler_Factory(Provider<ICommonDAO> daoProvider,
      Provider<DownstreamAdminService> adminProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<ImporterExporter> importerExporterProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<OpenMapOptionsService> openMapOptionsServiceProvider,
      Provider<DownstreamTemporaryDataService> temporaryDataServiceProvider) {
    this.daoProvider = daoProvider;
    this.adminProvider = adminProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.importerExporterProvider = importerExporterProvider;
    this.apiProvider = apiProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.openMapOptionsServiceProvider = openMapOptionsServiceProvider;
    this.temporaryDataServiceProvider = temporaryDataServiceProvider;
  }

  @Override
  public MobileCollaborativeMapRequestHandler get() {
    // Seven Providers are resolved here in argument order. importerExporterProvider is not, which
    // matches the constructor's Provider<ImporterExporter> parameter. If any get() throws, no
    // handler is made.
    return newInstance(daoProvider.get(), adminProvider.get(), dispatcherProvider.get(), importerExporterProvider, apiProvider.get(), mapObjectServiceProvider.get(), openMapOptionsServiceProvider.get(), temporaryDataServiceProvider.get());
  }

  public static MobileCollaborativeMapRequestHandler_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<DownstreamAdminService> adminProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<ImporterExporter> importerExporterProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<OpenMapOptionsService> openMapOptionsServiceProvider,
      Provider<DownstreamTemporaryDataService> temporaryDataServiceProvider) {
    // Same as calling the constructor; the factory it returns holds the Providers and builds a
    // handler only on get().
    return new MobileCollaborativeMapRequestHandler_Factory(daoProvider, adminProvider, dispatcherProvider, importerExporterProvider, apiProvider, mapObjectServiceProvider, openMapOptionsServiceProvider, temporaryDataServiceProvider);
  }

  /**
   * Argument order must match the handler's constructor: DAO, admin, dispatcher, importer/exporter
   * Provider, API, map object service, open-map options service, temporary data service.
   */
  public static MobileCollaborativeMapRequestHandler newInstance(ICommonDAO dao,
      DownstreamAdminService admin,
      RequestDispatcher dispatcher,
      Provider<ImporterExporter> importerExporter,
      APIClientProvider api,
      MapObjectService mapObjectService,
      OpenMapOptionsService openMapOptionsService,
      DownstreamTemporaryDataService temporaryDataService) {
    return new MobileCollaborativeMapRequestHandler(dao, admin, dispatcher, importerExporter, api, mapObjectService, openMapOptionsService, temporaryDataService);
  }
}
