/*
 * Supplies DownstreamMapObjectService for dependency injection. get pulls a DAO and an
 * AccountObjectManager from their providers and passes them to the injected constructor, which
 * builds and wires the per-class map-object services.
 */
package org.welvavio.common.mapobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.dao.ICommonDAO;

public final class DownstreamMapObjectService_Factory implements Factory<DownstreamMapObjectService> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<AccountObjectManager> accountObjectManagerProvider;

  public DownstreamMapObjectService_Factory(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider) {
    this.daoProvider = daoProvider;
    this.accountObjectManagerProvider = accountObjectManagerProvider;
  }

  @Override
  public DownstreamMapObjectService get() {
    // Nothing is cached here: each call builds a new service with its own set of per-class
    // services.
    return newInstance(daoProvider.get(), accountObjectManagerProvider.get());
  }

  public static DownstreamMapObjectService_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider) {
    return new DownstreamMapObjectService_Factory(daoProvider, accountObjectManagerProvider);
  }

  public static DownstreamMapObjectService newInstance(ICommonDAO dao,
      AccountObjectManager accountObjectManager) {
    return new DownstreamMapObjectService(dao, accountObjectManager);
  }
}
