package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class TrackableDeviceService_Factory implements Factory<TrackableDeviceService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> managerProvider;

  public TrackableDeviceService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    this.daoProvider = daoProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public TrackableDeviceService get() {
    // The manager is handed over as its provider: it is built from these services, so it can
    // only be fetched once they all exist.
    return newInstance(daoProvider.get(), managerProvider);
  }

  public static TrackableDeviceService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> managerProvider) {
    return new TrackableDeviceService_Factory(daoProvider, managerProvider);
  }

  public static TrackableDeviceService newInstance(ICommonDAO dao, Provider<AccountObjectManager> manager) {
    return new TrackableDeviceService(dao, manager);
  }
}
