/*
 * Dagger factory for DownstreamGeoImageTileProvider, holding one Provider for each of the five
 * arguments of the injected constructor. get asks every Provider again and passes the results to
 * newInstance in constructor order, so each call builds a new tile provider. Any sharing depends
 * only on how the Providers and this factory are scoped. create and newInstance are static entry
 * points that take the same arguments as the constructors they call.
 */
package org.welvavio.geoimage;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.SQLiteDAO;

public final class DownstreamGeoImageTileProvider_Factory implements Factory<DownstreamGeoImageTileProvider> {
  /**
   * The Providers are read only when get runs, not when the factory is built.
   */
  private final Provider<ImageProvider> imageProvider;

  private final Provider<TileProvider> tileProvider;

  private final Provider<LocalTileProvider> localTilesProvider;

  private final Provider<APIClientProvider> apiClientProvider;

  private final Provider<SQLiteDAO> daoProvider;

  public DownstreamGeoImageTileProvider_Factory(Provider<ImageProvider> imageProvider,
      Provider<TileProvider> tileProvider, Provider<LocalTileProvider> localTilesProvider,
      Provider<APIClientProvider> apiClientProvider, Provider<SQLiteDAO> daoProvider) {
    this.imageProvider = imageProvider;
    this.tileProvider = tileProvider;
    this.localTilesProvider = localTilesProvider;
    this.apiClientProvider = apiClientProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public DownstreamGeoImageTileProvider get() {
    // The order must match the injected constructor: image, tile, local tiles, API client, then
    // DAO.
    return newInstance(imageProvider.get(), tileProvider.get(), localTilesProvider.get(), apiClientProvider.get(), daoProvider.get());
  }

  public static DownstreamGeoImageTileProvider_Factory create(Provider<ImageProvider> imageProvider,
      Provider<TileProvider> tileProvider, Provider<LocalTileProvider> localTilesProvider,
      Provider<APIClientProvider> apiClientProvider, Provider<SQLiteDAO> daoProvider) {
    return new DownstreamGeoImageTileProvider_Factory(imageProvider, tileProvider, localTilesProvider, apiClientProvider, daoProvider);
  }

  public static DownstreamGeoImageTileProvider newInstance(ImageProvider imageProvider,
      TileProvider tileProvider, LocalTileProvider localTiles, APIClientProvider apiClientProvider,
      SQLiteDAO dao) {
    return new DownstreamGeoImageTileProvider(imageProvider, tileProvider, localTiles, apiClientProvider, dao);
  }
}
