package org.welvavio.mobile;

import android.content.Context;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.DownstreamEventBus;
import org.welvavio.DownstreamLazyComponentInitializer;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.IFeatureFlagService;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.dispatch.ViewAndModel;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.miniserver.MiniServer;
import org.welvavio.offline.DownstreamSettingsProvider;
import org.welvavio.offline.NetworkInformation;

/**
 * The running app: its object graph, built once, with the database brought up to date and the
 * routes registered; the component map the older code reads, holding the graph's own objects; and
 * the local server on 127.0.0.1 that the map page is loaded from.
 */
public class MobileApp {
    public final AndroidComponent injector;

    private final ComponentMap components = new ComponentMap();
    private final MiniServer server;
    private final URI localUrl;
    private final Map<String, String> appMessages = new ConcurrentHashMap<>();
    private volatile IJSONObject deferredAction;
    private String databaseUpgradeError;

    MobileApp(Context context) {
        CTNotificationChannel.setup(context);
        injector = DaggerAndroidComponent.builder().contextModule(new ContextModule(context)).build();
        MetricReporting metrics = injector.metricReporting();

        try {
            injector.dao().createMigrator().runMigrations(version -> metrics.log("Database at version " + version));
        } catch (RuntimeException e) {
            metrics.logException(e);
            databaseUpgradeError = "Unable to upgrade the database: " + e.getMessage();
        }

        DownstreamLazyComponentInitializer.initializeObjectGraph(injector);
        // Registers the /api/v1/app routes.
        injector.mobileRequestHandler();
        // Where /map.html and /m/{tid} send a device that is not signed in.
        injector.requestDispatcher().registerJSPRequest(HttpMethod.GET, "/offline-login", (r, m) -> new ViewAndModel("/offline-login"));

        fillComponents();
        // The map already holds its IStatsd marker, so nothing is built a second time here.
        MiniServer.prepComponentMap(components);
        try {
            server = new MiniServer(components, freeLoopbackPort());
        } catch (Exception e) {
            metrics.logException(e);
            throw new IllegalStateException("Unable to start the local server", e);
        }
        localUrl = URI.create("http://127.0.0.1:" + server.getPortNumber() + "/");
        metrics.log("Local server at " + localUrl);
    }

    /**
     * A port free now, so that the server keeps its address when it is restarted
     * (cancelServerRequests).
     */
    private static int freeLoopbackPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * The older code's components, as the graph made them; the few the graph does not hand out
     * hold no state of their own.
     */
    private void fillComponents() {
        SQLiteDAO dao = injector.dao();
        MetricReporting metrics = injector.metricReporting();
        APIClientProvider apiClientProvider = injector.apiClientProvider();
        AccountObjectManager manager = injector.accountObjectManager();
        MobileSettingsProvider settings = injector.mobileSettingsProvider();
        DownstreamEventBus eventBus = injector.eventBus();
        DownstreamBackendMediaService media = injector.backendMediaService();
        ImageryHandler imagery = injector.imageryHandler();
        DownstreamServerInfo serverInfo = injector.serverInfo();

        components.add(ICommonDAO.class, dao);
        components.add(SQLiteDAO.class, dao);
        components.add(MetricReporting.class, metrics);
        components.add(ResourceProvider.class, injector.resourceProvider());
        components.add(ImageProvider.class, injector.imageProvider());
        components.add(CacheProvider.class, injector.cacheProvider());
        components.add(LocalFileProvider.class, injector.fileProvider());
        components.add(LocalTileProvider.class, injector.localTileProvider());
        components.add(NetworkInformation.class, injector.networkInformationProvider());
        components.add(MobileSettingsProvider.class, settings);
        components.add(DownstreamSettingsProvider.class, settings);
        components.add(EventDispatcher.class, eventBus);
        components.add(ServerInfo.class, serverInfo);
        components.add(IFeatureFlagService.class, injector.featureFlagService());
        components.add(IAPIClientProvider.class, apiClientProvider);
        components.add(AccountObjectManager.class, manager);
        components.add(CollaborativeMapService.class, injector.collaborativeMapService());
        components.add(UserTrackService.class, injector.userTrackService());
        components.add(MapObjectService.class, injector.mapObjectService());
        components.add(DownstreamBackendMediaService.class, media);
        components.add(BackendMediaService.class, media);
        components.add(GPXProvider.class, injector.gpxProvider());
        components.add(IconProvider.class, injector.iconProvider());
        components.add(ViewshedProvider.class, injector.viewshedProvider());
        components.add(RequestDispatcher.class, injector.requestDispatcher());
        components.add(DownstreamGeoImageTileProvider.class, injector.downstreamGeoImageTileProvider());
        components.add(TileProvider.class, imagery.getTileProvider());
        components.add(LayerProvider.class, imagery.getLayerProvider());
        components.add(MaxZoomTreeProvider.class, imagery.getMaxZoomTreeProvider());
        components.add(AdminService.class, imagery.getAdminService());
        components.add(DownstreamAdminService.class, (DownstreamAdminService) imagery.getAdminService());

        components.add(URLRequestProvider.class, new URLRequestProvider(components));
        components.add(SolarInfoProvider.class, new SolarInfoProvider(components));
        components.add(SightlineProvider.class, new SightlineProvider(components));
        components.add(UserDataService.class, new UserDataService(components));
        components.add(DataManager.class, new DataManager(components));
        components.add(GeoImageService.class, new GeoImageService(injector::clientRequestHandler, apiClientProvider, dao, injector::downloader,
                injector.localTileProvider(), metrics, (UserGeoImageService) (Object) manager.getService("UserGeoImage")));
        components.add(IStatsd.class, new NOPStatsd());
    }

    public SQLiteDAO getDAO() {
        return injector.dao();
    }

    public ComponentMap getComponents() {
        return components;
    }

    public <T> Observable<T> getEventObserver(Class<T> type) {
        return injector.eventBus().getEventObserver(type);
    }

    /** The local server's address, the origin the map page is loaded from. */
    public URI getLocalUrl() {
        return localUrl;
    }

    public DownstreamServerInfo getServerInfo() {
        return injector.serverInfo();
    }

    /** Why the database could not be brought up to date at boot, or null. */
    public String getDatabaseUpgradeError() {
        return databaseUpgradeError;
    }

    /** An action kept for the map screen to run later, or null. */
    public IJSONObject getDeferredAction() {
        return deferredAction;
    }

    public void setDeferredAction(IJSONObject deferredAction) {
        this.deferredAction = deferredAction;
    }

    /** A message one screen leaves for another under a key, or null. */
    public String getAppMessage(String key) {
        return appMessages.get(key);
    }

    /** A null message removes the key's. */
    public void setAppMessage(String key, String message) {
        if (message == null) {
            appMessages.remove(key);
        } else {
            appMessages.put(key, message);
        }
    }

    /** Drops the tiles, icons and other answers held in memory, so they are made again. */
    public void clearCache() {
        injector.cacheProvider().clear();
    }

    /** Ends the requests the local server is answering, by restarting it on the same address. */
    public void cancelServerRequests() {
        server.suspend();
        server.resume();
    }
}
