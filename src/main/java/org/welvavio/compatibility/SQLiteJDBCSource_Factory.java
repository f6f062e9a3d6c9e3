/*
 * Supplies SQLiteJDBCSource instances for Dagger from a RuntimePropertiesProvider; each get call
 * builds a new source, which opens its own connection to the database file.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.util.RuntimePropertiesProvider;

public final class SQLiteJDBCSource_Factory implements Factory<SQLiteJDBCSource> {
  private final Provider<RuntimePropertiesProvider> runtimePropertiesProvider;

  public SQLiteJDBCSource_Factory(Provider<RuntimePropertiesProvider> runtimePropertiesProvider) {
    this.runtimePropertiesProvider = runtimePropertiesProvider;
  }

  @Override
  public SQLiteJDBCSource get() {
    // Reads the provider on every call, so each source uses whatever properties object it returns
    // then.
    return newInstance(runtimePropertiesProvider.get());
  }

  public static SQLiteJDBCSource_Factory create(
      Provider<RuntimePropertiesProvider> runtimePropertiesProvider) {
    return new SQLiteJDBCSource_Factory(runtimePropertiesProvider);
  }

  /**
   * Construction opens the connection immediately and throws RuntimeException if the driver or
   * database cannot be opened.
   */
  public static SQLiteJDBCSource newInstance(RuntimePropertiesProvider runtimePropertiesProvider) {
    return new SQLiteJDBCSource(runtimePropertiesProvider);
  }
}
