/*
 * Builds LazyComponentInitializer objects for Dagger. That constructor registers the tile, icon,
 * SVG, sunlight, viewshed and elevation routes on the dispatcher it receives, so calling get() or
 * newInstance is what puts those routes in place. get() first resolves all seven providers, which
 * also builds the LayerProvider and the other dependencies before any route exists. The factory
 * caches nothing, and each call makes a new initializer.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.MobileImageryHandler;

public final class LazyComponentInitializer_Factory implements Factory<LazyComponentInitializer> {
  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<TileProvider> tileProviderProvider;

  private final Provider<SolarInfoProvider> solarInfoProviderProvider;

  private final Provider<ViewshedProvider> viewshedProviderProvider;

  /**
   * The LayerProvider is resolved in get() before the initializer is constructed. It therefore
   * exists, with the caches the elevation tiles read through, by the time the routes are
   * registered.
   */
  private final Provider<LayerProvider> layerProviderProvider;

  private final Provider<MobileImageryHandler> imageryHandlerProvider;

  private final Provider<ElevationHandler> elevationHandlerProvider;

  public LazyComponentInitializer_Factory(
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<TileProvider> tileProviderProvider,
      Provider<SolarInfoProvider> solarInfoProviderProvider,
      Provider<ViewshedProvider> viewshedProviderProvider,
      Provider<LayerProvider> layerProviderProvider,
      Provider<MobileImageryHandler> imageryHandlerProvider,
      Provider<ElevationHandler> elevationHandlerProvider) {
    // Only stores the providers. No route is registered until get() runs.
    this.dispatcherProvider = dispatcherProvider;
    this.tileProviderProvider = tileProviderProvider;
    this.solarInfoProviderProvider = solarInfoProviderProvider;
    this.viewshedProviderProvider = viewshedProviderProvider;
    this.layerProviderProvider = layerProviderProvider;
    this.imageryHandlerProvider = imageryHandlerProvider;
    this.elevationHandlerProvider = elevationHandlerProvider;
  }

  @Override
  public LazyComponentInitializer get() {
    // Each call builds a new initializer, and its constructor registers the routes again on the
    // dispatcher the provider returns. The providers are resolved in constructor-parameter order,
    // from the dispatcher to the ElevationHandler.
    return newInstance(
        dispatcherProvider.get(),
        tileProviderProvider.get(),
        solarInfoProviderProvider.get(),
        viewshedProviderProvider.get(),
        layerProviderProvider.get(),
        imageryHandlerProvider.get(),
        elevationHandlerProvider.get());
  }

  /**
   * Returns a new factory over the given providers. Nothing is registered at this point.
   */
  public static LazyComponentInitializer_Factory create(
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<TileProvider> tileProviderProvider,
      Provider<SolarInfoProvider> solarInfoProviderProvider,
      Provider<ViewshedProvider> viewshedProviderProvider,
      Provider<LayerProvider> layerProviderProvider,
      Provider<MobileImageryHandler> imageryHandlerProvider,
      Provider<ElevationHandler> elevationHandlerProvider) {
    return new LazyComponentInitializer_Factory(
        dispatcherProvider,
        tileProviderProvider,
        solarInfoProviderProvider,
        viewshedProviderProvider,
        layerProviderProvider,
        imageryHandlerProvider,
        elevationHandlerProvider);
  }

  /**
   * Calling this directly registers the routes just as get() does, on the dispatcher passed in.
   */
  public static LazyComponentInitializer newInstance(
      RequestDispatcher dispatcher,
      TileProvider tileProvider,
      SolarInfoProvider solarInfoProvider,
      ViewshedProvider viewshedProvider,
      LayerProvider layerProvider,
      MobileImageryHandler imageryHandler,
      ElevationHandler elevationHandler) {
    return new LazyComponentInitializer(
        dispatcher,
        tileProvider,
        solarInfoProvider,
        viewshedProvider,
        layerProvider,
        imageryHandler,
        elevationHandler);
  }
}
