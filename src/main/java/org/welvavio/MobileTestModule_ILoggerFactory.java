/*
 * Exposes MobileTestModule.iLogger through Dagger's Factory interface. get() delegates to the
 * static iLogger(), which checks the module's result for null.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ILogger;

public final class MobileTestModule_ILoggerFactory implements Factory<ILogger> {
  @Override
  public ILogger get() {
    return iLogger();
  }

  public static MobileTestModule_ILoggerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ILogger iLogger() {
    return Preconditions.checkNotNullFromProvides(MobileTestModule.iLogger());
  }

  private static final class InstanceHolder {
    /**
     * The JVM initialises this holder class on the first call to create(), so the single factory
     * is built lazily and only once.
     */
    private static final MobileTestModule_ILoggerFactory INSTANCE = new MobileTestModule_ILoggerFactory();
  }
}
