/*
 * Builds AndroidLocationAdapter objects for Dagger: create wraps a Context provider, and get()
 * reads that provider and hands the Context to newInstance, which calls the constructor.
 */
package org.welvavio.mobile.location;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for AndroidLocationAdapter; the component keeps the single instance.
 */
public final class AndroidLocationAdapter_Factory implements Factory<AndroidLocationAdapter> {
  private final Provider<Context> contextProvider;

  public AndroidLocationAdapter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidLocationAdapter get() {
    // Builds a new adapter on every call, and asks the provider for the Context each time as well.
    return newInstance(contextProvider.get());
  }

  public static AndroidLocationAdapter_Factory create(Provider<Context> contextProvider) {
    return new AndroidLocationAdapter_Factory(contextProvider);
  }

  public static AndroidLocationAdapter newInstance(Context context) {
    return new AndroidLocationAdapter(context);
  }
}
