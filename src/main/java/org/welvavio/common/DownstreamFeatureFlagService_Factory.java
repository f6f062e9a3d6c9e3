/*
 * Dagger factory that builds a DownstreamFeatureFlagService from a provider of the SQLite DAO.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.SQLiteDAO;

public final class DownstreamFeatureFlagService_Factory implements Factory<DownstreamFeatureFlagService> {
  private final Provider<SQLiteDAO> daoProvider;

  public DownstreamFeatureFlagService_Factory(Provider<SQLiteDAO> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public DownstreamFeatureFlagService get() {
    // The DAO is resolved from the provider at call time, and this factory keeps no instance, so
    // each call to get() constructs a new service.
    return newInstance(daoProvider.get());
  }

  public static DownstreamFeatureFlagService_Factory create(Provider<SQLiteDAO> daoProvider) {
    return new DownstreamFeatureFlagService_Factory(daoProvider);
  }

  public static DownstreamFeatureFlagService newInstance(SQLiteDAO dao) {
    return new DownstreamFeatureFlagService(dao);
  }
}
