/*
 * Dagger factory for DownstreamLazyComponentInitializer. It holds one Provider per constructor
 * parameter and passes them to the constructor in the constructor's own order. Five dependencies
 * are resolved when get() is called. The collaborative-map handler, geo-image tile provider and
 * client handler stay as Providers, so the initializer can resolve them later, per request.
 */
package org.welvavio;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;

public final class DownstreamLazyComponentInitializer_Factory implements Factory<DownstreamLazyComponentInitializer> {
  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<TileProvider> tileProvider;

  /**
   * The constructor takes two AdminService parameters, so the factory keeps one Provider for each.
   */
  private final Provider<AdminService> adminProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<CollaborativeMapRequestHandler> collaborativeMapRequestHandlerProvider;

  private final Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider;

  /**
   * Feeds the seventh constructor argument. It has the same type as adminProvider, so mixing the
   * two up would still compile.
   */
  private final Provider<AdminService> adminServiceProvider;

  private final Provider<ClientRequestHandler> clientRequestHandlerProvider;

  /**
   * Only stores the Providers; nothing is resolved until get() is called.
   */
  public DownstreamLazyComponentInitializer_Factory(Provider<RequestDispatcher> dispatcherProvider,
      Provider<TileProvider> tileProvider, Provider<AdminService> adminProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<CollaborativeMapRequestHandler> collaborativeMapRequestHandlerProvider,
      Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider,
      Provider<AdminService> adminServiceProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.tileProvider = tileProvider;
    this.adminProvider = adminProvider;
    this.daoProvider = daoProvider;
    this.collaborativeMapRequestHandlerProvider = collaborativeMapRequestHandlerProvider;
    this.downstreamGeoImageTileProvider = downstreamGeoImageTileProvider;
    this.adminServiceProvider = adminServiceProvider;
    this.clientRequestHandlerProvider = clientRequestHandlerProvider;
  }

  @Override
  public DownstreamLazyComponentInitializer get() {
    // Calls get() on the dispatcher, tile, both admin and DAO Providers, and passes the other
    // three Providers on unresolved. Every call runs the constructor, and with it all route and
    // tile-source registration, again.
    return newInstance(dispatcherProvider.get(), tileProvider.get(), adminProvider.get(), daoProvider.get(), collaborativeMapRequestHandlerProvider, downstreamGeoImageTileProvider, adminServiceProvider.get(), clientRequestHandlerProvider);
  }

  /**
   * Builds a new factory around the given Providers; unlike the parameterless factories, it keeps
   * no shared instance.
   */
  public static DownstreamLazyComponentInitializer_Factory create(
      Provider<RequestDispatcher> dispatcherProvider, Provider<TileProvider> tileProvider,
      Provider<AdminService> adminProvider, Provider<SQLiteDAO> daoProvider,
      Provider<CollaborativeMapRequestHandler> collaborativeMapRequestHandlerProvider,
      Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider,
      Provider<AdminService> adminServiceProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider) {
    return new DownstreamLazyComponentInitializer_Factory(dispatcherProvider, tileProvider, adminProvider, daoProvider, collaborativeMapRequestHandlerProvider, downstreamGeoImageTileProvider, adminServiceProvider, clientRequestHandlerProvider);
  }

  /**
   * Forwards its arguments straight to the constructor in the same positions; the two AdminService
   * arguments land in constructor positions three and seven.
   */
  public static DownstreamLazyComponentInitializer newInstance(RequestDispatcher dispatcher,
      TileProvider tileProvider, AdminService adminService, SQLiteDAO dao,
      Provider<CollaborativeMapRequestHandler> collaborativeMapRequestHandlerProvider,
      Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider,
      AdminService adminService1,
      Provider<ClientRequestHandler> clientRequestHandlerProvider) {
    return new DownstreamLazyComponentInitializer(dispatcher, tileProvider, adminService, dao, collaborativeMapRequestHandlerProvider, downstreamGeoImageTileProvider, adminService1, clientRequestHandlerProvider);
  }
}
