/*
 * Builds AccountObjectManager through its injected constructor from a Dependencies value. The
 * manager therefore has non-null dependencies and null components, and getService searches the
 * fixed service list rather than a ComponentMap. Each get() makes a new manager.
 */
package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountObjectManager_Factory implements Factory<AccountObjectManager> {
  private final Provider<AccountObjectManager.Dependencies> dependenciesProvider;

  public AccountObjectManager_Factory(
      Provider<AccountObjectManager.Dependencies> dependenciesProvider) {
    this.dependenciesProvider = dependenciesProvider;
  }

  @Override
  public AccountObjectManager get() {
    return newInstance(dependenciesProvider.get());
  }

  public static AccountObjectManager_Factory create(
      Provider<AccountObjectManager.Dependencies> dependenciesProvider) {
    return new AccountObjectManager_Factory(dependenciesProvider);
  }

  public static AccountObjectManager newInstance(AccountObjectManager.Dependencies dependencies) {
    return new AccountObjectManager(dependencies);
  }
}
