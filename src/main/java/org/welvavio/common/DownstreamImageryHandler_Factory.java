/*
 * Dagger factory for DownstreamImageryHandler that holds one provider for each of the handler's
 * eight constructor dependencies. get() resolves all of them on every call and passes them through
 * newInstance to the handler's constructor. create() and the public constructor build the same
 * factory, while newInstance serves callers that already hold resolved dependencies.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ImageProvider;

public final class DownstreamImageryHandler_Factory implements Factory<DownstreamImageryHandler> {
  private final Provider<TileProvider> tileProvider;

  private final Provider<IconProvider> iconProvider;

  private final Provider<LayerProvider> layerProvider;

  private final Provider<ImageProvider> imageProvider;

  private final Provider<SVGProvider> svgProvider;

  /**
   * Although it is named adminProvider, it supplies the AdminService, and the same name carries
   * through to newInstance's parameter.
   */
  private final Provider<AdminService> adminProvider;

  private final Provider<MaxZoomTreeProvider> maxZoomTreeProvider;

  private final Provider<CacheProvider> cacheProvider;

  public DownstreamImageryHandler_Factory(
      Provider<TileProvider> tileProvider,
      Provider<IconProvider> iconProvider,
      Provider<LayerProvider> layerProvider,
      Provider<ImageProvider> imageProvider,
      Provider<SVGProvider> svgProvider,
      Provider<AdminService> adminProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider,
      Provider<CacheProvider> cacheProvider) {
    // Only the providers are stored here, and no dependency is resolved until get() runs.
    this.tileProvider = tileProvider;
    this.iconProvider = iconProvider;
    this.layerProvider = layerProvider;
    this.imageProvider = imageProvider;
    this.svgProvider = svgProvider;
    this.adminProvider = adminProvider;
    this.maxZoomTreeProvider = maxZoomTreeProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public DownstreamImageryHandler get() {
    // Every provider is resolved again on each call and a new handler is built. This factory
    // caches nothing, so it does not itself give the reuse that @Singleton describes.
    return newInstance(
        tileProvider.get(),
        iconProvider.get(),
        layerProvider.get(),
        imageProvider.get(),
        svgProvider.get(),
        adminProvider.get(),
        maxZoomTreeProvider.get(),
        cacheProvider.get());
  }

  /**
   * Static equivalent of the public constructor that wraps the same eight providers without
   * resolving them.
   */
  public static DownstreamImageryHandler_Factory create(
      Provider<TileProvider> tileProvider,
      Provider<IconProvider> iconProvider,
      Provider<LayerProvider> layerProvider,
      Provider<ImageProvider> imageProvider,
      Provider<SVGProvider> svgProvider,
      Provider<AdminService> adminProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider,
      Provider<CacheProvider> cacheProvider) {
    return new DownstreamImageryHandler_Factory(
        tileProvider,
        iconProvider,
        layerProvider,
        imageProvider,
        svgProvider,
        adminProvider,
        maxZoomTreeProvider,
        cacheProvider);
  }

  /**
   * Builds the handler directly from resolved dependencies, and get() delegates here so both paths
   * share one constructor call.
   */
  public static DownstreamImageryHandler newInstance(
      TileProvider tileProvider,
      IconProvider iconProvider,
      LayerProvider layerProvider,
      ImageProvider imageProvider,
      SVGProvider svgProvider,
      AdminService adminProvider,
      MaxZoomTreeProvider maxZoomTreeProvider,
      CacheProvider cacheProvider) {
    return new DownstreamImageryHandler(
        tileProvider,
        iconProvider,
        layerProvider,
        imageProvider,
        svgProvider,
        adminProvider,
        maxZoomTreeProvider,
        cacheProvider);
  }
}
