package org.welvavio.mobile;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds AndroidNetworkInformation through its injected constructor; every get() asks each
 * Provider again and makes a new AndroidNetworkInformation, so sharing comes only from how the
 * Providers are scoped.
 */
public final class AndroidNetworkInformation_Factory implements Factory<AndroidNetworkInformation> {
  private final Provider<Context> contextProvider;

  public AndroidNetworkInformation_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidNetworkInformation get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidNetworkInformation_Factory create(Provider<Context> contextProvider) {
    return new AndroidNetworkInformation_Factory(contextProvider);
  }

  public static AndroidNetworkInformation newInstance(Context context) {
    return new AndroidNetworkInformation(context);
  }
}
