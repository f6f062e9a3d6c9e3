/*
 * Builds URLRequestProvider instances for Dagger: get reads a CacheProvider from the held provider
 * and hands it to newInstance, which calls the injecting constructor.
 */
package org.welvavio.base.util;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.CacheProvider;

public final class URLRequestProvider_Factory implements Factory<URLRequestProvider> {
  private final Provider<CacheProvider> cacheProvider;

  public URLRequestProvider_Factory(Provider<CacheProvider> cacheProvider) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public URLRequestProvider get() {
    // Asks the provider for the cache on each call, so each call to get returns a new
    // URLRequestProvider.
    return newInstance(cacheProvider.get());
  }

  public static URLRequestProvider_Factory create(Provider<CacheProvider> cacheProvider) {
    return new URLRequestProvider_Factory(cacheProvider);
  }

  public static URLRequestProvider newInstance(CacheProvider cacheProvider) {
    return new URLRequestProvider(cacheProvider);
  }
}
