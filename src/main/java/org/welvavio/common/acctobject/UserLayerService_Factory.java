package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class UserLayerService_Factory implements Factory<UserLayerService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public UserLayerService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public UserLayerService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static UserLayerService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new UserLayerService_Factory(daoProvider, managerProvider);
  }

  public static UserLayerService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new UserLayerService(dao, manager);
  }
}
