package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class UserTrackService_Factory implements Factory<UserTrackService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public UserTrackService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public UserTrackService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static UserTrackService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new UserTrackService_Factory(daoProvider, managerProvider);
  }

  public static UserTrackService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new UserTrackService(dao, manager);
  }
}
