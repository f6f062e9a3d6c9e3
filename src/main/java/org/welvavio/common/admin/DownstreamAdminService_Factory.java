/*
 * Makes a DownstreamAdminService from a SQLite DAO Provider and a user-data Provider, through
 * newInstance and the injected constructor. The factory keeps no instance, so each get() builds
 * another service. Any single-instance behaviour has to come from whatever wraps this factory.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.UserDataService;
import org.welvavio.compatibility.SQLiteDAO;

public final class DownstreamAdminService_Factory implements Factory<DownstreamAdminService> {
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<UserDataService> userdataProvider;

  public DownstreamAdminService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<UserDataService> userdataProvider) {
    this.daoProvider = daoProvider;
    this.userdataProvider = userdataProvider;
  }

  @Override
  public DownstreamAdminService get() {
    // Both Providers are asked on every call, DAO first, then user data.
    return newInstance(daoProvider.get(), userdataProvider.get());
  }

  public static DownstreamAdminService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<UserDataService> userdataProvider) {
    return new DownstreamAdminService_Factory(daoProvider, userdataProvider);
  }

  public static DownstreamAdminService newInstance(SQLiteDAO dao, UserDataService userdata) {
    return new DownstreamAdminService(dao, userdata);
  }
}
