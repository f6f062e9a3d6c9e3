package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class CollaborativeMapService_Factory implements Factory<CollaborativeMapService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public CollaborativeMapService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public CollaborativeMapService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static CollaborativeMapService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new CollaborativeMapService_Factory(daoProvider, managerProvider);
  }

  public static CollaborativeMapService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new CollaborativeMapService(dao, manager);
  }
}
