package org.welvavio;

import dagger.internal.Factory;

import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.MemoryCacheProvider;

/**
 * Stateless factory; a single shared instance serves every caller, and each get() makes a new
 * MemoryCacheProvider, the provider the module binds CacheProvider to.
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
    return new MemoryCacheProvider();
  }

  private static final class InstanceHolder {
    private static final DownstreamModule_MemoryCacheProviderFactory INSTANCE = new DownstreamModule_MemoryCacheProviderFactory();
  }
}
