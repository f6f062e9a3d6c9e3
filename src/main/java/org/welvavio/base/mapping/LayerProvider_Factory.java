/*
 * Dagger factory for LayerProvider, which needs an ImageProvider, TileProvider, CacheProvider and
 * MaxZoomTreeProvider. The constructor and create only store the four Provider references, and
 * nothing is resolved until get. get calls each Provider's get once, in constructor-argument
 * order, and passes the results to newInstance. newInstance calls the LayerProvider constructor
 * directly, so each get yields a new instance, and it can also be called on its own when the four
 * dependencies are already at hand.
 */
package org.welvavio.base.mapping;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ImageProvider;

public final class LayerProvider_Factory implements Factory<LayerProvider> {
  private final Provider<ImageProvider> imageProvider;

  private final Provider<TileProvider> tileProvider;

  private final Provider<CacheProvider> cacheProvider;

  private final Provider<MaxZoomTreeProvider> maxZoomTreeProvider;

  public LayerProvider_Factory(
      Provider<ImageProvider> imageProvider,
      Provider<TileProvider> tileProvider,
      Provider<CacheProvider> cacheProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider) {
    this.imageProvider = imageProvider;
    this.tileProvider = tileProvider;
    this.cacheProvider = cacheProvider;
    this.maxZoomTreeProvider = maxZoomTreeProvider;
  }

  @Override
  public LayerProvider get() {
    return newInstance(
        imageProvider.get(),
        tileProvider.get(),
        cacheProvider.get(),
        maxZoomTreeProvider.get());
  }

  public static LayerProvider_Factory create(
      Provider<ImageProvider> imageProvider,
      Provider<TileProvider> tileProvider,
      Provider<CacheProvider> cacheProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider) {
    return new LayerProvider_Factory(
        imageProvider,
        tileProvider,
        cacheProvider,
        maxZoomTreeProvider);
  }

  public static LayerProvider newInstance(
      ImageProvider imageProvider,
      TileProvider tileProvider,
      CacheProvider cacheProvider,
      MaxZoomTreeProvider maxZoomTreeProvider) {
    return new LayerProvider(
        imageProvider,
        tileProvider,
        cacheProvider,
        maxZoomTreeProvider);
  }
}
