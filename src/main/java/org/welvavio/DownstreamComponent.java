/*
 * Declares the accessors that a Dagger component built on it must supply, one per top-level object
 * of the downstream graph. These range from request dispatching and handlers to data services,
 * caches, storage and utility providers. Calling an accessor makes the component build that object
 * and everything it depends on. DownstreamLazyComponentInitializer.initializeObjectGraph relies on
 * this: it calls a chosen set of these accessors in a fixed order to force construction at
 * startup. MobileComponent and MobileTestComponent extend this interface.
 */
package org.welvavio;

import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.CommonRequestHandler;
import org.welvavio.common.DownstreamFeatureFlagService;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.LazyComponentInitializer;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;

public interface DownstreamComponent {

    // Dispatching, routing and initialization

    RequestDispatcher requestDispatcher();
    DownstreamRequestHandler downstreamRequestHandler();
    LazyComponentInitializer lazyComponentInitializer();
    /**
     * Its constructor registers routes and a tile source, so asking for this object is what puts
     * those handlers on the RequestDispatcher.
     */
    DownstreamLazyComponentInitializer downstreamLazyComponentInitializer();

    // Dependencies exposed at the top level
    ILogFactory logFactory();
    ResourceProvider resourceProvider();
    /**
     * DownstreamModule binds EventDispatcher to this same class, so injected EventDispatcher users
     * receive a DownstreamEventBus.
     */
    DownstreamEventBus eventBus();
    IconProvider iconProvider();
    /**
     * In graphs that include MobileModule, this is backed by MobileImageryHandler.
     */
    ImageryHandler imageryHandler();
    /**
     * In graphs that include MobileModule, this is backed by MobileServerInfo.
     */
    DownstreamServerInfo serverInfo();
    DownstreamFeatureFlagService featureFlagService();

    // Various data services

    AccountObjectManager accountObjectManager();
    UserTrackService userTrackService();
    CollaborativeMapService collaborativeMapService();
    MapObjectService mapObjectService();
    /**
     * DownstreamModule also binds the BackendMediaService interface to this implementation.
     */
    DownstreamBackendMediaService backendMediaService();

    // Metrics and similar things

    MetricReporting metricReporting();

    // Cache and storage

    MemoryCacheProvider cacheProvider();
    HashMapUpdatedCache updatedCache();
    /**
     * initializeObjectGraph writes the component's AccountObjectManager into this DAO's
     * accountObjectManager field before requesting any other object.
     */
    SQLiteDAO dao();
    APIClient apiClient();
    ImageProvider imageProvider();
    APIClientProvider apiClientProvider();

    // Various utility services

    GPXProvider gpxProvider();
    ViewshedProvider viewshedProvider();
    DownstreamGeoImageTileProvider downstreamGeoImageTileProvider();
    CommonRequestHandler commonRequestHandler();
    /**
     * In graphs that include MobileModule, this resolves to MobileCollaborativeMapRequestHandler.
     */
    CollaborativeMapRequestHandler collaborativeMapRequestHandler();
    ClientRequestHandler clientRequestHandler();

}
