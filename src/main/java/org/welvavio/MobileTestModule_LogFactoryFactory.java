/*
 * Provides the module's ILogFactory through Dagger's Factory interface. create() returns the
 * single holder instance, and get() calls the module through a null check.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ILogFactory;

public final class MobileTestModule_LogFactoryFactory implements Factory<ILogFactory> {
  @Override
  public ILogFactory get() {
    return logFactory();
  }

  public static MobileTestModule_LogFactoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ILogFactory logFactory() {
    // The module's iLogger() calls MobileTestModule.logFactory() directly, so it never passes
    // through this factory.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.logFactory());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_LogFactoryFactory INSTANCE = new MobileTestModule_LogFactoryFactory();
  }
}
