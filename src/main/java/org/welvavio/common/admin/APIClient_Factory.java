/*
 * Supplies APIClient objects through the dagger Factory interface: each get() reads the stored
 * NetworkInformation provider once and passes that value to newInstance, which calls the APIClient
 * constructor. create and newInstance are static shortcuts for the constructor and for that call.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.offline.NetworkInformation;

public final class APIClient_Factory implements Factory<APIClient> {
  private final Provider<? extends NetworkInformation> networkInfoProvider;

  public APIClient_Factory(Provider<? extends NetworkInformation> networkInfoProvider) {
    this.networkInfoProvider = networkInfoProvider;
  }

  @Override
  public APIClient get() {
    return newInstance(networkInfoProvider.get());
  }

  public static APIClient_Factory create(Provider<? extends NetworkInformation> networkInfoProvider) {
    return new APIClient_Factory(networkInfoProvider);
  }

  public static APIClient newInstance(NetworkInformation networkInfo) {
    return new APIClient(networkInfo);
  }
}
