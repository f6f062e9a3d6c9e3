/*
 * Performs setter injection on an existing SQLiteDAO: injectMembers calls setSource and then
 * setUpdatedCache with values from its two providers. The static inject methods each make one
 * setter call and are also used by SQLiteDAO_Factory after construction, so both paths set the
 * same members in the same order.
 */
package org.welvavio.compatibility;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.welvavio.common.dao.UpdatedCache;

public final class SQLiteDAO_MembersInjector implements MembersInjector<SQLiteDAO> {
  private final Provider<ISQLiteSource> setSourceProvider;

  private final Provider<UpdatedCache> setUpdatedCacheProvider;

  public SQLiteDAO_MembersInjector(Provider<ISQLiteSource> setSourceProvider,
      Provider<UpdatedCache> setUpdatedCacheProvider) {
    this.setSourceProvider = setSourceProvider;
    this.setUpdatedCacheProvider = setUpdatedCacheProvider;
  }

  public static MembersInjector<SQLiteDAO> create(Provider<ISQLiteSource> setSourceProvider,
      Provider<UpdatedCache> setUpdatedCacheProvider) {
    return new SQLiteDAO_MembersInjector(setSourceProvider, setUpdatedCacheProvider);
  }

  @Override
  public void injectMembers(SQLiteDAO instance) {
    // Each call fetches new values from the providers, setting the source before the cache.
    injectSetSource(instance, setSourceProvider.get());
    injectSetUpdatedCache(instance, setUpdatedCacheProvider.get());
  }

  /**
   * Needs no provider, so it works on any existing instance with a given source.
   */
  public static void injectSetSource(SQLiteDAO instance, ISQLiteSource source) {
    instance.setSource(source);
  }

  public static void injectSetUpdatedCache(SQLiteDAO instance, UpdatedCache updatedCache) {
    instance.setUpdatedCache(updatedCache);
  }
}
