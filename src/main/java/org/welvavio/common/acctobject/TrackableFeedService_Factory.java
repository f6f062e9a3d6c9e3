package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class TrackableFeedService_Factory implements Factory<TrackableFeedService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public TrackableFeedService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public TrackableFeedService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static TrackableFeedService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new TrackableFeedService_Factory(daoProvider, managerProvider);
  }

  public static TrackableFeedService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new TrackableFeedService(dao, manager);
  }
}
