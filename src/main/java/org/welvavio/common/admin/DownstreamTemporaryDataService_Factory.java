/*
 * Builds DownstreamTemporaryDataService, which needs no dependencies. One factory object is shared
 * through a holder class, and each get() returns a fresh service.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

public final class DownstreamTemporaryDataService_Factory implements Factory<DownstreamTemporaryDataService> {
  @Override
  public DownstreamTemporaryDataService get() {
    return newInstance();
  }

  public static DownstreamTemporaryDataService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DownstreamTemporaryDataService newInstance() {
    return new DownstreamTemporaryDataService();
  }

  /**
   * INSTANCE is created by JVM class initialization on the first create(), which makes it lazy and
   * thread-safe.
   */
  private static final class InstanceHolder {
    private static final DownstreamTemporaryDataService_Factory INSTANCE = new DownstreamTemporaryDataService_Factory();
  }
}
