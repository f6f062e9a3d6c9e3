/*
 * Builds a DownloaderCore for dependency injection from four providers, resolving each one at
 * every get call in constructor order: API client, DAO, file provider, log factory. The factory
 * keeps no instance, so each get call yields a new core with its own lock and its own queue, which
 * that core reads from the DAO's settings only on first use.
 */
package org.welvavio.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.APIClient;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.SQLiteDAO;

public final class DownloaderCore_Factory implements Factory<DownloaderCore> {
  private final Provider<APIClient> apiClientProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<LocalFileProvider> fileProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public DownloaderCore_Factory(Provider<APIClient> apiClientProvider,
      Provider<SQLiteDAO> daoProvider, Provider<LocalFileProvider> fileProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.apiClientProvider = apiClientProvider;
    this.daoProvider = daoProvider;
    this.fileProvider = fileProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public DownloaderCore get() {
    // Construction only stores the dependencies and asks the log factory for a logger; the DAO is
    // not opened here.
    return newInstance(apiClientProvider.get(), daoProvider.get(), fileProvider.get(), logFactoryProvider.get());
  }

  public static DownloaderCore_Factory create(Provider<APIClient> apiClientProvider,
      Provider<SQLiteDAO> daoProvider, Provider<LocalFileProvider> fileProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new DownloaderCore_Factory(apiClientProvider, daoProvider, fileProvider, logFactoryProvider);
  }

  public static DownloaderCore newInstance(APIClient apiClient, SQLiteDAO dao,
      LocalFileProvider fileProvider, ILogFactory logFactory) {
    return new DownloaderCore(apiClient, dao, fileProvider, logFactory);
  }
}
