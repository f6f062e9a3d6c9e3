/*
 * Builds UserDataService through its injected constructor, giving it the DAO from the provider.
 * Each get() makes a new service, and the ComponentMap constructor plays no part here.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class UserDataService_Factory implements Factory<UserDataService> {
  private final Provider<ICommonDAO> daoProvider;

  public UserDataService_Factory(Provider<ICommonDAO> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public UserDataService get() {
    return newInstance(daoProvider.get());
  }

  public static UserDataService_Factory create(Provider<ICommonDAO> daoProvider) {
    return new UserDataService_Factory(daoProvider);
  }

  public static UserDataService newInstance(ICommonDAO dao) {
    return new UserDataService(dao);
  }
}
