package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class UserFolderService_Factory implements Factory<UserFolderService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public UserFolderService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public UserFolderService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static UserFolderService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new UserFolderService_Factory(daoProvider, managerProvider);
  }

  public static UserFolderService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new UserFolderService(dao, manager);
  }
}
