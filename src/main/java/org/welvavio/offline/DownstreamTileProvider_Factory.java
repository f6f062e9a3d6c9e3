/*
 * Builds a DownstreamTileProvider for dependency injection from seven providers, passed
 * positionally to the injected constructor rather than the one taking a ComponentMap. Each get
 * call resolves every provider afresh and yields a new tile provider, since the factory holds no
 * instance. create and the public constructor only store the providers, while newInstance lets a
 * caller that already has the dependencies build one directly.
 */
package org.welvavio.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.SQLiteDAO;

public final class DownstreamTileProvider_Factory implements Factory<DownstreamTileProvider> {
  private final Provider<LocalTileProvider> localProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<ImageProvider> imageProvider;

  private final Provider<CacheProvider> cacheProvider;

  private final Provider<URLRequestProvider> urlRequestProvider;

  private final Provider<IStatsd> statsdProvider;

  /**
   * The built provider asks this before a network tile fetch, so a change in network state takes
   * effect on the next request rather than at construction.
   */
  private final Provider<NetworkInformation> networkInformationProvider;

  public DownstreamTileProvider_Factory(Provider<LocalTileProvider> localProvider,
      Provider<SQLiteDAO> daoProvider, Provider<ImageProvider> imageProvider,
      Provider<CacheProvider> cacheProvider, Provider<URLRequestProvider> urlRequestProvider,
      Provider<IStatsd> statsdProvider, Provider<NetworkInformation> networkInformationProvider) {
    this.localProvider = localProvider;
    this.daoProvider = daoProvider;
    this.imageProvider = imageProvider;
    this.cacheProvider = cacheProvider;
    this.urlRequestProvider = urlRequestProvider;
    this.statsdProvider = statsdProvider;
    this.networkInformationProvider = networkInformationProvider;
  }

  @Override
  public DownstreamTileProvider get() {
    // Argument order must match the constructor: local tiles, DAO, images, cache, URL requests,
    // statsd, network information. Building only stores them; the DAO is first opened when setAuth
    // runs or a backend URL is resolved.
    return newInstance(localProvider.get(), daoProvider.get(), imageProvider.get(), cacheProvider.get(), urlRequestProvider.get(), statsdProvider.get(), networkInformationProvider.get());
  }

  public static DownstreamTileProvider_Factory create(Provider<LocalTileProvider> localProvider,
      Provider<SQLiteDAO> daoProvider, Provider<ImageProvider> imageProvider,
      Provider<CacheProvider> cacheProvider, Provider<URLRequestProvider> urlRequestProvider,
      Provider<IStatsd> statsdProvider, Provider<NetworkInformation> networkInformationProvider) {
    return new DownstreamTileProvider_Factory(localProvider, daoProvider, imageProvider, cacheProvider, urlRequestProvider, statsdProvider, networkInformationProvider);
  }

  public static DownstreamTileProvider newInstance(LocalTileProvider localProvider, SQLiteDAO dao,
      ImageProvider imageProvider, CacheProvider cacheProvider,
      URLRequestProvider urlRequestProvider, IStatsd statsd,
      NetworkInformation networkInformation) {
    return new DownstreamTileProvider(localProvider, dao, imageProvider, cacheProvider, urlRequestProvider, statsd, networkInformation);
  }
}
