/*
 * Builds BaseDownloader instances for the dependency injector: get pulls a core, an engine and a
 * logger from the stored providers and passes them to newInstance, which calls the constructor
 * directly.
 */
package org.welvavio.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ILogger;

public final class BaseDownloader_Factory implements Factory<BaseDownloader> {
  private final Provider<DownloaderCore> downloadCoreProvider;

  private final Provider<DownloadEngine> downloadEngineProvider;

  private final Provider<ILogger> loggerProvider;

  public BaseDownloader_Factory(
      Provider<DownloaderCore> downloadCoreProvider,
      Provider<DownloadEngine> downloadEngineProvider,
      Provider<ILogger> loggerProvider) {
    this.downloadCoreProvider = downloadCoreProvider;
    this.downloadEngineProvider = downloadEngineProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public BaseDownloader get() {
    // A new instance is constructed on every call; any reuse depends on the providers and the
    // caller.
    return newInstance(downloadCoreProvider.get(), downloadEngineProvider.get(), loggerProvider.get());
  }

  public static BaseDownloader_Factory create(
      Provider<DownloaderCore> downloadCoreProvider,
      Provider<DownloadEngine> downloadEngineProvider,
      Provider<ILogger> loggerProvider) {
    // Only stores the providers; nothing is resolved until get is called.
    return new BaseDownloader_Factory(downloadCoreProvider, downloadEngineProvider, loggerProvider);
  }

  public static BaseDownloader newInstance(
      DownloaderCore core, DownloadEngine downloadEngine, ILogger log) {
    return new BaseDownloader(core, downloadEngine, log);
  }
}
