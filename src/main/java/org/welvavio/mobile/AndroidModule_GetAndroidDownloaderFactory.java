/*
 * Dagger factory for the DownloaderClient binding made by AndroidModule.getAndroidDownloader. It
 * keeps a Provider for the context, the downloader core and the download engine. Every get asks
 * each one again and hands the results to the module method, which builds a new AndroidDownloader.
 * Unlike the argument-free factories beside it, this one is built through create with its
 * Providers rather than held in a static instance.
 */
package org.welvavio.mobile;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.welvavio.offline.DownloadEngine;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.DownloaderCore;

public final class AndroidModule_GetAndroidDownloaderFactory implements Factory<DownloaderClient> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloaderCore> coreProvider;

  private final Provider<DownloadEngine> engineProvider;

  public AndroidModule_GetAndroidDownloaderFactory(Provider<Context> contextProvider,
      Provider<DownloaderCore> coreProvider, Provider<DownloadEngine> engineProvider) {
    this.contextProvider = contextProvider;
    this.coreProvider = coreProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public DownloaderClient get() {
    return getAndroidDownloader(contextProvider.get(), coreProvider.get(), engineProvider.get());
  }

  public static AndroidModule_GetAndroidDownloaderFactory create(Provider<Context> contextProvider,
      Provider<DownloaderCore> coreProvider, Provider<DownloadEngine> engineProvider) {
    return new AndroidModule_GetAndroidDownloaderFactory(contextProvider, coreProvider, engineProvider);
  }

  public static DownloaderClient getAndroidDownloader(Context context, DownloaderCore core,
      DownloadEngine engine) {
    // checkNotNullFromProvides throws if the @Provides method returns null, because the binding is
    // not marked nullable.
    return Preconditions.checkNotNullFromProvides(AndroidModule.getAndroidDownloader(context, core, engine));
  }
}
