/*
 * Dagger factory for DownstreamEventBus. Every get() builds a fresh bus through newInstance.
 * create() always hands out one shared factory held in a lazily loaded holder class.
 */
package org.welvavio;

import dagger.internal.Factory;

public final class DownstreamEventBus_Factory implements Factory<DownstreamEventBus> {
  @Override
  public DownstreamEventBus get() {
    return newInstance();
  }

  public static DownstreamEventBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DownstreamEventBus newInstance() {
    return new DownstreamEventBus();
  }

  /**
   * The holder class is loaded on the first call to create(), which makes the single factory
   * instance lazy and thread-safe.
   */
  private static final class InstanceHolder {
    private static final DownstreamEventBus_Factory INSTANCE = new DownstreamEventBus_Factory();
  }
}
