/*
 * Builds AccountClientJsonSerializer instances for Dagger: get reads an ICommonDAO from the held
 * provider and passes it to newInstance, which calls the injecting constructor.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;

public final class AccountClientJsonSerializer_Factory implements Factory<AccountClientJsonSerializer> {
  private final Provider<ICommonDAO> daoProvider;

  public AccountClientJsonSerializer_Factory(Provider<ICommonDAO> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public AccountClientJsonSerializer get() {
    // Asks the provider for the DAO on each call, so each call to get returns a new serializer.
    return newInstance(daoProvider.get());
  }

  public static AccountClientJsonSerializer_Factory create(Provider<ICommonDAO> daoProvider) {
    return new AccountClientJsonSerializer_Factory(daoProvider);
  }

  public static AccountClientJsonSerializer newInstance(ICommonDAO dao) {
    return new AccountClientJsonSerializer(dao);
  }
}
