/*
 * Supplies GeoImageService instances by holding one Provider per constructor dependency and
 * resolving them when get() is called. The ClientRequestHandler and DownloaderClient providers are
 * passed through unresolved, because the service constructor takes Providers for those two and
 * calls them itself when needed. The other five providers are resolved on every get(). create only
 * wraps the providers, while newInstance calls the constructor directly with already resolved
 * values, so callers can build the service without a factory object.
 */
package org.welvavio.geoimage;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownloaderClient;

public final class GeoImageService_Factory implements Factory<GeoImageService> {
  private final Provider<ClientRequestHandler> clientRequestHandlerProvider;

  /**
   * Despite the name, this is a Provider of APIClientProvider. It is resolved once per get().
   */
  private final Provider<APIClientProvider> apiClientProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<DownloaderClient> tileDownloaderProvider;

  private final Provider<LocalTileProvider> localTilesProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<UserGeoImageService> geoImageServiceProvider;

  public GeoImageService_Factory(Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<APIClientProvider> apiClientProvider, Provider<SQLiteDAO> daoProvider,
      Provider<DownloaderClient> tileDownloaderProvider, Provider<LocalTileProvider> localTilesProvider,
      Provider<MetricReporting> metricsProvider, Provider<UserGeoImageService> geoImageServiceProvider) {
    this.clientRequestHandlerProvider = clientRequestHandlerProvider;
    this.apiClientProvider = apiClientProvider;
    this.daoProvider = daoProvider;
    this.tileDownloaderProvider = tileDownloaderProvider;
    this.localTilesProvider = localTilesProvider;
    this.metricsProvider = metricsProvider;
    this.geoImageServiceProvider = geoImageServiceProvider;
  }

  @Override
  public GeoImageService get() {
    // Each call resolves the five direct dependencies again and constructs a new GeoImageService
    // from them.
    return newInstance(clientRequestHandlerProvider, apiClientProvider.get(), daoProvider.get(), tileDownloaderProvider, localTilesProvider.get(), metricsProvider.get(), geoImageServiceProvider.get());
  }

  public static GeoImageService_Factory create(
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      Provider<APIClientProvider> apiClientProvider, Provider<SQLiteDAO> daoProvider,
      Provider<DownloaderClient> tileDownloaderProvider, Provider<LocalTileProvider> localTilesProvider,
      Provider<MetricReporting> metricsProvider, Provider<UserGeoImageService> geoImageServiceProvider) {
    // Stores the providers without resolving any of them. Nothing is built until get() is called.
    return new GeoImageService_Factory(clientRequestHandlerProvider, apiClientProvider, daoProvider, tileDownloaderProvider, localTilesProvider, metricsProvider, geoImageServiceProvider);
  }

  public static GeoImageService newInstance(
      Provider<ClientRequestHandler> clientRequestHandlerProvider,
      APIClientProvider apiClientProvider, SQLiteDAO dao,
      Provider<DownloaderClient> tileDownloaderProvider, LocalTileProvider localTiles,
      MetricReporting metrics, UserGeoImageService geoImageService) {
    // Argument order must match the GeoImageService constructor exactly, because both Provider
    // parameters and resolved values are passed positionally.
    return new GeoImageService(clientRequestHandlerProvider, apiClientProvider, dao, tileDownloaderProvider, localTiles, metrics, geoImageService);
  }
}
