package org.welvavio.mobile.viewmodel;

import dagger.internal.Factory;

/**
 * The factory holds no state, so one shared instance serves every create(). Each get() returns a
 * new AndroidViewModelFactory.
 */
public final class AndroidViewModelFactory_Factory implements Factory<AndroidViewModelFactory> {
  @Override
  public AndroidViewModelFactory get() {
    return newInstance();
  }

  public static AndroidViewModelFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AndroidViewModelFactory newInstance() {
    return new AndroidViewModelFactory();
  }

  private static final class InstanceHolder {
    private static final AndroidViewModelFactory_Factory INSTANCE = new AndroidViewModelFactory_Factory();
  }
}
