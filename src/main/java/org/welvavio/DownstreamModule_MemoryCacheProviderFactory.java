package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.CacheProvider;

/**
 * Stateless factory; a single shared instance serves every caller, and each get() asks the module
 * for a new provider.
 */
public final class DownstreamModule_MemoryCacheProviderFactory implements Factory<CacheProvider> {
  @Override
  public CacheProvider get() {
    return memoryCacheProvider();
  }

  public static DownstreamModule_MemoryCacheProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CacheProvider memoryCacheProvider() {
    // Throws at once if the module method returns null, rather than passing null on to dependents.
    return Preconditions.checkNotNullFromProvides(DownstreamModule.memoryCacheProvider());
  }

  private static final class InstanceHolder {
    private static final DownstreamModule_MemoryCacheProviderFactory INSTANCE = new DownstreamModule_MemoryCacheProviderFactory();
  }
}
