/*
 * Injector factory for MemoryCacheProvider: create hands out a single factory that InstanceHolder
 * makes lazily, and get and newInstance each build a fresh cache through its no-argument
 * constructor.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

public final class MemoryCacheProvider_Factory implements Factory<MemoryCacheProvider> {
  @Override
  public MemoryCacheProvider get() {
    return newInstance();
  }

  public static MemoryCacheProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MemoryCacheProvider newInstance() {
    return new MemoryCacheProvider();
  }

  private static final class InstanceHolder {
    private static final MemoryCacheProvider_Factory INSTANCE = new MemoryCacheProvider_Factory();
  }
}
