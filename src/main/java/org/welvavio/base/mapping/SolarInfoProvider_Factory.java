/*
 * Builds SolarInfoProvider instances for Dagger's Factory interface, taking the ImageProvider from
 * its Provider on each get() call, so every call constructs a new instance.
 */
package org.welvavio.base.mapping;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ImageProvider;

public final class SolarInfoProvider_Factory implements Factory<SolarInfoProvider> {
  private final Provider<ImageProvider> imageProvider;

  public SolarInfoProvider_Factory(Provider<ImageProvider> imageProvider) {
    this.imageProvider = imageProvider;
  }

  @Override
  public SolarInfoProvider get() {
    return newInstance(imageProvider.get());
  }

  public static SolarInfoProvider_Factory create(Provider<ImageProvider> imageProvider) {
    return new SolarInfoProvider_Factory(imageProvider);
  }

  /**
   * Static entry point that constructs directly from an already resolved ImageProvider.
   */
  public static SolarInfoProvider newInstance(ImageProvider imageProvider) {
    return new SolarInfoProvider(imageProvider);
  }
}
