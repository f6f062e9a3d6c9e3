package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class TrackableAccessUrlService_Factory implements Factory<TrackableAccessUrlService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public TrackableAccessUrlService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public TrackableAccessUrlService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static TrackableAccessUrlService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new TrackableAccessUrlService_Factory(daoProvider, managerProvider);
  }

  public static TrackableAccessUrlService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new TrackableAccessUrlService(dao, manager);
  }
}
