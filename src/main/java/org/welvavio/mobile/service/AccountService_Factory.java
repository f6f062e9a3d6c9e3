/*
 * Builds AccountService objects for Dagger from seven injected providers. The constructor or
 * create() stores the providers, and each get() reads one value from every provider and passes
 * them to newInstance, which calls the AccountService constructor. Nothing is cached here, so each
 * get() yields a new AccountService. Callers that already hold the dependencies can call
 * newInstance directly and skip the providers.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

public final class AccountService_Factory implements Factory<AccountService> {
  private final Provider<APIClientProvider> apiProvider;

  private final Provider<ClientRequestHandler> clientRequestHandlerProvider;

  private final Provider<DownstreamBackendMediaService> mediaServiceProvider;

  private final Provider<DownstreamServerInfo> serverInfoProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public AccountService_Factory(Provider<APIClientProvider> apiProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<DownstreamBackendMediaService> mediaServiceProvider,
      Provider<DownstreamServerInfo> serverInfoProvider, Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider, Provider<ILogFactory> logFactoryProvider) {
    // The providers are stored without null checks, so a null provider only fails with a
    // NullPointerException when get() dereferences it.
    this.apiProvider = apiProvider;
    this.clientRequestHandlerProvider = clientRequestHandlerProvider;
    this.mediaServiceProvider = mediaServiceProvider;
    this.serverInfoProvider = serverInfoProvider;
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public AccountService get() {
    // Java evaluates the arguments left to right, so the providers are queried in this fixed
    // order, and any side effects of their get() calls happen in that order. A null value returned
    // by a provider is passed on unchecked.
    return newInstance(apiProvider.get(), clientRequestHandlerProvider.get(), mediaServiceProvider.get(), serverInfoProvider.get(), daoProvider.get(), metricsProvider.get(), logFactoryProvider.get());
  }

  public static AccountService_Factory create(Provider<APIClientProvider> apiProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<DownstreamBackendMediaService> mediaServiceProvider,
      Provider<DownstreamServerInfo> serverInfoProvider, Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider, Provider<ILogFactory> logFactoryProvider) {
    return new AccountService_Factory(apiProvider, clientRequestHandlerProvider, mediaServiceProvider, serverInfoProvider, daoProvider, metricsProvider, logFactoryProvider);
  }

  public static AccountService newInstance(APIClientProvider api,
      ClientRequestHandler clientRequestHandler, DownstreamBackendMediaService mediaService,
      DownstreamServerInfo serverInfo, SQLiteDAO dao, MetricReporting metrics,
      ILogFactory logFactory) {
    // Arguments go in the same order as the AccountService constructor's parameters, so reordering
    // either side must be mirrored in the other.
    return new AccountService(api, clientRequestHandler, mediaService, serverInfo, dao, metrics, logFactory);
  }
}
