/*
 * Builds SVGProvider instances for dependency injection. Each get asks the held ImageProvider
 * provider for a value and passes it to newInstance, so nothing is cached and every call yields a
 * new SVGProvider.
 */
package org.welvavio.common.imaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ImageProvider;

public final class SVGProvider_Factory implements Factory<SVGProvider> {
  private final Provider<ImageProvider> imageProviderProvider;

  public SVGProvider_Factory(
      Provider<ImageProvider> imageProviderProvider) {
    this.imageProviderProvider = imageProviderProvider;
  }

  /**
   * The provider is read on every call rather than once at construction, so each provider gets
   * whatever ImageProvider is current.
   */
  @Override
  public SVGProvider get() {
    return newInstance(
        imageProviderProvider.get());
  }

  public static SVGProvider_Factory create(
      Provider<ImageProvider> imageProviderProvider) {
    return new SVGProvider_Factory(
        imageProviderProvider);
  }

  public static SVGProvider newInstance(
      ImageProvider imageProvider) {
    return new SVGProvider(
        imageProvider);
  }
}
