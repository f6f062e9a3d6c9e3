/*
 * Builds SqliteMaxZoomTreeProvider instances for dependency injection. get asks both held
 * providers for instances and hands them to newInstance. newInstance uses the constructor that
 * takes a LocalFileProvider and a SqlDatabaseProvider, not the one that takes a ComponentMap.
 * create returns a new factory over the given providers, and newInstance builds a tree provider
 * from instances that are already at hand.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.data.SqlDatabaseProvider;

public final class SqliteMaxZoomTreeProvider_Factory implements Factory<SqliteMaxZoomTreeProvider> {
  private final Provider<LocalFileProvider> fileProvider;

  private final Provider<SqlDatabaseProvider> sqlDatabaseProvider;

  public SqliteMaxZoomTreeProvider_Factory(Provider<LocalFileProvider> fileProvider,
      Provider<SqlDatabaseProvider> sqlDatabaseProvider) {
    this.fileProvider = fileProvider;
    this.sqlDatabaseProvider = sqlDatabaseProvider;
  }

  @Override
  public SqliteMaxZoomTreeProvider get() {
    // The arguments keep the constructor's order: the file provider first, then the database
    // provider.
    return newInstance(fileProvider.get(), sqlDatabaseProvider.get());
  }

  public static SqliteMaxZoomTreeProvider_Factory create(Provider<LocalFileProvider> fileProvider,
      Provider<SqlDatabaseProvider> sqlDatabaseProvider) {
    return new SqliteMaxZoomTreeProvider_Factory(fileProvider, sqlDatabaseProvider);
  }

  /**
   * The file provider goes on to the base class constructor, and the database provider is kept for
   * opening trees.
   */
  public static SqliteMaxZoomTreeProvider newInstance(LocalFileProvider fileProvider,
      SqlDatabaseProvider sqlDatabaseProvider) {
    return new SqliteMaxZoomTreeProvider(fileProvider, sqlDatabaseProvider);
  }
}
