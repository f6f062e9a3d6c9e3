/*
 * Factory for HashMapUpdatedCache. create() returns the single factory made lazily in
 * InstanceHolder, and get() builds a fresh, empty cache on every call.
 */
package org.welvavio.common.dao;

import dagger.internal.Factory;

public final class HashMapUpdatedCache_Factory implements Factory<HashMapUpdatedCache> {
  @Override
  public HashMapUpdatedCache get() {
    return newInstance();
  }

  public static HashMapUpdatedCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HashMapUpdatedCache newInstance() {
    return new HashMapUpdatedCache();
  }

  private static final class InstanceHolder {
    private static final HashMapUpdatedCache_Factory INSTANCE = new HashMapUpdatedCache_Factory();
  }
}
