/*
 * Dagger factory for SightlineProvider. get() asks both providers on each call and passes their
 * values to the constructor; create wraps a pair of providers, and newInstance builds directly
 * from the two values.
 */
package org.welvavio.base.sightline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.ResourceProvider;

public final class SightlineProvider_Factory implements Factory<SightlineProvider> {
  private final Provider<ResourceProvider> resourceProvider;

  private final Provider<ImageProvider> imageProvider;

  public SightlineProvider_Factory(
      Provider<ResourceProvider> resourceProvider, Provider<ImageProvider> imageProvider) {
    this.resourceProvider = resourceProvider;
    this.imageProvider = imageProvider;
  }

  @Override
  public SightlineProvider get() {
    return newInstance(resourceProvider.get(), imageProvider.get());
  }

  public static SightlineProvider_Factory create(
      Provider<ResourceProvider> resourceProvider, Provider<ImageProvider> imageProvider) {
    return new SightlineProvider_Factory(resourceProvider, imageProvider);
  }

  public static SightlineProvider newInstance(
      ResourceProvider resourceProvider, ImageProvider imageProvider) {
    return new SightlineProvider(resourceProvider, imageProvider);
  }
}
