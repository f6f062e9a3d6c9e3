/*
 * Creates AccountFolderService instances for dependency injection, taking the DAO and
 * GeoImageService from the providers it holds.
 */
package org.welvavio.common.folder;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.GeoImageService;

public final class AccountFolderService_Factory implements Factory<AccountFolderService> {
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<GeoImageService> geoImageServiceProvider;

  public AccountFolderService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<GeoImageService> geoImageServiceProvider) {
    this.daoProvider = daoProvider;
    this.geoImageServiceProvider = geoImageServiceProvider;
  }

  @Override
  public AccountFolderService get() {
    // Each call asks both providers again and builds a new service, so this factory keeps no
    // single instance of its own.
    return newInstance(daoProvider.get(), geoImageServiceProvider.get());
  }

  public static AccountFolderService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<GeoImageService> geoImageServiceProvider) {
    return new AccountFolderService_Factory(daoProvider, geoImageServiceProvider);
  }

  /**
   * Builds the service directly from dependencies that are already resolved, without going through
   * providers.
   */
  public static AccountFolderService newInstance(SQLiteDAO dao, GeoImageService geoImageService) {
    return new AccountFolderService(dao, geoImageService);
  }
}
