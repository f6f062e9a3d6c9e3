/*
 * Supplies GPXProvider objects for dependency injection: each get() call takes a fresh
 * ElevationHandler from the held Provider and builds a new GPXProvider around it, while create and
 * newInstance let callers wire the factory or construct directly.
 */
package org.welvavio.base.gpx;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dem.ElevationHandler;

public final class GPXProvider_Factory implements Factory<GPXProvider> {
  private final Provider<ElevationHandler> elevationHandlerProvider;

  public GPXProvider_Factory(Provider<ElevationHandler> elevationHandlerProvider) {
    this.elevationHandlerProvider = elevationHandlerProvider;
  }

  @Override
  public GPXProvider get() {
    return newInstance(elevationHandlerProvider.get());
  }

  public static GPXProvider_Factory create(Provider<ElevationHandler> elevationHandlerProvider) {
    return new GPXProvider_Factory(elevationHandlerProvider);
  }

  public static GPXProvider newInstance(ElevationHandler elevationHandler) {
    return new GPXProvider(elevationHandler);
  }
}
