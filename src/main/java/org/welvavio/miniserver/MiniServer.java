/*
 * Builds and runs the loopback HTTP server for this device, on top of a shared ComponentMap.
 * prepComponentMap registers the downstream services into that map. It builds the icon provider on
 * an io thread while the remaining services are registered on the calling thread, and blocks until
 * both are done. The constructor builds an embedded Jetty server from the map and adds several
 * dispatchers and handlers back into it. It starts the server unless disarm was called first.
 * suspend and resume stop and restart that same server instance, and getPortNumber reads the port
 * it is bound to.
 */
package org.welvavio.miniserver;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.concurrent.Callable;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.IconService;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.acctobject.ShortLinkService;
import org.welvavio.common.acctobject.UserCredentialService;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.acctobject.UserLayerService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.MobileCollaborativeMapHandler;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dem.DEMRequestDispatcher;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.mapobject.AppTrackService;
import org.welvavio.common.mapobject.AssignmentService;
import org.welvavio.common.mapobject.ClueService;
import org.welvavio.common.mapobject.ConfiguredLayerService;
import org.welvavio.common.mapobject.CustomLayerService;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.FieldTrackService;
import org.welvavio.common.mapobject.FieldWaypointService;
import org.welvavio.common.mapobject.FolderService;
import org.welvavio.common.mapobject.MapGeoImageService;
import org.welvavio.common.mapobject.MapMediaObjectService;
import org.welvavio.common.mapobject.MarkerService;
import org.welvavio.common.mapobject.OperationalPeriodService;
import org.welvavio.common.mapobject.ResourceService;
import org.welvavio.common.mapobject.ShapeService;
import org.welvavio.common.request.DownstreamAPIV0MapRequestDispatcher;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.common.request.DownstreamAPIV1MapRequestDispatcher;
import org.welvavio.common.request.RequestPropertyFilter;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.location.LocatorGroupService;
import org.welvavio.location.LocatorService;
import org.welvavio.offline.ClientRequestDispatcher;
import org.welvavio.offline.DownstreamGeoHandler;
import org.welvavio.offline.DownstreamTileProvider;

public class MiniServer {

	/**
	 * Read by each constructor call. When false, the server is fully wired but not started, so
	 * disarm only affects servers built after it is called, and resume can still start them later.
	 */
	static boolean armed = true;

	public static void disarm() {
		armed = false;
	}

	private MetricReporting metrics;
	private Server server;

	/**
	 * Returns at once if an IStatsd is already present; IStatsd is added inside the registration
	 * step, so a second call on the same map does nothing. The map must already hold an ICommonDAO
	 * that is a SQLiteDAO, because it is cast and given the account object manager.
	 */
	public static void prepComponentMap(final ComponentMap components) {
		if(components.has(IStatsd.class)) return;

		final AccountObjectManager manager = new AccountObjectManager(components);
		components.add(manager);

		DownstreamServerInfo serverInfo = new DownstreamServerInfo(components);
		components.add(ServerInfo.class, serverInfo);

		// The services apiClientProvider needs are created further down, so each is handed over by
		// a setter right after it is registered.
		APIClientProvider apiClientProvider = new APIClientProvider(components);
		components.add(IAPIClientProvider.class, apiClientProvider);
		apiClientProvider.setAccountObjectManager(manager);

		SQLiteDAO dao = (SQLiteDAO) components.get(ICommonDAO.class);
		dao.accountObjectManager = manager;

		// the icon provider is built on an io thread while the remaining components are registered
		Single<IconProvider> iconProvider = Single.fromCallable(new Callable<IconProvider>() {
			@Override
			public IconProvider call() {
				return new IconProvider(components);
			}
		}).subscribeOn(Schedulers.io());

		// This Single has no subscribeOn, so it runs on the thread that subscribes, which is the
		// caller once blockingGet below subscribes, overlapping with the icon provider build on
		// the io thread.
		Single<ComponentMap> registeredComponents = Single.fromCallable(new Callable<ComponentMap>() {
			@Override
			public ComponentMap call() throws Exception {
				components.add(IStatsd.class, new NOPStatsd());
				components.add(new URLRequestProvider(components));

				components.add(TileProvider.class, new DownstreamTileProvider(components));
				components.add(new LayerProvider(components));
				components.add(new ViewshedProvider(components));
				components.add(new SolarInfoProvider(components));
				components.add(new SightlineProvider(components));

				components.add(new DataManager(components));
				// Each setter reads back the instance just added, so these calls must stay after
				// the matching add.
				apiClientProvider.setDataManager(components.get(DataManager.class));

				components.add(new GPXProvider(components));
				components.add(new DownstreamAdminService(components));
				apiClientProvider.setDownstreamAdminService(components.get(DownstreamAdminService.class));
				// AdminService is bound to the same DownstreamAdminService instance, so lookups
				// under either key get one object.
				components.add(AdminService.class, components.get(DownstreamAdminService.class));
				components.add(new DownstreamGeoImageTileProvider(components));
				components.add(new FolderService(components));
				components.add(new MarkerService(components));
				components.add(new ShapeService(components));
				components.add(new LocatorGroupService(components));
				components.add(new LocatorService(components));
				components.add(new AppTrackService(components));

				components.add(new CustomLayerService(components));
				components.add(new ConfiguredLayerService(components));
				components.add(new MapGeoImageService(components));
				components.add(new MapMediaObjectService(components));
				components.add(new OperationalPeriodService(components));
				components.add(new AssignmentService(components));
				components.add(new ClueService(components));
				components.add(new FieldTrackService(components));
				components.add(new FieldWaypointService(components));
				components.add(new ResourceService(components));
				components.add(new CollaborativeMapService(components));
				apiClientProvider.setCollaborativeMapService(components.get(CollaborativeMapService.class));

				components.add(new PDFLinkService(components));
				components.add(new UserLayerService(components));
				components.add(new UserTrackService(components));
				apiClientProvider.setUserTrackService(components.get(UserTrackService.class));
				// Registered under the MaxZoomTreeProvider type, so lookups by that type get the
				// SQLite-backed implementation.
				components.add(MaxZoomTreeProvider.class, new SqliteMaxZoomTreeProvider(components));
				apiClientProvider.setMaxZoomTreeProvider(components.get(MaxZoomTreeProvider.class));
				components.add(new IconService(components));
				components.add(new UserGeoImageService(components));
				components.add(new ShortLinkService(components));
				components.add(new UserCredentialService(components));
				components.add(new UserDataService(components));
				return components;
			}
		});

		// zipWith subscribes to both Singles and emits only when both succeed, and blockingGet
		// waits for that. The icon provider is therefore added last, and the method returns only
		// after every component is registered. An exception from either callable comes out of
		// blockingGet.
		iconProvider.zipWith(registeredComponents, new BiFunction<IconProvider, ComponentMap, ComponentMap>() {
			@Override
			public ComponentMap apply(IconProvider iconProvider, ComponentMap components) throws Exception {
				components.add(iconProvider);
				return components;
			}
		}).blockingGet();
	}

	/**
	 * MetricReporting is read first because the start path and both suspend and resume log through
	 * it.
	 */
	public MiniServer(ComponentMap components, int port) throws Exception {
		this.metrics = components.get(MetricReporting.class);

		// At most 20 pool threads, run as daemons, so the pool does not keep the JVM alive on its
		// own.
		QueuedThreadPool threadPool = new QueuedThreadPool(20);
		threadPool.setDaemon(true);
		server = new Server(threadPool);
		// Null name with the daemon flag set, so the connector's timer thread is a daemon too.
		ScheduledExecutorScheduler scheduler = new ScheduledExecutorScheduler(null, true);
	    // Null executor and buffer pool with -1 acceptors and selectors leave those to Jetty's
	    // defaults, with the server's thread pool as executor.
	    ServerConnector connector = new ServerConnector(server, null, scheduler, null, -1, -1, new HttpConnectionFactory());
	    // Loopback only: the server is for this device's own WebView.
	    connector.setHost("127.0.0.1");
	    connector.setPort(port);
	    server.setConnectors(new Connector[] { connector });
		// 41943040 bytes is 40 × 1024 × 1024, a 40 MiB cap on form content Jetty will parse.
		server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", "41943040");
	    // A zero stop timeout means stop does not wait for in-flight requests.
	    server.setStopTimeout(0L);
		server.setSessionIdManager(new HashSessionIdManager());

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// Filters run in the order added, for direct requests and includes but not forwards or
		// error dispatches. Request properties are therefore set before the SQLite DAO is opened
		// around the rest of the chain.
		context.addFilter(RequestPropertyFilter.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
		context.addFilter(SQLiteDBMiniSessionFilter.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

		context.addServlet(new ServletHolder(new StaticServlet(components)), "/static/*");
		ImageryHandler imageryHandler = new ImageryHandler(components);

		// One ImageryHandler serves tiles, both icon densities and imagery resources.
		context.addServlet(new ServletHolder(new TileServlet(imageryHandler)), "/tile/*");
		context.addServlet(new ServletHolder(new IconServlet(imageryHandler, false)), "/icon.png");
		context.addServlet(new ServletHolder(new IconServlet(imageryHandler, true)), "/icon@2x.png");
		context.addServlet(new ServletHolder(new ImageryServlet(imageryHandler)), "/resource/imagery/*");

		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new DownstreamAPIV1MapRequestDispatcher(components))), "/api/v1/map/*");
		// The v0 map dispatcher is registered and also passed into the general v0 dispatcher,
		// which is registered too, so other components can look up both.
		DownstreamAPIV0MapRequestDispatcher mapRequestDispatcher = new DownstreamAPIV0MapRequestDispatcher(components);
		components.add(DownstreamAPIV0MapRequestDispatcher.class, mapRequestDispatcher);
		DownstreamAPIV0RequestDispatcher downstreamAPIV0RequestDispatcher = new DownstreamAPIV0RequestDispatcher(components, mapRequestDispatcher);
		components.add(DownstreamAPIV0RequestDispatcher.class, downstreamAPIV0RequestDispatcher);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, downstreamAPIV0RequestDispatcher)), "/api/v0/*");

		MobileCollaborativeMapHandler collabMapHandler = new MobileCollaborativeMapHandler(components);
		components.add(collabMapHandler);
		context.addServlet(new ServletHolder(new MapServlet(components, collabMapHandler)), "/map.html");
		CollabMapServlet collabMapServlet = new CollabMapServlet(components, collabMapHandler);
		context.addServlet(new ServletHolder(collabMapServlet), "/m/*");
		context.addServlet(new ServletHolder(collabMapServlet), "/map");
		context.addServlet(new ServletHolder(new ImportExportServlet(components)), "/rest/in/*");

		DownstreamGeoHandler geo = new DownstreamGeoHandler(components);
		context.addServlet(new ServletHolder(new GeoAddressServlet(components, geo)), "/api/v1/geo/address");
		ElevationHandler elevation = new ElevationHandler(components);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new DEMRequestDispatcher(elevation))), "/dem/*");

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(components);
		components.add(ClientRequestHandler.class, clientRequestHandler);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new ClientRequestDispatcher(components, clientRequestHandler))), "/client/*");

		context.addServlet(new ServletHolder(new SightlineServlet(components)), "/view");

		server.setHandler(context);
		// Attached before start; with the HashSessionIdManager above, it gives the context HTTP
		// sessions.
		context.setSessionHandler(new SessionHandler());
		if(armed) {
			metrics.log("Initial server start");
			server.start();
			metrics.log("Server started");
		} else {
			System.out.println("!! Server is disarmed");
		}
	}

	/**
	 * Stops only when not already stopped or stopping, so repeated calls do nothing. Exceptions
	 * are printed rather than thrown, so the caller cannot tell whether stop failed.
	 */
	public void suspend() {
		try {
			if(!(server.isStopped() || server.isStopping())) {
				metrics.log("Stopping web server");
				server.stop();
				metrics.log("Web server stopped");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts only when not started or starting, which also starts a server built while disarmed.
	 * With port 0, a new port may be chosen on each start, so read getPortNumber after resume.
	 * Failures are only printed.
	 */
	public void resume() {
		try {
			if(!(server.isStarted() || server.isStarting())) {
				metrics.log("Starting web server");
				server.start();
				metrics.log("Web server started");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The constructor installs exactly one connector, so index 0 is that ServerConnector and the
	 * cast holds.
	 */
	public int getPortNumber() {
		return ((NetworkConnector)server.getConnectors()[0]).getLocalPort();
	}
}
