/*
 * Injector factory for BMImageProvider: create hands out one shared factory that InstanceHolder
 * makes lazily, and get makes a new provider through the no-argument constructor on every call.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

public final class BMImageProvider_Factory implements Factory<BMImageProvider> {
  @Override
  public BMImageProvider get() {
    return newInstance();
  }

  public static BMImageProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BMImageProvider newInstance() {
    return new BMImageProvider();
  }

  private static final class InstanceHolder {
    private static final BMImageProvider_Factory INSTANCE = new BMImageProvider_Factory();
  }
}
