/*
 * Wires up an object graph by building one Provider per binding and exposing selected instances
 * through the MobileTestComponent accessors. The private constructor runs initialize, which
 * assigns every provider field in dependency order so that each factory receives providers that
 * already exist. Nearly all bindings are wrapped in DoubleCheck, so each becomes a per-component
 * singleton that is created on its first get() and returned unchanged afterwards. The account
 * object manager and its services need each other, so a DelegateFactory stands in for the manager
 * until its real provider is set later in initialize. Construction only builds factories and
 * wrappers; bound objects appear when an accessor, or a factory it triggers, calls get().
 */
package org.welvavio;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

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
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ISQLiteSource;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MemoryCacheProvider_Factory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteDAO_Factory;
import org.welvavio.compatibility.SimpleJSPRenderer;
import org.welvavio.compatibility.SimpleJSPRenderer_Factory;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider_Factory;
import org.welvavio.data.SqlDatabaseProvider;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider_Factory;
import org.welvavio.mobile.DeviceSettings;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.MobileSettingsProvider_Factory;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.mobile.service.OpenMapOptionsService_Factory;
import org.welvavio.offline.DownstreamTileProvider;
import org.welvavio.offline.DownstreamTileProvider_Factory;
import org.welvavio.offline.LocalMediaProvider;
import org.welvavio.offline.LocalMediaProvider_Factory;
import org.welvavio.offline.NetworkInformation;

/**
 * The providers are instance fields, so each component instance owns its own set of singletons:
 * two calls to create() yield two independent graphs, each with its own SQLiteDAO, cache and
 * services.
 */
public final class DaggerMobileTestComponent implements MobileTestComponent {
  /**
   * Every provider field is null until initialize assigns it; the constructor calls initialize
   * before the instance is returned, so accessors always see assigned fields.
   */
  private Provider<ISQLiteSource> iSQLiteSourceProvider;

  private Provider<HashMapUpdatedCache> hashMapUpdatedCacheProvider;

  private Provider<SQLiteDAO> sQLiteDAOProvider;

  /**
   * Holds the DelegateFactory placeholder rather than the scoped provider itself; the twelve
   * account object service factories capture this reference before the real provider exists, and
   * it forwards to the DoubleCheck provider that is set at the end of the account block.
   */
  private Provider<AccountObjectManager> accountObjectManagerProvider;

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
   * Unscoped: each get() builds a new Dependencies bundle, though its only consumer here is the
   * manager factory, whose result DoubleCheck keeps after the first call.
   */
  private Provider<AccountObjectManager.Dependencies> dependenciesProvider;

  /**
   * A distinct binding from aPIClientProvider2: this one backs apiClient() and is built from
   * network information alone, while aPIClientProvider2 backs apiClientProvider() and draws on the
   * DAO, account services, settings and event bus.
   */
  private Provider<APIClient> aPIClientProvider;

  private Provider<IStatsd> statsdProvider;

  private Provider<ImageProvider> imageProvider;

  private Provider<LocalFileProvider> localFileProvider;

  private Provider<ILogFactory> logFactoryProvider;

  private Provider<LocalMediaProvider> localMediaProvider;

  private Provider<DownstreamBackendMediaService> downstreamBackendMediaServiceProvider;

  private Provider<DownstreamMapObjectService> downstreamMapObjectServiceProvider;

  private Provider<UserDataService> userDataServiceProvider;

  private Provider<DownstreamAdminService> downstreamAdminServiceProvider;

  private Provider<SqlDatabaseProvider> sqlDatabaseProvider;

  private Provider<SqliteMaxZoomTreeProvider> sqliteMaxZoomTreeProvider;

  private Provider<MetricReporting> metricReportingProvider;

  private Provider<DeviceSettings> deviceSettingsProvider;

  private Provider<DownstreamEventBus> downstreamEventBusProvider;

  private Provider<MobileSettingsProvider> mobileSettingsProvider;

  private Provider<DownstreamFeatureFlagService> downstreamFeatureFlagServiceProvider;

  private Provider<MobileServerInfo> mobileServerInfoProvider;

  /**
   * Assigned inside the APIClient step of initialize rather than on its own line; the later
   * APIClientProvider and DownstreamTileProvider steps read it, so that assignment must stay ahead
   * of them.
   */
  private Provider<NetworkInformation> networkInformationProvider;

  private Provider<APIClientProvider> aPIClientProvider2;

  private Provider<ResourceProvider> resourceProvider;

  private Provider<MemoryCacheProvider> memoryCacheProvider;

  private Provider<SolarInfoProvider> solarInfoProvider;

  private Provider<SightlineProvider> sightlineProvider;

  /**
   * Not wrapped in DoubleCheck, so each get() on this provider yields a new ServerInfo; the scoped
   * SimpleJSPRenderer is its only consumer here.
   */
  private Provider<ServerInfo> serverInfoProvider;

  private Provider<SimpleJSPRenderer> simpleJSPRendererProvider;

  private Provider<RequestDispatcher> requestDispatcherProvider;

  private Provider<ElevationHandler> elevationHandlerProvider;

  private Provider<GPXProvider> gPXProvider;

  private Provider<LocalTileProvider> localTileProvider;

  private Provider<URLRequestProvider> uRLRequestProvider;

  private Provider<DownstreamTileProvider> downstreamTileProvider;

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

  private final DaggerMobileTestComponent mobileTestComponent = this;

  private DaggerMobileTestComponent() {
    // Wiring happens before builder or create hands the instance out; any accessor run before this
    // point would dereference null provider fields.
    initialize();
  }

  /**
   * The builder takes no modules or arguments, so builder().build() and create() produce
   * equivalent, independent components.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each call builds a separate graph; singletons are never shared between the components it
   * returns.
   */
  public static MobileTestComponent create() {
    return new Builder().build();
  }

  /**
   * The raw (Provider) casts below drop generic types so a provider can be passed where the
   * factory's declared element type differs, and the annotation silences the resulting unchecked
   * and raw-type warnings. Statement order follows dependencies: a factory captures a field's
   * current value when it is created, so using a field before its assignment would hand that
   * factory null.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void initialize() {
    // The ISQLiteSource comes from a MobileTestModule factory; DoubleCheck makes one source that
    // is shared by the DAO.
    this.iSQLiteSourceProvider = DoubleCheck.provider(MobileTestModule_ISQLiteSourceFactory.create());
    this.hashMapUpdatedCacheProvider = DoubleCheck.provider(HashMapUpdatedCache_Factory.create());
    // SQLiteDAO_Factory takes four providers; both ISQLiteSource arguments and both cache
    // arguments are the same scoped providers, so each pair resolves to one source and one cache
    // instance.
    this.sQLiteDAOProvider =
        DoubleCheck.provider(
            SQLiteDAO_Factory.create(
                iSQLiteSourceProvider,
                (Provider) hashMapUpdatedCacheProvider,
                iSQLiteSourceProvider,
                (Provider) hashMapUpdatedCacheProvider));
    // The account object services and the manager depend on each other; the delegate breaks the cycle.
    this.accountObjectManagerProvider = new DelegateFactory<>();
    // This service and the eleven after it, through UserFolderService, each receive the scoped DAO
    // and the placeholder manager provider, which becomes usable only after setDelegate below.
    // Nothing calls get() during initialize, so the placeholder is filled before any service can
    // be created.
    this.userLayerServiceProvider =
        DoubleCheck.provider(
            UserLayerService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.collaborativeMapServiceProvider =
        DoubleCheck.provider(
            CollaborativeMapService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.iconServiceProvider =
        DoubleCheck.provider(
            IconService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.pDFLinkServiceProvider =
        DoubleCheck.provider(
            PDFLinkService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.shortLinkServiceProvider =
        DoubleCheck.provider(
            ShortLinkService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.trackableDeviceServiceProvider =
        DoubleCheck.provider(
            TrackableDeviceService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.trackableFeedServiceProvider =
        DoubleCheck.provider(
            TrackableFeedService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.trackableAccessUrlServiceProvider =
        DoubleCheck.provider(
            TrackableAccessUrlService_Factory.create(
                (Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.userCredentialServiceProvider =
        DoubleCheck.provider(
            UserCredentialService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.userGeoImageServiceProvider =
        DoubleCheck.provider(
            UserGeoImageService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.userTrackServiceProvider =
        DoubleCheck.provider(
            UserTrackService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.userFolderServiceProvider =
        DoubleCheck.provider(
            UserFolderService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    // Bundles the DAO, the cache and all twelve service providers for the manager; this closes the
    // cycle, since the manager reaches the services through it while the services reach the
    // manager through the placeholder.
    this.dependenciesProvider =
        AccountObjectManager_Dependencies_Factory.create(
            (Provider) sQLiteDAOProvider,
            (Provider) hashMapUpdatedCacheProvider,
            userLayerServiceProvider,
            collaborativeMapServiceProvider,
            iconServiceProvider,
            pDFLinkServiceProvider,
            shortLinkServiceProvider,
            trackableDeviceServiceProvider,
            trackableFeedServiceProvider,
            trackableAccessUrlServiceProvider,
            userCredentialServiceProvider,
            userGeoImageServiceProvider,
            userTrackServiceProvider,
            userFolderServiceProvider);
    // Must run after dependenciesProvider is assigned, or the manager factory would capture null;
    // once set, every get() on accountObjectManagerProvider, from a service or an accessor,
    // returns one shared AccountObjectManager.
    DelegateFactory.setDelegate(
        accountObjectManagerProvider,
        DoubleCheck.provider(AccountObjectManager_Factory.create(dependenciesProvider)));
    // The network information provider is created and stored in its field as a side effect of this
    // argument expression, so the APIClientProvider and DownstreamTileProvider steps later share
    // the same scoped instance.
    this.aPIClientProvider =
        DoubleCheck.provider(
            APIClient_Factory.create(
                (networkInformationProvider = DoubleCheck.provider(
                    MobileTestModule_NetworkInformationFactory.create()))));
    // Statsd is bound by DownstreamModule, unlike the neighbouring bindings that come from
    // MobileTestModule factories.
    this.statsdProvider = DoubleCheck.provider(DownstreamModule_StatsdFactory.create());
    this.imageProvider = DoubleCheck.provider(MobileTestModule_ImageProviderFactory.create());
    this.localFileProvider =
        DoubleCheck.provider(MobileTestModule_LocalFileProviderFactory.create());
    this.logFactoryProvider = DoubleCheck.provider(MobileTestModule_LogFactoryFactory.create());
    // Needs the local file provider and the log factory, which is why both are assigned on the
    // lines just above.
    this.localMediaProvider =
        DoubleCheck.provider(
            LocalMediaProvider_Factory.create(localFileProvider, logFactoryProvider));
    // Media service combining the DAO, statsd, image provider and local media provider; its scoped
    // instance is also handed to the APIClientProvider, icon provider and common request handler.
    this.downstreamBackendMediaServiceProvider =
        DoubleCheck.provider(
            DownstreamBackendMediaService_Factory.create(
                sQLiteDAOProvider, statsdProvider, imageProvider, localMediaProvider));
    // Captures the manager placeholder, already filled at this point; the same scoped instance is
    // what mapObjectService() returns.
    this.downstreamMapObjectServiceProvider =
        DoubleCheck.provider(
            DownstreamMapObjectService_Factory.create((Provider) sQLiteDAOProvider, accountObjectManagerProvider));
    this.userDataServiceProvider = DoubleCheck.provider(UserDataService_Factory.create((Provider) sQLiteDAOProvider));
    // Depends on the user data service, so UserDataService is assigned on the preceding line.
    this.downstreamAdminServiceProvider =
        DoubleCheck.provider(
            DownstreamAdminService_Factory.create(sQLiteDAOProvider, userDataServiceProvider));
    this.sqlDatabaseProvider = DoubleCheck.provider(MobileTestModule_SqlDatabaseProviderFactory.create());
    // Combines the local file provider with the SQL database provider from the module; the raw
    // casts further down pass this to the APIClientProvider, layer provider and imagery handler.
    this.sqliteMaxZoomTreeProvider =
        DoubleCheck.provider(
            SqliteMaxZoomTreeProvider_Factory.create(localFileProvider, sqlDatabaseProvider));
    this.metricReportingProvider = DoubleCheck.provider(MobileTestModule_MetricReportingFactory.create());
    this.deviceSettingsProvider = DoubleCheck.provider(MobileTestModule_DeviceSettingsFactory.create());
    this.downstreamEventBusProvider = DoubleCheck.provider(DownstreamEventBus_Factory.create());
    // Reads the DAO, metric reporting, device settings and the event bus, the last three assigned
    // directly above.
    this.mobileSettingsProvider =
        DoubleCheck.provider(
            MobileSettingsProvider_Factory.create(
                sQLiteDAOProvider,
                metricReportingProvider,
                deviceSettingsProvider,
                downstreamEventBusProvider));
    this.downstreamFeatureFlagServiceProvider =
        DoubleCheck.provider(DownstreamFeatureFlagService_Factory.create(sQLiteDAOProvider));
    // Reads the mobile settings, the DAO and the feature flag service; this is the instance
    // serverInfo() returns, distinct from the unscoped ServerInfo bound further down.
    this.mobileServerInfoProvider =
        DoubleCheck.provider(
            MobileServerInfo_Factory.create(
                mobileSettingsProvider, sQLiteDAOProvider, downstreamFeatureFlagServiceProvider));
    // Draws on thirteen providers covering the DAO, map object and admin services, the manager,
    // collaborative map and track services, the max zoom tree, server info, media, settings,
    // network information, the event bus and logging; every one is assigned above this point.
    this.aPIClientProvider2 =
        DoubleCheck.provider(
            APIClientProvider_Factory.create(
                sQLiteDAOProvider,
                downstreamMapObjectServiceProvider,
                accountObjectManagerProvider,
                downstreamAdminServiceProvider,
                collaborativeMapServiceProvider,
                userTrackServiceProvider,
                (Provider) sqliteMaxZoomTreeProvider,
                mobileServerInfoProvider,
                downstreamBackendMediaServiceProvider,
                (Provider) mobileSettingsProvider,
                networkInformationProvider,
                (Provider) downstreamEventBusProvider,
                logFactoryProvider));
    this.resourceProvider = DoubleCheck.provider(MobileTestModule_ResourceProviderFactory.create());
    this.memoryCacheProvider = DoubleCheck.provider(MemoryCacheProvider_Factory.create());
    this.solarInfoProvider = DoubleCheck.provider(SolarInfoProvider_Factory.create(imageProvider));
    this.sightlineProvider =
        DoubleCheck.provider(SightlineProvider_Factory.create(resourceProvider, imageProvider));
    this.serverInfoProvider =
        ServerInfo_Factory.create((Provider) sQLiteDAOProvider, (Provider) downstreamFeatureFlagServiceProvider);
    this.simpleJSPRendererProvider =
        DoubleCheck.provider(SimpleJSPRenderer_Factory.create(resourceProvider, serverInfoProvider));
    // Needs the admin service, resources, statsd and the JSP renderer; the scoped dispatcher is
    // shared by the elevation handler, the downstream and common request handlers, the
    // collaborative map handler and both lazy initializers.
    this.requestDispatcherProvider =
        DoubleCheck.provider(
            RequestDispatcher_Factory.create(
                (Provider) downstreamAdminServiceProvider,
                resourceProvider,
                statsdProvider,
                simpleJSPRendererProvider));
    // Combines the memory cache with the solar and sightline providers and the dispatcher;
    // GPXProvider on the next line depends on it.
    this.elevationHandlerProvider =
        DoubleCheck.provider(
            ElevationHandler_Factory.create(
                (Provider) memoryCacheProvider,
                solarInfoProvider,
                sightlineProvider,
                requestDispatcherProvider));
    this.gPXProvider = DoubleCheck.provider(GPXProvider_Factory.create(elevationHandlerProvider));
    this.localTileProvider = DoubleCheck.provider(MobileTestModule_LocalTileProviderFactory.create());
    this.uRLRequestProvider = DoubleCheck.provider(URLRequestProvider_Factory.create((Provider) memoryCacheProvider));
    // Takes seven providers, among them the local tile provider and URL request provider assigned
    // just above and the network information created in the APIClient step.
    this.downstreamTileProvider =
        DoubleCheck.provider(
            DownstreamTileProvider_Factory.create(
                localTileProvider,
                sQLiteDAOProvider,
                imageProvider,
                (Provider) memoryCacheProvider,
                uRLRequestProvider,
                statsdProvider,
                networkInformationProvider));
    // Receives the APIClientProvider held in aPIClientProvider2, not the APIClient binding,
    // together with the tile provider, mobile server info, DAO and log factory.
    this.clientRequestHandlerProvider =
        DoubleCheck.provider(
            ClientRequestHandler_Factory.create(
                aPIClientProvider2,
                downstreamTileProvider,
                (Provider) mobileServerInfoProvider,
                sQLiteDAOProvider,
                logFactoryProvider));
    // Takes eight providers, including the filled manager placeholder, the PDF link service and
    // the local tile provider.
    this.downstreamRequestHandlerProvider =
        DoubleCheck.provider(
            DownstreamRequestHandler_Factory.create(
                (Provider) sQLiteDAOProvider,
                requestDispatcherProvider,
                (Provider) downstreamAdminServiceProvider,
                (Provider) downstreamMapObjectServiceProvider,
                aPIClientProvider2,
                accountObjectManagerProvider,
                pDFLinkServiceProvider,
                localTileProvider));
    this.sVGProvider = DoubleCheck.provider(SVGProvider_Factory.create(imageProvider));
    // Depends on the SVGProvider assigned on the line above, plus the image, resource, DAO, URL
    // request, memory cache and media providers.
    this.iconProvider =
        DoubleCheck.provider(
            IconProvider_Factory.create(
                imageProvider,
                sVGProvider,
                resourceProvider,
                (Provider) sQLiteDAOProvider,
                uRLRequestProvider,
                (Provider) memoryCacheProvider,
                (Provider) downstreamBackendMediaServiceProvider));
    this.accountClientJsonSerializerProvider =
        DoubleCheck.provider(AccountClientJsonSerializer_Factory.create((Provider) sQLiteDAOProvider));
    // Assigned before the attribution service, which takes this scoped layer provider as its only
    // input.
    this.layerProvider =
        DoubleCheck.provider(
            LayerProvider_Factory.create(
                imageProvider,
                (Provider) downstreamTileProvider,
                (Provider) memoryCacheProvider,
                (Provider) sqliteMaxZoomTreeProvider));
    this.layerAttributionServiceProvider =
        DoubleCheck.provider(LayerAttributionService_Factory.create(layerProvider));
    // Gathers nine providers, including the icon provider, the dispatcher, the manager
    // placeholder, the JSON serializer and the layer attribution service assigned just above.
    this.commonRequestHandlerProvider =
        DoubleCheck.provider(
            CommonRequestHandler_Factory.create(
                (Provider) sQLiteDAOProvider,
                (Provider) downstreamMapObjectServiceProvider,
                iconProvider,
                requestDispatcherProvider,
                accountObjectManagerProvider,
                (Provider) downstreamTileProvider,
                accountClientJsonSerializerProvider,
                (Provider) downstreamBackendMediaServiceProvider,
                layerAttributionServiceProvider));
    this.viewshedProvider = DoubleCheck.provider(ViewshedProvider_Factory.create(imageProvider));
    this.executorProviderImplProvider = DoubleCheck.provider(ExecutorProviderImpl_Factory.create());
    // Takes ten providers, ending with the executor provider assigned just above; this scoped
    // handler is what imageryHandler() returns.
    this.mobileImageryHandlerProvider =
        DoubleCheck.provider(
            MobileImageryHandler_Factory.create(
                (Provider) downstreamTileProvider,
                iconProvider,
                layerProvider,
                imageProvider,
                sVGProvider,
                (Provider) downstreamAdminServiceProvider,
                (Provider) sqliteMaxZoomTreeProvider,
                (Provider) memoryCacheProvider,
                sQLiteDAOProvider,
                executorProviderImplProvider));
    // Needs the dispatcher, tile provider, solar, viewshed and layer providers, the imagery
    // handler and the elevation handler, so it is placed after all of them.
    this.lazyComponentInitializerProvider =
        DoubleCheck.provider(
            LazyComponentInitializer_Factory.create(
                requestDispatcherProvider,
                (Provider) downstreamTileProvider,
                solarInfoProvider,
                viewshedProvider,
                layerProvider,
                mobileImageryHandlerProvider,
                elevationHandlerProvider));
    // Combines the map object service with the GPX provider; the open map options service and the
    // collaborative map handler both depend on it.
    this.importerExporterProvider =
        DoubleCheck.provider(
            ImporterExporter_Factory.create((Provider) downstreamMapObjectServiceProvider, gPXProvider));
    // Reads the DAO, metric reporting, the collaborative map service and the importer/exporter
    // assigned just above.
    this.openMapOptionsServiceProvider =
        DoubleCheck.provider(
            OpenMapOptionsService_Factory.create(
                sQLiteDAOProvider,
                metricReportingProvider,
                collaborativeMapServiceProvider,
                importerExporterProvider));
    this.downstreamTemporaryDataServiceProvider =
        DoubleCheck.provider(DownstreamTemporaryDataService_Factory.create());
    // Takes eight providers ending with the temporary data service assigned just above; this
    // scoped handler backs collaborativeMapRequestHandler().
    this.mobileCollaborativeMapRequestHandlerProvider =
        DoubleCheck.provider(
            MobileCollaborativeMapRequestHandler_Factory.create(
                (Provider) sQLiteDAOProvider,
                downstreamAdminServiceProvider,
                requestDispatcherProvider,
                importerExporterProvider,
                aPIClientProvider2,
                (Provider) downstreamMapObjectServiceProvider,
                openMapOptionsServiceProvider,
                downstreamTemporaryDataServiceProvider));
    // Combines image, tile and local tile providers with the APIClientProvider and the DAO; the
    // downstream lazy initializer below depends on it.
    this.downstreamGeoImageTileProvider =
        DoubleCheck.provider(
            DownstreamGeoImageTileProvider_Factory.create(
                imageProvider,
                (Provider) downstreamTileProvider,
                localTileProvider,
                aPIClientProvider2,
                sQLiteDAOProvider));
    // The admin service provider appears at two argument positions; both resolve to the same
    // scoped instance. This is the final assignment and uses the collaborative map handler, geo
    // image tile provider and client request handler built above.
    this.downstreamLazyComponentInitializerProvider =
        DoubleCheck.provider(
            DownstreamLazyComponentInitializer_Factory.create(
                requestDispatcherProvider,
                (Provider) downstreamTileProvider,
                (Provider) downstreamAdminServiceProvider,
                sQLiteDAOProvider,
                (Provider) mobileCollaborativeMapRequestHandlerProvider,
                downstreamGeoImageTileProvider,
                (Provider) downstreamAdminServiceProvider,
                clientRequestHandlerProvider));
  }

  @Override
  public SQLiteDAO dao() {
    // The first call creates the SQLiteDAO with its ISQLiteSource and cache; later calls return
    // that same object, which is also the DAO each service here obtains from the shared provider.
    return sQLiteDAOProvider.get();
  }

  @Override
  public HashMapUpdatedCache updatedCache() {
    // The same cache instance that the DAO and the manager's Dependencies were given.
    return hashMapUpdatedCacheProvider.get();
  }

  @Override
  public AccountObjectManager accountObjectManager() {
    // Goes through the DelegateFactory to the scoped manager, so every call returns the one
    // instance that the account object services reach through the same placeholder.
    return accountObjectManagerProvider.get();
  }

  @Override
  public APIClient apiClient() {
    // Returns the APIClient built from network information only; apiClientProvider() returns a
    // separate object.
    return aPIClientProvider.get();
  }

  @Override
  public DownstreamBackendMediaService backendMediaService() {
    return downstreamBackendMediaServiceProvider.get();
  }

  @Override
  public ImageProvider imageProvider() {
    return imageProvider.get();
  }

  @Override
  public APIClientProvider apiClientProvider() {
    // Returns the instance held in aPIClientProvider2, the same one handed to the client,
    // downstream and collaborative map request handlers and the geo image tile provider.
    return aPIClientProvider2.get();
  }

  @Override
  public ResourceProvider resourceProvider() {
    return resourceProvider.get();
  }

  @Override
  public GPXProvider gpxProvider() {
    // On the first call GPXProvider needs ElevationHandler, which needs the memory cache,
    // SolarInfoProvider (image provider), SightlineProvider (resources, image provider) and
    // RequestDispatcher; the dispatcher needs the admin service (DAO, user data service),
    // resources, statsd and the JSP renderer (resources, ServerInfo). Each scoped object on that
    // path is built once, so a second call returns the stored GPXProvider without rebuilding
    // anything.
    return gPXProvider.get();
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

  @Override
  public DownstreamServerInfo serverInfo() {
    // Declared to return DownstreamServerInfo but served from the MobileServerInfo binding, not
    // from the unscoped ServerInfo that the JSP renderer uses.
    return mobileServerInfoProvider.get();
  }

  @Override
  public CollaborativeMapRequestHandler collaborativeMapRequestHandler() {
    // Answers the CollaborativeMapRequestHandler type with the scoped
    // MobileCollaborativeMapRequestHandler instance.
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
    // Answers the ImageryHandler type with the scoped MobileImageryHandler instance.
    return mobileImageryHandlerProvider.get();
  }

  @Override
  public DownstreamEventBus eventBus() {
    // The same bus that the mobile settings provider and the APIClientProvider were given.
    return downstreamEventBusProvider.get();
  }

  @Override
  public MemoryCacheProvider cacheProvider() {
    // Shared with the elevation handler, URL request provider, tile provider, icon provider, layer
    // provider and imagery handler.
    return memoryCacheProvider.get();
  }

  @Override
  public DownstreamFeatureFlagService featureFlagService() {
    return downstreamFeatureFlagServiceProvider.get();
  }

  @Override
  public MapObjectService mapObjectService() {
    // Answers the MapObjectService type with the scoped DownstreamMapObjectService instance.
    return downstreamMapObjectServiceProvider.get();
  }

  @Override
  public MetricReporting metricReporting() {
    return metricReportingProvider.get();
  }

  /**
   * Holds no configuration, since every binding comes from factories that need no arguments.
   */
  public static final class Builder {
    private Builder() {
    }

    /**
     * Each call returns a new component with its own singletons; the builder keeps no reference to
     * what it built.
     */
    public MobileTestComponent build() {
      return new DaggerMobileTestComponent();
    }
  }
}
