/*
 * Dagger Factory for ResourceProvider. get() and the static method both yield the
 * CPResourceProvider made by the module, and create() returns one factory kept in a lazily loaded
 * holder.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ResourceProvider;

public final class MobileTestModule_ResourceProviderFactory implements Factory<ResourceProvider> {
  @Override
  public ResourceProvider get() {
    return resourceProvider();
  }

  public static MobileTestModule_ResourceProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ResourceProvider resourceProvider() {
    // A new CPResourceProvider is made on every call here, so any sharing comes from whatever
    // holds this factory.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.resourceProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_ResourceProviderFactory INSTANCE = new MobileTestModule_ResourceProviderFactory();
  }
}
