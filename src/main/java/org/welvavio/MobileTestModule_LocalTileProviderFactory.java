/*
 * Dagger Factory for LocalTileProvider. get() forwards to the static localTileProvider(), which
 * calls the module and rejects a null result, and create() reuses one lazily built factory.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.LocalTileProvider;

public final class MobileTestModule_LocalTileProviderFactory implements Factory<LocalTileProvider> {
  @Override
  public LocalTileProvider get() {
    return localTileProvider();
  }

  public static MobileTestModule_LocalTileProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalTileProvider localTileProvider() {
    // Each call constructs a new anonymous provider, so two calls to get() give two distinct,
    // equally empty objects.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.localTileProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_LocalTileProviderFactory INSTANCE = new MobileTestModule_LocalTileProviderFactory();
  }
}
