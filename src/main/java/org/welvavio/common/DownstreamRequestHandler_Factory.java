/*
 * Builds DownstreamRequestHandler objects for Dagger from eight providers, one per constructor
 * argument. get() resolves every provider and passes the results to newInstance, which calls the
 * handler's constructor. create wraps providers in a factory, and newInstance serves callers that
 * already hold the objects. Nothing is cached here, so each get() yields a new handler.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.LocalTileProvider;

public final class DownstreamRequestHandler_Factory implements Factory<DownstreamRequestHandler> {
  /**
   * One Provider per handler constructor parameter, read only in get().
   */
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<AdminService> adminProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<APIClientProvider> apiClientProvider;

  private final Provider<AccountObjectManager> accountObjectManagerProvider;

  private final Provider<PDFLinkService> pdfLinkServiceProvider;

  private final Provider<LocalTileProvider> localTileProvider;

  /**
   * Only stores the providers. Building the DAO, dispatcher, services and tile provider waits
   * until get() is called.
   */
  public DownstreamRequestHandler_Factory(Provider<ICommonDAO> daoProvider,
      Provider<RequestDispatcher> dispatcherProvider, Provider<AdminService> adminProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<APIClientProvider> apiClientProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<PDFLinkService> pdfLinkServiceProvider,
      Provider<LocalTileProvider> localTileProvider) {
    this.daoProvider = daoProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.adminProvider = adminProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.apiClientProvider = apiClientProvider;
    this.accountObjectManagerProvider = accountObjectManagerProvider;
    this.pdfLinkServiceProvider = pdfLinkServiceProvider;
    this.localTileProvider = localTileProvider;
  }

  @Override
  public DownstreamRequestHandler get() {
    // The providers are resolved in constructor-parameter order, from the DAO to the
    // LocalTileProvider. A failure in any provider stops construction of the handler.
    return newInstance(daoProvider.get(), dispatcherProvider.get(), adminProvider.get(),
        mapObjectServiceProvider.get(), apiClientProvider.get(), accountObjectManagerProvider.get(),
        pdfLinkServiceProvider.get(), localTileProvider.get());
  }

  /**
   * Returns a new factory over the given providers and resolves none of them.
   */
  public static DownstreamRequestHandler_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<RequestDispatcher> dispatcherProvider, Provider<AdminService> adminProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<APIClientProvider> apiClientProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<PDFLinkService> pdfLinkServiceProvider,
      Provider<LocalTileProvider> localTileProvider) {
    return new DownstreamRequestHandler_Factory(daoProvider, dispatcherProvider, adminProvider,
        mapObjectServiceProvider, apiClientProvider, accountObjectManagerProvider,
        pdfLinkServiceProvider, localTileProvider);
  }

  /**
   * apiClientProvider here is an APIClientProvider object from the admin package, not a javax
   * Provider, and it is passed on as is. The order of the arguments must follow
   * DownstreamRequestHandler's constructor.
   */
  public static DownstreamRequestHandler newInstance(ICommonDAO dao, RequestDispatcher dispatcher,
      AdminService admin, MapObjectService mapObjectService, APIClientProvider apiClientProvider,
      AccountObjectManager accountObjectManager, PDFLinkService pdfLinkService,
      LocalTileProvider localTileProvider) {
    return new DownstreamRequestHandler(dao, dispatcher, admin, mapObjectService, apiClientProvider,
        accountObjectManager, pdfLinkService, localTileProvider);
  }
}
