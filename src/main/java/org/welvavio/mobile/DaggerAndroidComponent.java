/*
 * Builds and holds the application's object graph: each service, handler and provider the Android
 * app uses is created through a chain of factories wired together in one pass. The Builder takes a
 * ContextModule, the private constructor hands it to initialize, and initialize assigns every
 * Provider field in dependency order so that each factory receives providers that already exist.
 * Most bindings are wrapped in DoubleCheck, so the first get on a field constructs the object and
 * later calls return that same instance for the life of this component. The public accessor
 * methods then expose those cached objects to callers through the AndroidComponent interface
 * types.
 */
package org.welvavio.mobile;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.DownstreamEventBus_Factory;
import org.welvavio.DownstreamLazyComponentInitializer;
import org.welvavio.DownstreamLazyComponentInitializer_Factory;
import org.welvavio.DownstreamModule_StatsdFactory;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.gpx.GPXProvider_Factory;
import org.welvavio.base.mapping.LayerAttributionService;
import org.welvavio.base.mapping.LayerAttributionService_Factory;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.LayerProvider_Factory;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.SolarInfoProvider_Factory;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.base.mapping.ViewshedProvider_Factory;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.sightline.SightlineProvider_Factory;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.base.util.URLRequestProvider_Factory;
import org.welvavio.common.AccountClientJsonSerializer;
import org.welvavio.common.AccountClientJsonSerializer_Factory;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.CommonRequestHandler;
import org.welvavio.common.CommonRequestHandler_Factory;
import org.welvavio.common.DownstreamFeatureFlagService;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.DownstreamRequestHandler_Factory;
import org.welvavio.common.LazyComponentInitializer;
import org.welvavio.common.LazyComponentInitializer_Factory;
import org.welvavio.common.UserDataService;
import org.welvavio.common.UserDataService_Factory;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectManager_Dependencies_Factory;
import org.welvavio.common.acctobject.AccountObjectManager_Factory;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.CollaborativeMapService_Factory;
import org.welvavio.common.acctobject.IconService;
import org.welvavio.common.acctobject.IconService_Factory;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.acctobject.PDFLinkService_Factory;
import org.welvavio.common.acctobject.ShortLinkService;
import org.welvavio.common.acctobject.ShortLinkService_Factory;
import org.welvavio.common.acctobject.TrackableAccessUrlService;
import org.welvavio.common.acctobject.TrackableAccessUrlService_Factory;
import org.welvavio.common.acctobject.TrackableDeviceService;
import org.welvavio.common.acctobject.TrackableDeviceService_Factory;
import org.welvavio.common.acctobject.TrackableFeedService;
import org.welvavio.common.acctobject.TrackableFeedService_Factory;
import org.welvavio.common.acctobject.UserCredentialService;
import org.welvavio.common.acctobject.UserCredentialService_Factory;
import org.welvavio.common.acctobject.UserFolderService;
import org.welvavio.common.acctobject.UserFolderService_Factory;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.acctobject.UserGeoImageService_Factory;
import org.welvavio.common.acctobject.UserLayerService;
import org.welvavio.common.acctobject.UserLayerService_Factory;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.acctobject.UserTrackService_Factory;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.APIClientProvider_Factory;
import org.welvavio.common.admin.APIClient_Factory;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.ClientRequestHandler_Factory;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.DownstreamAdminService_Factory;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.DownstreamTemporaryDataService;
import org.welvavio.common.admin.DownstreamTemporaryDataService_Factory;
import org.welvavio.common.admin.MobileCollaborativeMapRequestHandler;
import org.welvavio.common.admin.MobileCollaborativeMapRequestHandler_Factory;
import org.welvavio.common.admin.MobileRequestHandler;
import org.welvavio.common.admin.MobileRequestHandler_Factory;
import org.welvavio.common.admin.MobileServerInfo;
import org.welvavio.common.admin.MobileServerInfo_Factory;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.admin.ServerInfo_Factory;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.common.concurrent.ExecutorProviderImpl_Factory;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dao.HashMapUpdatedCache_Factory;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dem.ElevationHandler_Factory;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.dispatch.RequestDispatcher_Factory;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.IconProvider_Factory;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.common.imaging.MobileImageryHandler_Factory;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.common.imaging.SVGProvider_Factory;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.DownstreamBackendMediaService_Factory;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.mapobject.DownstreamMapObjectService_Factory;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.ImporterExporter_Factory;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.AndroidLocalFileProvider;
import org.welvavio.compatibility.AndroidLocalFileProvider_Factory;
import org.welvavio.compatibility.AndroidLocalTileProvider;
import org.welvavio.compatibility.AndroidLocalTileProvider_Factory;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.compatibility.AndroidSQLiteSource;
import org.welvavio.compatibility.AndroidSQLiteSource_Factory;
import org.welvavio.compatibility.AssetResourceProvider;
import org.welvavio.compatibility.AssetResourceProvider_Factory;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.BMImageProvider_Factory;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MemoryCacheProvider_Factory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.MobileLocalTileProvider;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteDAO_Factory;
import org.welvavio.compatibility.SimpleJSPRenderer;
import org.welvavio.compatibility.SimpleJSPRenderer_Factory;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider_Factory;
import org.welvavio.data.AndroidSqlDatabaseProvider;
import org.welvavio.data.AndroidSqlDatabaseProvider_Factory;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider_Factory;
import org.welvavio.mobile.location.AndroidLocationAdapter;
import org.welvavio.mobile.location.AndroidLocationAdapter_Factory;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.AccountObjectsService_Factory;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.service.AccountService_Factory;
import org.welvavio.mobile.service.AppService;
import org.welvavio.mobile.service.AppService_Factory;
import org.welvavio.mobile.service.FolderItemService;
import org.welvavio.mobile.service.FolderItemService_Factory;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.service.GpsService_Factory;
import org.welvavio.mobile.service.HelpService;
import org.welvavio.mobile.service.HelpService_Factory;
import org.welvavio.mobile.service.MediaService;
import org.welvavio.mobile.service.MediaService_Factory;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.mobile.service.OpenMapOptionsService_Factory;
import org.welvavio.mobile.service.SettingsService;
import org.welvavio.mobile.service.SettingsService_Factory;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory_Factory;
import org.welvavio.offline.DownloadEngine;
import org.welvavio.offline.DownloadEngine_Factory;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.DownloaderCore;
import org.welvavio.offline.DownloaderCore_Factory;
import org.welvavio.offline.DownstreamTileProvider;
import org.welvavio.offline.DownstreamTileProvider_Factory;
import org.welvavio.offline.LocalMediaProvider;
import org.welvavio.offline.LocalMediaProvider_Factory;
import org.welvavio.offline.NetworkInformation;

/**
 * Implements AndroidComponent by keeping one Provider field per binding. Caching lives in these
 * instance fields, so two components built from the same Builder calls do not share any objects:
 * for example, calling build twice and then dao on each gives two distinct SQLiteDAO instances,
 * while calling dao twice on one component gives the same instance both times.
 */
public final class DaggerAndroidComponent implements AndroidComponent {
  private final DaggerAndroidComponent androidComponent = this;

  /**
   * Database source created from the application Context; the DAO below receives this provider in
   * two of its four arguments.
   */
  private Provider<AndroidSQLiteSource> androidSQLiteSourceProvider;

  private Provider<HashMapUpdatedCache> hashMapUpdatedCacheProvider;

  /**
   * Central data-access binding; a large share of the services in initialize receive it, so
   * replacing or reordering it affects most of the graph.
   */
  private Provider<SQLiteDAO> sQLiteDAOProvider;

  private Provider<UserLayerService> userLayerServiceProvider;

  private Provider<CollaborativeMapService> collaborativeMapServiceProvider;

  private Provider<IconService> iconServiceProvider;

  private Provider<PDFLinkService> pDFLinkServiceProvider;

  private Provider<ShortLinkService> shortLinkServiceProvider;

  private Provider<TrackableDeviceService> trackableDeviceServiceProvider;

  private Provider<TrackableFeedService> trackableFeedServiceProvider;

  private Provider<TrackableAccessUrlService> trackableAccessUrlServiceProvider;

  private Provider<UserCredentialService> userCredentialServiceProvider;

  private Provider<UserGeoImageService> userGeoImageServiceProvider;

  private Provider<UserTrackService> userTrackServiceProvider;

  private Provider<UserFolderService> userFolderServiceProvider;

  /**
   * Not wrapped in DoubleCheck, so this provider does not cache by itself; the Dependencies bundle
   * it makes only feeds the cached AccountObjectManager provider, which asks for it when the
   * manager is first built.
   */
  private Provider<AccountObjectManager.Dependencies> dependenciesProvider;

  /**
   * Holds a DelegateFactory rather than a normal cached provider, because the twelve account
   * object services need the manager and the manager needs those services. Calling get on it
   * before setDelegate has run throws an IllegalStateException.
   */
  private Provider<AccountObjectManager> accountObjectManagerProvider;

  private Provider<AndroidNetworkInformation> androidNetworkInformationProvider;

  /**
   * Plain APIClient built from network information; a different binding from aPIClientProvider2,
   * which holds an APIClientProvider with a much larger set of dependencies.
   */
  private Provider<APIClient> aPIClientProvider;

  private Provider<BMImageProvider> bMImageProvider;

  private Provider<DownstreamMapObjectService> downstreamMapObjectServiceProvider;

  private Provider<UserDataService> userDataServiceProvider;

  private Provider<DownstreamAdminService> downstreamAdminServiceProvider;

  private Provider<AndroidLocalFileProvider> androidLocalFileProvider;

  private Provider<AndroidSqlDatabaseProvider> androidSqlDatabaseProvider;

  private Provider<SqliteMaxZoomTreeProvider> sqliteMaxZoomTreeProvider;

  /**
   * Comes from the AndroidModule metrics method and is exposed to callers as MetricReporting by
   * metricReporting.
   */
  private Provider<AndroidMetricReportingProvider> metricsProvider;

  private Provider<DeviceSettings> deviceSettingsProvider;

  private Provider<DownstreamEventBus> downstreamEventBusProvider;

  private Provider<MobileSettingsProvider> mobileSettingsProvider;

  private Provider<DownstreamFeatureFlagService> downstreamFeatureFlagServiceProvider;

  private Provider<MobileServerInfo> mobileServerInfoProvider;

  private Provider<IStatsd> statsdProvider;

  private Provider<ILogFactory> logFactoryProvider;

  private Provider<LocalMediaProvider> localMediaProvider;

  private Provider<DownstreamBackendMediaService> downstreamBackendMediaServiceProvider;

  /**
   * APIClientProvider binding that many handlers and mobile services receive; keep it distinct
   * from aPIClientProvider when editing accessors.
   */
  private Provider<APIClientProvider> aPIClientProvider2;

  private Provider<AssetResourceProvider> assetResourceProvider;

  private Provider<MemoryCacheProvider> memoryCacheProvider;

  private Provider<SolarInfoProvider> solarInfoProvider;

  private Provider<SightlineProvider> sightlineProvider;

  /**
   * Left unscoped, so it has no DoubleCheck cache of its own; its only consumer in this graph is
   * the renderer binding.
   */
  private Provider<ServerInfo> serverInfoProvider;

  private Provider<SimpleJSPRenderer> simpleJSPRendererProvider;

  private Provider<RequestDispatcher> requestDispatcherProvider;

  private Provider<ElevationHandler> elevationHandlerProvider;

  private Provider<GPXProvider> gPXProvider;

  private Provider<DownloaderCore> downloaderCoreProvider;

  private Provider<DownloadEngine> downloadEngineProvider;

  /**
   * Downloader supplied by the AndroidModule method that combines the app Context, DownloaderCore
   * and DownloadEngine; exposed through downloader.
   */
  private Provider<DownloaderClient> getAndroidDownloaderProvider;

  private Provider<AndroidLocalTileProvider> androidLocalTileProvider;

  private Provider<URLRequestProvider> uRLRequestProvider;

  private Provider<DownstreamTileProvider> downstreamTileProvider;

  /**
   * Application Context supplied by the ContextModule; set first in initialize because several
   * factories read it.
   */
  private Provider<Context> appContextProvider;

  private Provider<ClientRequestHandler> clientRequestHandlerProvider;

  private Provider<DownstreamRequestHandler> downstreamRequestHandlerProvider;

  private Provider<SVGProvider> sVGProvider;

  private Provider<IconProvider> iconProvider;

  private Provider<AccountClientJsonSerializer> accountClientJsonSerializerProvider;

  private Provider<LayerProvider> layerProvider;

  private Provider<LayerAttributionService> layerAttributionServiceProvider;

  private Provider<CommonRequestHandler> commonRequestHandlerProvider;

  private Provider<ViewshedProvider> viewshedProvider;

  private Provider<ExecutorProviderImpl> executorProviderImplProvider;

  private Provider<MobileImageryHandler> mobileImageryHandlerProvider;

  private Provider<LazyComponentInitializer> lazyComponentInitializerProvider;

  private Provider<ImporterExporter> importerExporterProvider;

  private Provider<OpenMapOptionsService> openMapOptionsServiceProvider;

  private Provider<DownstreamTemporaryDataService> downstreamTemporaryDataServiceProvider;

  private Provider<MobileCollaborativeMapRequestHandler> mobileCollaborativeMapRequestHandlerProvider;

  private Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider;

  private Provider<DownstreamLazyComponentInitializer> downstreamLazyComponentInitializerProvider;

  private Provider<AndroidLocationAdapter> androidLocationAdapterProvider;

  private Provider<GpsService> gpsServiceProvider;

  private Provider<MobileRequestHandler> mobileRequestHandlerProvider;

  private Provider<AndroidViewModelFactory> androidViewModelFactoryProvider;

  private Provider<AccountService> accountServiceProvider;

  private Provider<AppService> appServiceProvider;

  private Provider<FolderItemService> folderItemServiceProvider;

  private Provider<AccountObjectsService> accountObjectsServiceProvider;

  private Provider<SettingsService> settingsServiceProvider;

  private Provider<MediaService> mediaServiceProvider;

  private Provider<HelpService> helpServiceProvider;

  /**
   * Private, so a component can only be made through Builder.build, which checks that the
   * ContextModule is present before reaching here.
   */
  private DaggerAndroidComponent(ContextModule contextModuleParam) {

    initialize(contextModuleParam);

  }

  /**
   * Entry point for creating a component; the returned Builder needs contextModule set before
   * build.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only creates and links providers; DoubleCheck wrapping defers construction of each cached
   * object until its first get. Order matters because each factory receives the current value of a
   * field: a field read before its own assignment line would pass null into that factory.
   */
  private void initialize(final ContextModule contextModuleParam) {
    // Assigned first because the SQLite source, network information, file, asset, location and
    // downloader bindings all need the Context.
    this.appContextProvider = ContextModule_AppContextFactory.create(contextModuleParam);
    // Cached with DoubleCheck, so the DAO and anything else reading this source share one instance
    // per component.
    this.androidSQLiteSourceProvider = DoubleCheck.provider(AndroidSQLiteSource_Factory.create(appContextProvider));
    // Has no inputs; the same cached instance is both given to the DAO and exposed by
    // updatedCache.
    this.hashMapUpdatedCacheProvider = DoubleCheck.provider(HashMapUpdatedCache_Factory.create());
    // Depends only on the two bindings above, which must already be assigned when this line runs.
    this.sQLiteDAOProvider = DoubleCheck.provider(SQLiteDAO_Factory.create((Provider) androidSQLiteSourceProvider, (Provider) hashMapUpdatedCacheProvider, (Provider) androidSQLiteSourceProvider, (Provider) hashMapUpdatedCacheProvider));
    // Account object services and the manager depend on each other, so the manager is bound late.
    this.accountObjectManagerProvider = new DelegateFactory<>();
    // This and the following eleven services receive the manager's placeholder provider, which
    // exists now but has no target until setDelegate runs below.
    this.userLayerServiceProvider = DoubleCheck.provider(UserLayerService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.collaborativeMapServiceProvider = DoubleCheck.provider(CollaborativeMapService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.iconServiceProvider = DoubleCheck.provider(IconService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.pDFLinkServiceProvider = DoubleCheck.provider(PDFLinkService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.shortLinkServiceProvider = DoubleCheck.provider(ShortLinkService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.trackableDeviceServiceProvider = DoubleCheck.provider(TrackableDeviceService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.trackableFeedServiceProvider = DoubleCheck.provider(TrackableFeedService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.trackableAccessUrlServiceProvider = DoubleCheck.provider(TrackableAccessUrlService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.userCredentialServiceProvider = DoubleCheck.provider(UserCredentialService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.userGeoImageServiceProvider = DoubleCheck.provider(UserGeoImageService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.userTrackServiceProvider = DoubleCheck.provider(UserTrackService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    // The last of the twelve services the manager's Dependencies bundle collects; each one is
    // cached so the manager and other consumers see the same service objects.
    this.userFolderServiceProvider = DoubleCheck.provider(UserFolderService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    // Bundles fourteen providers: the DAO, the updated cache and the twelve account object
    // services above, which is why all of them are assigned before this line.
    this.dependenciesProvider = AccountObjectManager_Dependencies_Factory.create((Provider) sQLiteDAOProvider, (Provider) hashMapUpdatedCacheProvider, (Provider) userLayerServiceProvider, (Provider) collaborativeMapServiceProvider, (Provider) iconServiceProvider, (Provider) pDFLinkServiceProvider, (Provider) shortLinkServiceProvider, (Provider) trackableDeviceServiceProvider, (Provider) trackableFeedServiceProvider, (Provider) trackableAccessUrlServiceProvider, (Provider) userCredentialServiceProvider, (Provider) userGeoImageServiceProvider, (Provider) userTrackServiceProvider, (Provider) userFolderServiceProvider);
    // Closes the cycle by pointing the placeholder at a cached manager factory. Any code path that
    // calls get on the manager before this line would fail, so nothing may read it earlier in
    // initialize.
    DelegateFactory.setDelegate(accountObjectManagerProvider, DoubleCheck.provider(AccountObjectManager_Factory.create(dependenciesProvider)));
    // Network state derived from the Context; shared by the API clients, tile provider and several
    // mobile services.
    this.androidNetworkInformationProvider = DoubleCheck.provider(AndroidNetworkInformation_Factory.create(appContextProvider));
    this.aPIClientProvider = DoubleCheck.provider(APIClient_Factory.create(androidNetworkInformationProvider));
    // Image binding with no inputs that many imaging and tile providers share, and that
    // imageProvider exposes under the ImageProvider type.
    this.bMImageProvider = DoubleCheck.provider(BMImageProvider_Factory.create());
    // Map object service also reads the account object manager, so it must come after the
    // setDelegate call above.
    this.downstreamMapObjectServiceProvider = DoubleCheck.provider(DownstreamMapObjectService_Factory.create((Provider) sQLiteDAOProvider, (Provider) accountObjectManagerProvider));
    this.userDataServiceProvider = DoubleCheck.provider(UserDataService_Factory.create((Provider) sQLiteDAOProvider));
    // Admin service uses both the DAO and the user data service assigned on the previous line.
    this.downstreamAdminServiceProvider = DoubleCheck.provider(DownstreamAdminService_Factory.create(sQLiteDAOProvider, (Provider) userDataServiceProvider));
    this.androidLocalFileProvider = DoubleCheck.provider(AndroidLocalFileProvider_Factory.create(appContextProvider));
    this.androidSqlDatabaseProvider = DoubleCheck.provider(AndroidSqlDatabaseProvider_Factory.create());
    // Max zoom tree store needs the local file provider and the SQL database provider from the two
    // lines before it.
    this.sqliteMaxZoomTreeProvider = DoubleCheck.provider(SqliteMaxZoomTreeProvider_Factory.create((Provider) androidLocalFileProvider, (Provider) androidSqlDatabaseProvider));
    // Metrics and device settings come from AndroidModule methods rather than class factories.
    this.metricsProvider = DoubleCheck.provider(AndroidModule_MetricsProviderFactory.create());
    this.deviceSettingsProvider = DoubleCheck.provider(AndroidModule_DeviceSettingsFactory.create());
    this.downstreamEventBusProvider = DoubleCheck.provider(DownstreamEventBus_Factory.create());
    // Settings provider depends on the DAO, metrics, device settings and event bus, all assigned
    // on the lines just above.
    this.mobileSettingsProvider = DoubleCheck.provider(MobileSettingsProvider_Factory.create(sQLiteDAOProvider, (Provider) metricsProvider, deviceSettingsProvider, (Provider) downstreamEventBusProvider));
    this.downstreamFeatureFlagServiceProvider = DoubleCheck.provider(DownstreamFeatureFlagService_Factory.create(sQLiteDAOProvider));
    // The mobile server info reads settings, the DAO and feature flags; this is the object
    // serverInfo returns, not the ServerInfo binding further down.
    this.mobileServerInfoProvider = DoubleCheck.provider(MobileServerInfo_Factory.create(mobileSettingsProvider, sQLiteDAOProvider, (Provider) downstreamFeatureFlagServiceProvider));
    this.statsdProvider = DoubleCheck.provider(DownstreamModule_StatsdFactory.create());
    this.logFactoryProvider = DoubleCheck.provider(AndroidModule_LogFactoryFactory.create());
    // Local media storage uses the file provider and log factory, and is then handed to the
    // backend media service on the next line.
    this.localMediaProvider = DoubleCheck.provider(LocalMediaProvider_Factory.create((Provider) androidLocalFileProvider, logFactoryProvider));
    this.downstreamBackendMediaServiceProvider = DoubleCheck.provider(DownstreamBackendMediaService_Factory.create(sQLiteDAOProvider, (Provider) statsdProvider, (Provider) bMImageProvider, localMediaProvider));
    // Takes thirteen providers, from the DAO to the log factory; every one of them must be
    // assigned above this line, which is why it sits after the media and settings bindings.
    this.aPIClientProvider2 = DoubleCheck.provider(APIClientProvider_Factory.create(sQLiteDAOProvider, (Provider) downstreamMapObjectServiceProvider, (Provider) accountObjectManagerProvider, (Provider) downstreamAdminServiceProvider, (Provider) collaborativeMapServiceProvider, (Provider) userTrackServiceProvider, (Provider) sqliteMaxZoomTreeProvider, (Provider) mobileServerInfoProvider, (Provider) downstreamBackendMediaServiceProvider, (Provider) mobileSettingsProvider, (Provider) androidNetworkInformationProvider, (Provider) downstreamEventBusProvider, logFactoryProvider));
    this.assetResourceProvider = DoubleCheck.provider(AssetResourceProvider_Factory.create(appContextProvider));
    this.memoryCacheProvider = DoubleCheck.provider(MemoryCacheProvider_Factory.create());
    // Solar and sightline providers share the cached image binding; sightline also reads bundled
    // assets.
    this.solarInfoProvider = DoubleCheck.provider(SolarInfoProvider_Factory.create((Provider) bMImageProvider));
    this.sightlineProvider = DoubleCheck.provider(SightlineProvider_Factory.create((Provider) assetResourceProvider, (Provider) bMImageProvider));
    // Kept as a plain factory so its result is not cached here; the renderer on the next line
    // receives it.
    this.serverInfoProvider = ServerInfo_Factory.create((Provider) sQLiteDAOProvider, (Provider)downstreamFeatureFlagServiceProvider);
    this.simpleJSPRendererProvider = DoubleCheck.provider(SimpleJSPRenderer_Factory.create((Provider) assetResourceProvider, (ServerInfo_Factory) serverInfoProvider));
    // Dispatcher needs the admin service, assets, statsd and the renderer, so it comes after all
    // four.
    this.requestDispatcherProvider = DoubleCheck.provider(RequestDispatcher_Factory.create((Provider) downstreamAdminServiceProvider, (Provider) assetResourceProvider, (Provider) statsdProvider, simpleJSPRendererProvider));
    // Elevation handling combines the memory cache, solar, sightline and dispatcher bindings; the
    // GPX provider below depends on it.
    this.elevationHandlerProvider = DoubleCheck.provider(ElevationHandler_Factory.create((Provider) memoryCacheProvider, (Provider) solarInfoProvider, (Provider) sightlineProvider, (Provider) requestDispatcherProvider));
    this.gPXProvider = DoubleCheck.provider(GPXProvider_Factory.create((Provider) elevationHandlerProvider));
    // Downloader core uses the plain APIClient binding, not aPIClientProvider2.
    this.downloaderCoreProvider = DoubleCheck.provider(DownloaderCore_Factory.create((Provider) aPIClientProvider, sQLiteDAOProvider, (Provider) androidLocalFileProvider, (Provider) logFactoryProvider));
    this.downloadEngineProvider = DoubleCheck.provider(DownloadEngine_Factory.create((Provider) logFactoryProvider));
    // The Android downloader wraps both the core and engine assigned on the two lines above, plus
    // the Context.
    this.getAndroidDownloaderProvider = DoubleCheck.provider(AndroidModule_GetAndroidDownloaderFactory.create(appContextProvider, downloaderCoreProvider, downloadEngineProvider));
    // Local tile provider needs the downloader core and the Android downloader, so it must follow
    // both.
    this.androidLocalTileProvider = DoubleCheck.provider(AndroidLocalTileProvider_Factory.create(appContextProvider, (Provider) downloaderCoreProvider, (Provider) getAndroidDownloaderProvider, androidLocalFileProvider, (Provider) logFactoryProvider));
    this.uRLRequestProvider = DoubleCheck.provider(URLRequestProvider_Factory.create((Provider) memoryCacheProvider));
    // Tile provider reads local tiles, the DAO, images, cache, URL requests, statsd and network
    // state; the layer, imagery, icon and geo image bindings below depend on it.
    this.downstreamTileProvider = DoubleCheck.provider(DownstreamTileProvider_Factory.create((Provider) androidLocalTileProvider, sQLiteDAOProvider, (Provider) bMImageProvider, (Provider) memoryCacheProvider, (Provider) uRLRequestProvider, (Provider) statsdProvider, (Provider) androidNetworkInformationProvider));
    // Client request handler joins aPIClientProvider2, tiles, mobile server info, the DAO and
    // logging.
    this.clientRequestHandlerProvider = DoubleCheck.provider(ClientRequestHandler_Factory.create((Provider) aPIClientProvider2, (Provider) downstreamTileProvider, (Provider) mobileServerInfoProvider, sQLiteDAOProvider, (Provider) logFactoryProvider));
    // Downstream request handler needs the manager, so it also relies on the delegate set earlier.
    this.downstreamRequestHandlerProvider = DoubleCheck.provider(DownstreamRequestHandler_Factory.create((Provider) sQLiteDAOProvider, (Provider) requestDispatcherProvider, (Provider) downstreamAdminServiceProvider, (Provider) downstreamMapObjectServiceProvider, (Provider) aPIClientProvider2, (Provider) accountObjectManagerProvider, (Provider) pDFLinkServiceProvider, (Provider) androidLocalTileProvider));
    this.sVGProvider = DoubleCheck.provider(SVGProvider_Factory.create((Provider) bMImageProvider));
    // Icon provider combines images, SVG rendering, assets, the DAO, URL requests, cache and
    // backend media.
    this.iconProvider = DoubleCheck.provider(IconProvider_Factory.create((Provider) bMImageProvider, (Provider) sVGProvider, (Provider) assetResourceProvider, (Provider) sQLiteDAOProvider, (Provider) uRLRequestProvider, (Provider) memoryCacheProvider, (Provider) downstreamBackendMediaServiceProvider));
    this.accountClientJsonSerializerProvider = DoubleCheck.provider(AccountClientJsonSerializer_Factory.create((Provider) sQLiteDAOProvider));
    this.layerProvider = DoubleCheck.provider(LayerProvider_Factory.create((Provider) bMImageProvider, (Provider) downstreamTileProvider, (Provider) memoryCacheProvider, (Provider) sqliteMaxZoomTreeProvider));
    // Attribution service depends on the layer provider from the line before it.
    this.layerAttributionServiceProvider = DoubleCheck.provider(LayerAttributionService_Factory.create(layerProvider));
    // Common request handler gathers nine earlier bindings, including the attribution service
    // assigned just above.
    this.commonRequestHandlerProvider = DoubleCheck.provider(CommonRequestHandler_Factory.create((Provider) sQLiteDAOProvider, (Provider) downstreamMapObjectServiceProvider, (Provider) iconProvider, (Provider) requestDispatcherProvider, (Provider) accountObjectManagerProvider, (Provider) downstreamTileProvider, (Provider) accountClientJsonSerializerProvider, (Provider) downstreamBackendMediaServiceProvider, (Provider) layerAttributionServiceProvider));
    this.viewshedProvider = DoubleCheck.provider(ViewshedProvider_Factory.create((Provider) bMImageProvider));
    this.executorProviderImplProvider = DoubleCheck.provider(ExecutorProviderImpl_Factory.create());
    // Imagery handler receives the executor provider from the line before it, along with tile,
    // icon, layer and image bindings.
    this.mobileImageryHandlerProvider = DoubleCheck.provider(MobileImageryHandler_Factory.create((Provider) downstreamTileProvider, (Provider) iconProvider, (Provider) layerProvider, (Provider) bMImageProvider, (Provider) sVGProvider, (Provider) downstreamAdminServiceProvider, (Provider) sqliteMaxZoomTreeProvider, (Provider) memoryCacheProvider, sQLiteDAOProvider, executorProviderImplProvider));
    // Lazy initializer references seven earlier bindings, so it is placed after the imagery and
    // elevation handlers it receives.
    this.lazyComponentInitializerProvider = DoubleCheck.provider(LazyComponentInitializer_Factory.create((Provider) requestDispatcherProvider, (Provider) downstreamTileProvider, (Provider) solarInfoProvider, (Provider) viewshedProvider, (Provider) layerProvider, (Provider) mobileImageryHandlerProvider, (Provider) elevationHandlerProvider));
    this.importerExporterProvider = DoubleCheck.provider(ImporterExporter_Factory.create((Provider) downstreamMapObjectServiceProvider, (Provider) gPXProvider));
    // Open map options need the importer/exporter assigned on the previous line.
    this.openMapOptionsServiceProvider = DoubleCheck.provider(OpenMapOptionsService_Factory.create(sQLiteDAOProvider, (Provider) metricsProvider, (Provider) collaborativeMapServiceProvider, importerExporterProvider));
    this.downstreamTemporaryDataServiceProvider = DoubleCheck.provider(DownstreamTemporaryDataService_Factory.create());
    // Collaborative map request handler needs the importer/exporter, open map options and
    // temporary data service, all assigned just before it.
    this.mobileCollaborativeMapRequestHandlerProvider = DoubleCheck.provider(MobileCollaborativeMapRequestHandler_Factory.create((Provider) sQLiteDAOProvider, (Provider) downstreamAdminServiceProvider, (Provider) requestDispatcherProvider, importerExporterProvider, (Provider) aPIClientProvider2, (Provider) downstreamMapObjectServiceProvider, openMapOptionsServiceProvider, downstreamTemporaryDataServiceProvider));
    this.downstreamGeoImageTileProvider = DoubleCheck.provider(DownstreamGeoImageTileProvider_Factory.create((Provider) bMImageProvider, (Provider) downstreamTileProvider, (Provider) androidLocalTileProvider, (Provider) aPIClientProvider2, sQLiteDAOProvider));
    // This initializer is placed after the geo image tile provider and the collaborative map and
    // client request handlers, because it receives all three.
    this.downstreamLazyComponentInitializerProvider = DoubleCheck.provider(DownstreamLazyComponentInitializer_Factory.create((Provider) requestDispatcherProvider, (Provider) downstreamTileProvider, (Provider) downstreamAdminServiceProvider, sQLiteDAOProvider, (Provider) mobileCollaborativeMapRequestHandlerProvider, downstreamGeoImageTileProvider, (Provider) downstreamAdminServiceProvider, clientRequestHandlerProvider));
    this.androidLocationAdapterProvider = DoubleCheck.provider(AndroidLocationAdapter_Factory.create(appContextProvider));
    // GPS service uses the location adapter from the line above plus settings, API, track, map
    // object, metrics, event bus, DAO and logging bindings.
    this.gpsServiceProvider = DoubleCheck.provider(GpsService_Factory.create((Provider) androidLocationAdapterProvider, (Provider) mobileSettingsProvider, (Provider) aPIClientProvider2, (Provider) userTrackServiceProvider, (Provider) downstreamMapObjectServiceProvider, (Provider) metricsProvider, (Provider) downstreamEventBusProvider, (Provider) sQLiteDAOProvider, logFactoryProvider));
    // Mobile request handler depends on the GPS service and open map options, so it must follow
    // both.
    this.mobileRequestHandlerProvider = DoubleCheck.provider(MobileRequestHandler_Factory.create((Provider) requestDispatcherProvider, (Provider) mobileImageryHandlerProvider, (Provider) userDataServiceProvider, (Provider) openMapOptionsServiceProvider, (Provider) gpsServiceProvider, (Provider) androidNetworkInformationProvider));
    // View model factory has no inputs; folder item and media services below receive it.
    this.androidViewModelFactoryProvider = DoubleCheck.provider(AndroidViewModelFactory_Factory.create());
    // Account service is the first of the mobile screen services, each built from bindings that
    // are all assigned above.
    this.accountServiceProvider = DoubleCheck.provider(AccountService_Factory.create((Provider) aPIClientProvider2, (Provider) clientRequestHandlerProvider, (Provider) downstreamBackendMediaServiceProvider, (Provider) mobileServerInfoProvider, sQLiteDAOProvider, (Provider) metricsProvider, logFactoryProvider));
    this.appServiceProvider = DoubleCheck.provider(AppService_Factory.create((Provider) aPIClientProvider2, (Provider) mobileServerInfoProvider, sQLiteDAOProvider, (Provider) metricsProvider, (Provider) requestDispatcherProvider, (Provider) clientRequestHandlerProvider, (Provider) mobileSettingsProvider, (Provider) androidLocalFileProvider));
    this.folderItemServiceProvider = DoubleCheck.provider(FolderItemService_Factory.create(sQLiteDAOProvider, (Provider) metricsProvider, (Provider) aPIClientProvider2, (Provider) androidNetworkInformationProvider, (Provider) downstreamEventBusProvider, (Provider) getAndroidDownloaderProvider, (Provider) androidLocalTileProvider, androidViewModelFactoryProvider, logFactoryProvider));
    // Account objects service depends on the folder item service from the previous line among
    // fourteen inputs, so their order cannot be swapped.
    this.accountObjectsServiceProvider = DoubleCheck.provider(AccountObjectsService_Factory.create(sQLiteDAOProvider, (Provider) metricsProvider, (Provider) aPIClientProvider2, (Provider) androidNetworkInformationProvider, (Provider) downstreamEventBusProvider, (Provider) userTrackServiceProvider, (Provider) accountObjectManagerProvider, importerExporterProvider, (Provider) getAndroidDownloaderProvider, (Provider) downstreamRequestHandlerProvider, (Provider) collaborativeMapServiceProvider, (Provider) downstreamMapObjectServiceProvider, (Provider) folderItemServiceProvider, logFactoryProvider));
    // Settings service reads the GPS service and local tiles, which are already assigned.
    this.settingsServiceProvider = DoubleCheck.provider(SettingsService_Factory.create((Provider) mobileSettingsProvider, (Provider) androidNetworkInformationProvider, (Provider) aPIClientProvider2, (Provider) androidLocalTileProvider, (Provider) gpsServiceProvider, sQLiteDAOProvider, (Provider) downstreamEventBusProvider, (Provider) metricsProvider));
    this.mediaServiceProvider = DoubleCheck.provider(MediaService_Factory.create((Provider) downstreamBackendMediaServiceProvider, sQLiteDAOProvider, (Provider) metricsProvider, (Provider) androidViewModelFactoryProvider, (Provider) aPIClientProvider2));
    // Last assignment; after initialize returns, every accessor below has a non-null provider to
    // call.
    this.helpServiceProvider = DoubleCheck.provider(HelpService_Factory.create((Provider) mobileSettingsProvider, sQLiteDAOProvider, (Provider) metricsProvider));
  }

  /**
   * Returns the cached DAO; the first call on a component builds it along with its SQLite source
   * and updated cache.
   */
  @Override
  public SQLiteDAO dao() {
    return sQLiteDAOProvider.get();
  }

  @Override
  public HashMapUpdatedCache updatedCache() {
    return hashMapUpdatedCacheProvider.get();
  }

  /**
   * Safe to call only because the constructor has already run setDelegate; the result is the
   * single cached manager built from the Dependencies bundle.
   */
  @Override
  public AccountObjectManager accountObjectManager() {
    return accountObjectManagerProvider.get();
  }

  /**
   * Returns the plain APIClient; apiClientProvider returns the separate APIClientProvider binding.
   */
  @Override
  public APIClient apiClient() {
    return aPIClientProvider.get();
  }

  /**
   * Exposes the cached BMImageProvider through the ImageProvider interface type.
   */
  @Override
  public ImageProvider imageProvider() {
    return bMImageProvider.get();
  }

  @Override
  public APIClientProvider apiClientProvider() {
    return aPIClientProvider2.get();
  }

  @Override
  public ResourceProvider resourceProvider() {
    return assetResourceProvider.get();
  }

  @Override
  public GPXProvider gpxProvider() {
    return gPXProvider.get();
  }

  @Override
  public MapObjectService mapObjectService() {
    return downstreamMapObjectServiceProvider.get();
  }

  @Override
  public CollaborativeMapService collaborativeMapService() {
    return collaborativeMapServiceProvider.get();
  }

  @Override
  public UserTrackService userTrackService() {
    return userTrackServiceProvider.get();
  }

  @Override
  public ClientRequestHandler clientRequestHandler() {
    return clientRequestHandlerProvider.get();
  }

  @Override
  public ILogFactory logFactory() {
    return logFactoryProvider.get();
  }

  @Override
  public DownstreamRequestHandler downstreamRequestHandler() {
    return downstreamRequestHandlerProvider.get();
  }

  @Override
  public RequestDispatcher requestDispatcher() {
    return requestDispatcherProvider.get();
  }

  @Override
  public CommonRequestHandler commonRequestHandler() {
    return commonRequestHandlerProvider.get();
  }

  @Override
  public LazyComponentInitializer lazyComponentInitializer() {
    return lazyComponentInitializerProvider.get();
  }

  @Override
  public DownstreamLazyComponentInitializer downstreamLazyComponentInitializer() {
    return downstreamLazyComponentInitializerProvider.get();
  }

  /**
   * Returns the cached MobileServerInfo under the DownstreamServerInfo type, not the unscoped
   * ServerInfo binding used by the renderer.
   */
  @Override
  public DownstreamServerInfo serverInfo() {
    return mobileServerInfoProvider.get();
  }

  /**
   * Shares one provider with mobileCollaborativeMapRequestHandler, so both accessors return the
   * same cached object under different types.
   */
  @Override
  public CollaborativeMapRequestHandler collaborativeMapRequestHandler() {
    return mobileCollaborativeMapRequestHandlerProvider.get();
  }

  @Override
  public ViewshedProvider viewshedProvider() {
    return viewshedProvider.get();
  }

  @Override
  public DownstreamGeoImageTileProvider downstreamGeoImageTileProvider() {
    return downstreamGeoImageTileProvider.get();
  }

  @Override
  public IconProvider iconProvider() {
    return iconProvider.get();
  }

  @Override
  public ImageryHandler imageryHandler() {
    return mobileImageryHandlerProvider.get();
  }

  @Override
  public DownstreamEventBus eventBus() {
    return downstreamEventBusProvider.get();
  }

  @Override
  public MemoryCacheProvider cacheProvider() {
    return memoryCacheProvider.get();
  }

  @Override
  public DownstreamFeatureFlagService featureFlagService() {
    return downstreamFeatureFlagServiceProvider.get();
  }

  @Override
  public MobileSettingsProvider mobileSettingsProvider() {
    return mobileSettingsProvider.get();
  }

  /**
   * Exposes the cached AndroidLocalTileProvider under the MobileLocalTileProvider type.
   */
  @Override
  public MobileLocalTileProvider localTileProvider() {
    return androidLocalTileProvider.get();
  }

  /**
   * Same cached handler as collaborativeMapRequestHandler, returned here with its concrete mobile
   * type.
   */
  @Override
  public MobileCollaborativeMapRequestHandler mobileCollaborativeMapRequestHandler() {
    return mobileCollaborativeMapRequestHandlerProvider.get();
  }

  @Override
  public MobileRequestHandler mobileRequestHandler() {
    return mobileRequestHandlerProvider.get();
  }

  /**
   * Returns the metrics binding from AndroidModule under the MetricReporting type.
   */
  @Override
  public MetricReporting metricReporting() {
    return metricsProvider.get();
  }

  /**
   * Returns the AndroidNetworkInformation instance that the API clients and tile provider also
   * share.
   */
  @Override
  public NetworkInformation networkInformationProvider() {
    return androidNetworkInformationProvider.get();
  }

  /**
   * Returns the downloader built by the AndroidModule method, sharing its core with the local tile
   * provider.
   */
  @Override
  public DownloaderClient downloader() {
    return getAndroidDownloaderProvider.get();
  }

  @Override
  public GpsService gpsService() {
    return gpsServiceProvider.get();
  }

  @Override
  public OpenMapOptionsService openMapOptionsService() {
    return openMapOptionsServiceProvider.get();
  }

  /**
   * Exposes the cached AndroidLocalFileProvider as a LocalFileProvider.
   */
  @Override
  public LocalFileProvider fileProvider() {
    return androidLocalFileProvider.get();
  }

  @Override
  public DownstreamBackendMediaService backendMediaService() {
    return downstreamBackendMediaServiceProvider.get();
  }

  @Override
  public AccountService accountService() {
    return accountServiceProvider.get();
  }

  @Override
  public AppService appService() {
    return appServiceProvider.get();
  }

  @Override
  public AccountObjectsService accountObjectsService() {
    return accountObjectsServiceProvider.get();
  }

  @Override
  public FolderItemService folderItemService() {
    return folderItemServiceProvider.get();
  }

  @Override
  public SettingsService settingsService() {
    return settingsServiceProvider.get();
  }

  @Override
  public MediaService mediaService() {
    return mediaServiceProvider.get();
  }

  @Override
  public HelpService helpService() {
    return helpServiceProvider.get();
  }

  /**
   * Collects the one required module and creates the component; build can be called more than
   * once, and each call produces a new component with its own cached objects.
   */
  public static final class Builder {
    /**
     * Stays null until contextModule is called; build rejects a Builder in that state.
     */
    private ContextModule contextModule;

    private Builder() {
    }

    /**
     * Rejects a null module immediately with a NullPointerException, so a null can never reach
     * build; calling it again replaces the earlier module.
     */
    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public AndroidComponent build() {
      // Throws an IllegalStateException if contextModule was never set, before any provider is
      // created.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      return new DaggerAndroidComponent(contextModule);
    }
  }
}
