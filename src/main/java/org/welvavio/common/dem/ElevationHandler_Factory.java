/*
 * Builds ElevationHandler instances for Dagger's object graph. The four providers are kept from
 * construction, and each get() call asks every one of them for a value in turn and hands the
 * results to newInstance, which calls the ElevationHandler constructor in the same argument order.
 * The factory keeps no instance of its own, so whether the cache, solar info, sightline and
 * dispatcher objects are shared between handlers depends only on what the providers return.
 */
package org.welvavio.common.dem;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.compatibility.CacheProvider;

public final class ElevationHandler_Factory implements Factory<ElevationHandler> {
  private final Provider<CacheProvider> cacheProviderProvider;

  private final Provider<SolarInfoProvider> solarInfoProviderProvider;

  private final Provider<SightlineProvider> sightlineProviderProvider;

  private final Provider<RequestDispatcher> dispatcherProvider;

  public ElevationHandler_Factory(
      Provider<CacheProvider> cacheProviderProvider,
      Provider<SolarInfoProvider> solarInfoProviderProvider,
      Provider<SightlineProvider> sightlineProviderProvider,
      Provider<RequestDispatcher> dispatcherProvider) {
    this.cacheProviderProvider = cacheProviderProvider;
    this.solarInfoProviderProvider = solarInfoProviderProvider;
    this.sightlineProviderProvider = sightlineProviderProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public ElevationHandler get() {
    // Providers are read on every call, not at construction, so each run of get() makes a new
    // handler.
    return newInstance(
        cacheProviderProvider.get(),
        solarInfoProviderProvider.get(),
        sightlineProviderProvider.get(),
        dispatcherProvider.get());
  }

  public static ElevationHandler_Factory create(
      Provider<CacheProvider> cacheProviderProvider,
      Provider<SolarInfoProvider> solarInfoProviderProvider,
      Provider<SightlineProvider> sightlineProviderProvider,
      Provider<RequestDispatcher> dispatcherProvider) {
    return new ElevationHandler_Factory(
        cacheProviderProvider,
        solarInfoProviderProvider,
        sightlineProviderProvider,
        dispatcherProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build a handler without going through
   * providers.
   */
  public static ElevationHandler newInstance(
      CacheProvider cacheProvider,
      SolarInfoProvider solarInfoProvider,
      SightlineProvider sightlineProvider,
      RequestDispatcher dispatcher) {
    return new ElevationHandler(
        cacheProvider,
        solarInfoProvider,
        sightlineProvider,
        dispatcher);
  }
}
