/*
 * Dagger module that maps the shared interfaces to their downstream implementations. Each mapping
 * uses @Binds with @Singleton, so every consumer of an interface within one component shares a
 * single instance. The only @Provides method supplies a no-op metrics client. MobileTestComponent
 * combines this module with MobileModule and MobileTestModule.
 */
package org.welvavio;

import dagger.Binds;
import dagger.Provides;

import javax.inject.Singleton;

import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.common.DownstreamFeatureFlagService;
import org.welvavio.common.IFeatureFlagService;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.DownstreamTemporaryDataService;
import org.welvavio.common.admin.TemporaryDataService;
import org.welvavio.common.concurrent.ExecutorProvider;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dao.UpdatedCache;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.offline.DownstreamTileProvider;

@dagger.Module
public interface DownstreamModule {
    @Binds
    @Singleton
    ExecutorProvider bindExecutorProvider(ExecutorProviderImpl executorProvider);

    /**
     * Injected EventDispatcher users receive DownstreamEventBus, which DownstreamEventBus_Factory
     * constructs.
     */
    @Binds
    @Singleton
    EventDispatcher bindEventDispatcher(DownstreamEventBus eventBus);

    /**
     * Code that asks for ICommonDAO gets the SQLite-backed DAO.
     */
    @Binds
    @Singleton
    ICommonDAO bindICommonDAO(SQLiteDAO sqliteDAO);

    @Binds
    @Singleton
    TemporaryDataService bindTemporaryDataService(DownstreamTemporaryDataService temporaryDataService);

    @Binds
    @Singleton
    UpdatedCache bindUpdatedCache(HashMapUpdatedCache updatedCache);

    /**
     * DownstreamComponent.cacheProvider() exposes the same implementation class directly.
     */
    @Binds
    @Singleton
    CacheProvider bindCacheProvider(MemoryCacheProvider memoryCacheProvider);

    @Binds
    @Singleton
    BackendMediaService bindBackendMediaService(DownstreamBackendMediaService downstreamBackendMediaService);

    @Binds
    @Singleton
    MaxZoomTreeProvider bindMaxZoomTreeProvider(SqliteMaxZoomTreeProvider sqliteMaxZoomTreeProvider);

    /**
     * This is the TileProvider into which DownstreamLazyComponentInitializer adds its "geoimage"
     * tile source.
     */
    @Binds
    @Singleton
    TileProvider bindTileProvider(DownstreamTileProvider downstreamTileProvider);

    @Binds
    @Singleton
    MapObjectService bindMapObjectService(DownstreamMapObjectService downstreamMapObjectService);

    /**
     * Fills both AdminService parameters of DownstreamLazyComponentInitializer.
     */
    @Binds
    @Singleton
    AdminService bindAdminService(DownstreamAdminService downstreamAdminService);

    @Binds
    @Singleton
    IFeatureFlagService bindFeatureFlagService(DownstreamFeatureFlagService downstreamFeatureFlagService);

    /**
     * Metrics sent through IStatsd go to NOPStatsd; DownstreamModule_StatsdFactory checks this
     * result for null.
     */
    @Provides
    @Singleton
    static IStatsd statsd() { return new NOPStatsd(); }
}
