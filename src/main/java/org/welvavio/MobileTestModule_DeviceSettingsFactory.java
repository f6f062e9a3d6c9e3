/*
 * Serves DeviceSettings as a Dagger Factory. Each get() calls MobileTestModule.deviceSettings()
 * again and so builds a new anonymous instance, because this class caches nothing.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.mobile.DeviceSettings;

public final class MobileTestModule_DeviceSettingsFactory implements Factory<DeviceSettings> {
  @Override
  public DeviceSettings get() {
    return deviceSettings();
  }

  public static MobileTestModule_DeviceSettingsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceSettings deviceSettings() {
    // The module always returns a new object, so this not-null check passes.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.deviceSettings());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_DeviceSettingsFactory INSTANCE = new MobileTestModule_DeviceSettingsFactory();
  }
}
