/*
 * Factory for the argument-less ExecutorProviderImpl. create() returns one shared factory, made
 * lazily in InstanceHolder, while get() builds a new ExecutorProviderImpl on each call.
 */
package org.welvavio.common.concurrent;

import dagger.internal.Factory;

public final class ExecutorProviderImpl_Factory implements Factory<ExecutorProviderImpl> {
  @Override
  public ExecutorProviderImpl get() {
    return newInstance();
  }

  public static ExecutorProviderImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ExecutorProviderImpl newInstance() {
    return new ExecutorProviderImpl();
  }

  private static final class InstanceHolder {
    private static final ExecutorProviderImpl_Factory INSTANCE = new ExecutorProviderImpl_Factory();
  }
}
