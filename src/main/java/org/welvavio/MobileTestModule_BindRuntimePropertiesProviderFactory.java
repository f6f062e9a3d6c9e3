/*
 * Adapts MobileTestModule.bindRuntimePropertiesProvider to Dagger's Factory interface. Both get()
 * and the static method call the module afresh, and create() always returns one shared factory
 * object.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.base.util.RuntimePropertiesProvider;

public final class MobileTestModule_BindRuntimePropertiesProviderFactory implements Factory<RuntimePropertiesProvider> {
  @Override
  public RuntimePropertiesProvider get() {
    return bindRuntimePropertiesProvider();
  }

  public static MobileTestModule_BindRuntimePropertiesProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RuntimePropertiesProvider bindRuntimePropertiesProvider() {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so the
    // failure shows up here rather than later in a consumer.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.bindRuntimePropertiesProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_BindRuntimePropertiesProviderFactory INSTANCE = new MobileTestModule_BindRuntimePropertiesProviderFactory();
  }
}
