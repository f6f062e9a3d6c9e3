/*
 * Dagger factory for AndroidSqlDatabaseProvider. create hands out one shared factory held in a
 * lazily loaded holder class, and each get makes a new provider, so any sharing comes from how
 * this factory is wrapped.
 */
package org.welvavio.data;

import dagger.internal.Factory;

public final class AndroidSqlDatabaseProvider_Factory implements Factory<AndroidSqlDatabaseProvider> {
  @Override
  public AndroidSqlDatabaseProvider get() {
    return newInstance();
  }

  public static AndroidSqlDatabaseProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AndroidSqlDatabaseProvider newInstance() {
    return new AndroidSqlDatabaseProvider();
  }

  private static final class InstanceHolder {
    private static final AndroidSqlDatabaseProvider_Factory INSTANCE = new AndroidSqlDatabaseProvider_Factory();
  }
}
