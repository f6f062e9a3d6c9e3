/*
 * Exposes MobileTestModule.networkInformation as a Dagger Factory. Each get() builds a new
 * NetworkInformation, whose answers are the same fixed values every time.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.offline.NetworkInformation;

public final class MobileTestModule_NetworkInformationFactory implements Factory<NetworkInformation> {
  @Override
  public NetworkInformation get() {
    return networkInformation();
  }

  public static MobileTestModule_NetworkInformationFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NetworkInformation networkInformation() {
    // The not-null check covers only the object itself; its methods still report offline, with
    // tile requests allowed.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.networkInformation());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_NetworkInformationFactory INSTANCE = new MobileTestModule_NetworkInformationFactory();
  }
}
