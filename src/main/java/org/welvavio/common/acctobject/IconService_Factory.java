package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class IconService_Factory implements Factory<IconService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public IconService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public IconService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static IconService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new IconService_Factory(daoProvider, managerProvider);
  }

  public static IconService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new IconService(dao, manager);
  }
}
