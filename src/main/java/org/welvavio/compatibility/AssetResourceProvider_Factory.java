/*
 * Supplies AssetResourceProvider to Dagger. Each get call takes a Context from the held provider
 * and builds a new resource provider over that context's AssetManager.
 */
package org.welvavio.compatibility;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssetResourceProvider_Factory implements Factory<AssetResourceProvider> {
  private final Provider<Context> contextProvider;

  public AssetResourceProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetResourceProvider get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is asked for until get is called.
   */
  public static AssetResourceProvider_Factory create(Provider<Context> contextProvider) {
    return new AssetResourceProvider_Factory(contextProvider);
  }

  public static AssetResourceProvider newInstance(Context context) {
    return new AssetResourceProvider(context);
  }
}
