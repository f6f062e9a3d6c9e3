/*
 * Supplies AndroidLocalTileProvider to Dagger. The five providers are held from construction, and
 * each get call asks every one of them for a value in constructor order, then builds a new tile
 * provider from the results through newInstance.
 */
package org.welvavio.compatibility;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.DownloaderCore;

public final class AndroidLocalTileProvider_Factory implements Factory<AndroidLocalTileProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloaderCore> downloaderCoreProvider;

  private final Provider<DownloaderClient> downloaderProvider;

  /**
   * Asks for the concrete AndroidLocalFileProvider, matching the constructor's parameter type.
   */
  private final Provider<AndroidLocalFileProvider> fileProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public AndroidLocalTileProvider_Factory(Provider<Context> contextProvider,
      Provider<DownloaderCore> downloaderCoreProvider, Provider<DownloaderClient> downloaderProvider,
      Provider<AndroidLocalFileProvider> fileProvider, Provider<ILogFactory> logFactoryProvider) {
    this.contextProvider = contextProvider;
    this.downloaderCoreProvider = downloaderCoreProvider;
    this.downloaderProvider = downloaderProvider;
    this.fileProvider = fileProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public AndroidLocalTileProvider get() {
    // Each get obtains values from the providers anew; whether those values are shared objects
    // depends on how the providers are bound.
    return newInstance(contextProvider.get(), downloaderCoreProvider.get(), downloaderProvider.get(), fileProvider.get(), logFactoryProvider.get());
  }

  /**
   * Only wraps the providers; nothing is asked of them until get is called.
   */
  public static AndroidLocalTileProvider_Factory create(Provider<Context> contextProvider,
      Provider<DownloaderCore> downloaderCoreProvider, Provider<DownloaderClient> downloaderProvider,
      Provider<AndroidLocalFileProvider> fileProvider, Provider<ILogFactory> logFactoryProvider) {
    return new AndroidLocalTileProvider_Factory(contextProvider, downloaderCoreProvider, downloaderProvider, fileProvider, logFactoryProvider);
  }

  /**
   * Static, so code that already holds the five values can build the provider without any
   * Provider.
   */
  public static AndroidLocalTileProvider newInstance(Context context, DownloaderCore downloaderCore,
      DownloaderClient downloader, AndroidLocalFileProvider fileProvider, ILogFactory logFactory) {
    return new AndroidLocalTileProvider(context, downloaderCore, downloader, fileProvider, logFactory);
  }
}
