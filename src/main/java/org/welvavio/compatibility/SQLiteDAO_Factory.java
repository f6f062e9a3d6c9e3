/*
 * Builds SQLiteDAO instances for Dagger: each get call constructs one with a source and an update
 * cache from two providers, then calls setSource and setUpdatedCache with values from two further
 * providers. The DAO thus gets both dependencies twice, first through its constructor and then
 * through its setters, always in that order. Each call draws new values from the providers, so
 * whether instances share a source or cache depends on those providers.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.UpdatedCache;

public final class SQLiteDAO_Factory implements Factory<SQLiteDAO> {
  /**
   * Supplies only the constructor argument; setSourceProvider separately supplies the value passed
   * to setSource.
   */
  private final Provider<ISQLiteSource> sourceProvider;

  private final Provider<UpdatedCache> updatedCacheProvider;

  private final Provider<ISQLiteSource> setSourceProvider;

  private final Provider<UpdatedCache> setUpdatedCacheProvider;

  public SQLiteDAO_Factory(Provider<ISQLiteSource> sourceProvider,
      Provider<UpdatedCache> updatedCacheProvider,
      Provider<ISQLiteSource> setSourceProvider,
      Provider<UpdatedCache> setUpdatedCacheProvider) {
    this.sourceProvider = sourceProvider;
    this.updatedCacheProvider = updatedCacheProvider;
    this.setSourceProvider = setSourceProvider;
    this.setUpdatedCacheProvider = setUpdatedCacheProvider;
  }

  @Override
  public SQLiteDAO get() {
    SQLiteDAO instance = newInstance(sourceProvider.get(), updatedCacheProvider.get());
    SQLiteDAO_MembersInjector.injectSetSource(instance, setSourceProvider.get());
    SQLiteDAO_MembersInjector.injectSetUpdatedCache(instance, setUpdatedCacheProvider.get());
    return instance;
  }

  /**
   * Static entry point with the same effect as the constructor.
   */
  public static SQLiteDAO_Factory create(Provider<ISQLiteSource> sourceProvider,
      Provider<UpdatedCache> updatedCacheProvider,
      Provider<ISQLiteSource> setSourceProvider,
      Provider<UpdatedCache> setUpdatedCacheProvider) {
    return new SQLiteDAO_Factory(sourceProvider, updatedCacheProvider, setSourceProvider, setUpdatedCacheProvider);
  }

  /**
   * Constructs the DAO without the setter calls that get performs afterwards.
   */
  public static SQLiteDAO newInstance(ISQLiteSource source, UpdatedCache updatedCache) {
    return new SQLiteDAO(source, updatedCache);
  }
}
