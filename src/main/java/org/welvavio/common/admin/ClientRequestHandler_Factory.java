/*
 * Builds ClientRequestHandler objects for dependency injection. The five Providers are kept at
 * construction. Each get() asks every Provider for a value and hands the values to newInstance,
 * which calls the handler's constructor. Nothing is cached here, so whether two handlers share a
 * DAO or a tile provider depends only on how each Provider is scoped. create is a static shortcut
 * for the constructor, and newInstance lets callers that already hold the dependencies skip the
 * Providers.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamTileProvider;

public final class ClientRequestHandler_Factory implements Factory<ClientRequestHandler> {
  private final Provider<APIClientProvider> apiClientProvider;

  private final Provider<DownstreamTileProvider> tileProvider;

  private final Provider<DownstreamServerInfo> serverInfoProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public ClientRequestHandler_Factory(Provider<APIClientProvider> apiClientProvider,
      Provider<DownstreamTileProvider> tileProvider,
      Provider<DownstreamServerInfo> serverInfoProvider, Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.apiClientProvider = apiClientProvider;
    this.tileProvider = tileProvider;
    this.serverInfoProvider = serverInfoProvider;
    this.daoProvider = daoProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public ClientRequestHandler get() {
    // The Providers are asked in argument order: API client, tile provider, server info, DAO, log
    // factory. If any of them throws, the exception leaves get() and no handler is built.
    return newInstance(apiClientProvider.get(), tileProvider.get(), serverInfoProvider.get(),
        daoProvider.get(), logFactoryProvider.get());
  }

  public static ClientRequestHandler_Factory create(Provider<APIClientProvider> apiClientProvider,
      Provider<DownstreamTileProvider> tileProvider,
      Provider<DownstreamServerInfo> serverInfoProvider, Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new ClientRequestHandler_Factory(apiClientProvider, tileProvider, serverInfoProvider,
        daoProvider, logFactoryProvider);
  }

  public static ClientRequestHandler newInstance(APIClientProvider apiClientProvider,
      DownstreamTileProvider tileProvider, DownstreamServerInfo serverInfo, SQLiteDAO dao,
      ILogFactory logFactory) {
    return new ClientRequestHandler(apiClientProvider, tileProvider, serverInfo, dao, logFactory);
  }
}
