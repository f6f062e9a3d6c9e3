/*
 * Supplies AppService objects to dependency injection. create (or the constructor) stores eight
 * Providers. get() resolves them in the AppService constructor's parameter order and hands the
 * values to newInstance, which calls that constructor. Callers that already hold the dependencies
 * can call newInstance directly and skip the Providers. The Provider fields are set once and never
 * changed, so one factory can serve repeated get() calls.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * Builds AppService through its injected constructor; every get() asks each Provider again and
 * makes a new AppService, so sharing comes only from how the Providers are scoped.
 */
public final class AppService_Factory implements Factory<AppService> {
  /**
   * Each field holds the Provider for one AppService dependency, and the fields are read only in
   * get().
   */
  private final Provider<APIClientProvider> apiProvider;

  private final Provider<DownstreamServerInfo> serverInfoProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<ClientRequestHandler> clientRequestHandlerProvider;

  private final Provider<MobileSettingsProvider> mobileSettingsProviderProvider;

  private final Provider<LocalFileProvider> fileProviderProvider;

  /**
   * Only stores the Providers and calls none of them, so no dependency is built until get() runs.
   */
  public AppService_Factory(Provider<APIClientProvider> apiProvider,
      Provider<DownstreamServerInfo> serverInfoProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<MobileSettingsProvider> mobileSettingsProviderProvider,
      Provider<LocalFileProvider> fileProviderProvider) {
    this.apiProvider = apiProvider;
    this.serverInfoProvider = serverInfoProvider;
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.clientRequestHandlerProvider = clientRequestHandlerProvider;
    this.mobileSettingsProviderProvider = mobileSettingsProviderProvider;
    this.fileProviderProvider = fileProviderProvider;
  }

  /**
   * Resolves all eight Providers on every call, left to right. If one of them throws, the later
   * ones are not asked and no AppService is made.
   */
  @Override
  public AppService get() {
    return newInstance(apiProvider.get(), serverInfoProvider.get(), daoProvider.get(), metricsProvider.get(), dispatcherProvider.get(), clientRequestHandlerProvider.get(), mobileSettingsProviderProvider.get(), fileProviderProvider.get());
  }

  /**
   * Static form of the constructor, taking the Providers in the same order.
   */
  public static AppService_Factory create(Provider<APIClientProvider> apiProvider,
      Provider<DownstreamServerInfo> serverInfoProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<MobileSettingsProvider> mobileSettingsProviderProvider,
      Provider<LocalFileProvider> fileProviderProvider) {
    return new AppService_Factory(apiProvider, serverInfoProvider, daoProvider, metricsProvider, dispatcherProvider, clientRequestHandlerProvider, mobileSettingsProviderProvider, fileProviderProvider);
  }

  /**
   * Builds AppService from ready values without any Provider. The eight parameter types all
   * differ, so passing them in another order fails to compile rather than mixing up dependencies.
   */
  public static AppService newInstance(APIClientProvider api,
      DownstreamServerInfo serverInfo,
      SQLiteDAO dao,
      MetricReporting metrics,
      RequestDispatcher dispatcher,
      ClientRequestHandler clientRequestHandler,
      MobileSettingsProvider mobileSettingsProvider,
      LocalFileProvider fileProvider) {
    return new AppService(api, serverInfo, dao, metrics, dispatcher, clientRequestHandler, mobileSettingsProvider, fileProvider);
  }
}
