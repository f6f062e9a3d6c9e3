/*
 * Dagger factory for the ILogFactory binding. create gives one static factory from a lazily loaded
 * holder, and get returns AndroidModule.logFactory's result, AndroidLogFactory's shared instance,
 * after a null check that throws on null.
 */
package org.welvavio.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ILogFactory;

public final class AndroidModule_LogFactoryFactory implements Factory<ILogFactory> {
  @Override
  public ILogFactory get() {
    return logFactory();
  }

  public static AndroidModule_LogFactoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ILogFactory logFactory() {
    return Preconditions.checkNotNullFromProvides(AndroidModule.logFactory());
  }

  private static final class InstanceHolder {
    private static final AndroidModule_LogFactoryFactory INSTANCE = new AndroidModule_LogFactoryFactory();
  }
}
