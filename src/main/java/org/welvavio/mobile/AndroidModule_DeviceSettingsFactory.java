/*
 * Dagger factory for the DeviceSettings binding. create returns one static factory from a holder
 * class, and get or the static deviceSettings call AndroidModule.deviceSettings, which builds a
 * new preferences wrapper each time, and check the result for null.
 */
package org.welvavio.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AndroidModule_DeviceSettingsFactory implements Factory<DeviceSettings> {
  @Override
  public DeviceSettings get() {
    return deviceSettings();
  }

  public static AndroidModule_DeviceSettingsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceSettings deviceSettings() {
    return Preconditions.checkNotNullFromProvides(AndroidModule.deviceSettings());
  }

  private static final class InstanceHolder {
    private static final AndroidModule_DeviceSettingsFactory INSTANCE = new AndroidModule_DeviceSettingsFactory();
  }
}
