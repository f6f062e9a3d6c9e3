/*
 * Factory for SqlDatabaseProvider. Each get() calls MobileTestModule.sqlDatabaseProvider() to
 * build a new MoeSqlDatabaseProvider subclass, and the static helper checks the result for null.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.data.SqlDatabaseProvider;

public final class MobileTestModule_SqlDatabaseProviderFactory implements Factory<SqlDatabaseProvider> {
  @Override
  public SqlDatabaseProvider get() {
    return sqlDatabaseProvider();
  }

  public static MobileTestModule_SqlDatabaseProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SqlDatabaseProvider sqlDatabaseProvider() {
    // Only the provider is checked for null; openOrCreateDatabase and openDatabaseReadOnly on it
    // still return null for any location.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.sqlDatabaseProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_SqlDatabaseProviderFactory INSTANCE = new MobileTestModule_SqlDatabaseProviderFactory();
  }
}
