/*
 * Builds MobileImageryHandler instances for Dagger from ten providers, one for each constructor
 * argument. The providers are stored at construction. Each get() asks every provider for a value
 * and passes the values, in constructor order, to newInstance, which calls the handler's
 * constructor. create is the static route to a provider-based factory, and newInstance is the
 * static route to a handler built from plain values.
 */
package org.welvavio.common.imaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Being a Dagger Factory, it hands out a handler through get().
 */
public final class MobileImageryHandler_Factory implements Factory<MobileImageryHandler> {
  /**
   * Each field holds the provider for the constructor argument of the same name. The provider is
   * kept rather than its value, so the values are fetched again on every get().
   */
  private final Provider<TileProvider> tileProviderProvider;

  private final Provider<IconProvider> iconProviderProvider;

  private final Provider<LayerProvider> layerProviderProvider;

  private final Provider<ImageProvider> imageProviderProvider;

  private final Provider<SVGProvider> svgProviderProvider;

  private final Provider<AdminService> adminServiceProvider;

  private final Provider<MaxZoomTreeProvider> maxZoomTreeProviderProvider;

  private final Provider<CacheProvider> cacheProviderProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<ExecutorProviderImpl> executorProviderProvider;

  /**
   * Only stores the providers; no provider is asked for a value until get().
   */
  public MobileImageryHandler_Factory(
      Provider<TileProvider> tileProviderProvider,
      Provider<IconProvider> iconProviderProvider,
      Provider<LayerProvider> layerProviderProvider,
      Provider<ImageProvider> imageProviderProvider,
      Provider<SVGProvider> svgProviderProvider,
      Provider<AdminService> adminServiceProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProviderProvider,
      Provider<CacheProvider> cacheProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<ExecutorProviderImpl> executorProviderProvider) {
    this.tileProviderProvider = tileProviderProvider;
    this.iconProviderProvider = iconProviderProvider;
    this.layerProviderProvider = layerProviderProvider;
    this.imageProviderProvider = imageProviderProvider;
    this.svgProviderProvider = svgProviderProvider;
    this.adminServiceProvider = adminServiceProvider;
    this.maxZoomTreeProviderProvider = maxZoomTreeProviderProvider;
    this.cacheProviderProvider = cacheProviderProvider;
    this.daoProvider = daoProvider;
    this.executorProviderProvider = executorProviderProvider;
  }

  /**
   * Every call builds a new handler from fresh provider values, and nothing here caches the
   * result.
   */
  @Override
  public MobileImageryHandler get() {
    return newInstance(
        tileProviderProvider.get(),
        iconProviderProvider.get(),
        layerProviderProvider.get(),
        imageProviderProvider.get(),
        svgProviderProvider.get(),
        adminServiceProvider.get(),
        maxZoomTreeProviderProvider.get(),
        cacheProviderProvider.get(),
        daoProvider.get(),
        executorProviderProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the providers in the same order.
   */
  public static MobileImageryHandler_Factory create(
      Provider<TileProvider> tileProviderProvider,
      Provider<IconProvider> iconProviderProvider,
      Provider<LayerProvider> layerProviderProvider,
      Provider<ImageProvider> imageProviderProvider,
      Provider<SVGProvider> svgProviderProvider,
      Provider<AdminService> adminServiceProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProviderProvider,
      Provider<CacheProvider> cacheProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<ExecutorProviderImpl> executorProviderProvider) {
    return new MobileImageryHandler_Factory(
        tileProviderProvider,
        iconProviderProvider,
        layerProviderProvider,
        imageProviderProvider,
        svgProviderProvider,
        adminServiceProvider,
        maxZoomTreeProviderProvider,
        cacheProviderProvider,
        daoProvider,
        executorProviderProvider);
  }

  /**
   * Builds a handler straight from ready values, with no provider involved, passing them on in the
   * constructor's order. The handler's constructor asks the executor provider for its four-thread
   * pool, so each call makes its own getExecutor request.
   */
  public static MobileImageryHandler newInstance(
      TileProvider tileProvider,
      IconProvider iconProvider,
      LayerProvider layerProvider,
      ImageProvider imageProvider,
      SVGProvider svgProvider,
      AdminService adminService,
      MaxZoomTreeProvider maxZoomTreeProvider,
      CacheProvider cacheProvider,
      SQLiteDAO dao,
      ExecutorProviderImpl executorProvider) {
    return new MobileImageryHandler(
        tileProvider,
        iconProvider,
        layerProvider,
        imageProvider,
        svgProvider,
        adminService,
        maxZoomTreeProvider,
        cacheProvider,
        dao,
        executorProvider);
  }
}
