/*
 * Supplies AndroidLocalFileProvider to Dagger. Each get call takes a Context from the held
 * provider and builds a new file provider, which creates no folders until one of its getters runs.
 */
package org.welvavio.compatibility;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidLocalFileProvider_Factory implements Factory<AndroidLocalFileProvider> {
  private final Provider<Context> contextProvider;

  public AndroidLocalFileProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidLocalFileProvider get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is asked for until get is called.
   */
  public static AndroidLocalFileProvider_Factory create(Provider<Context> contextProvider) {
    return new AndroidLocalFileProvider_Factory(contextProvider);
  }

  public static AndroidLocalFileProvider newInstance(Context context) {
    return new AndroidLocalFileProvider(context);
  }
}
