/*
 * Builds one complete in-memory client for tests: an in-memory SQLite DAO in strict mode, the
 * account-object manager and its services, the map-object, media, admin and server-info services,
 * the backend API client, the request handlers and one RequestDispatcher. Tests drive the device
 * through request and api, which wrap a method, URL and JSON body into a MobileWebRequest tied to
 * one session and hand it to the dispatcher. Client events collect in events, and every network
 * check reads online when it is asked, so a test can cut the device off at any point. Signing in
 * scrapes a link code from an upstream activation page over plain HTTP.
 */
package org.welvavio.common.admin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Provider;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AccountClientJsonSerializer;
import org.welvavio.common.CommonRequestHandler;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.*;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.mapobject.DownstreamMapObjectService_Factory;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.compatibility.SimpleJSPRenderer;
import org.welvavio.offline.DownstreamTileProvider;
import org.welvavio.offline.LocalMediaProvider;
import org.welvavio.offline.NetworkInformation;

import dagger.internal.DelegateFactory;

/**
 * One device of the app, wired as the Dagger graph wires it: its own DAO (in memory), media
 * folder, backend client with its sync threads, and the request dispatcher with the account,
 * bookmark and common routes. Its network can be switched off.
 */
public class TestDevice {
	public final SQLiteDAO dao;
	public final AccountObjectManager manager;
	public final DownstreamMapObjectService mapObjects;
	public final DownstreamBackendMediaService media;
	public final DownstreamServerInfo serverInfo;
	public final APIClientProvider api;
	public final ClientRequestHandler clients;
	public final DownstreamRequestHandler handler;
	public final RequestDispatcher dispatcher;
	/**
	 * Filled by the events::add sink given to APIClientProvider. Copy-on-write lets events(Class)
	 * iterate a snapshot while another thread may still be adding.
	 */
	public final List<Object> events = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the NetworkInformation stub reads it on each call, possibly from other
	 * threads, so a change counts from the next check on.
	 */
	public volatile boolean online = true;
	/**
	 * One session for every request this device sends, so whatever the dispatcher keeps in it
	 * carries over from one call to the next.
	 */
	private final MobileWebSession session = new MobileWebSession();

	public TestDevice(File mediaFolder) {
		SQLiteJDBCSource source = SQLiteJDBCSource.getInMemoryDatabase();
		source.setStrictMode(true);
		// The DAO gets its own HashMapUpdatedCache; the one made on the next line is a separate
		// instance that only the manager's dependencies see.
		dao = new SQLiteDAO(source, new HashMapUpdatedCache());
		HashMapUpdatedCache cache = new HashMapUpdatedCache();
		// The manager and its services need each other: every service factory takes a Provider of
		// the manager, and the manager's dependencies take the services. The DelegateFactory is
		// handed out before it has a delegate, so get() on it must not run until setDelegate
		// below.
		DelegateFactory<AccountObjectManager> m = new DelegateFactory<>();
		Provider<AccountObjectManager.Dependencies> deps = AccountObjectManager_Dependencies_Factory.create(() -> dao, () -> cache,
				UserLayerService_Factory.create(() -> dao, m), CollaborativeMapService_Factory.create(() -> dao, m),
				IconService_Factory.create(() -> dao, m), PDFLinkService_Factory.create(() -> dao, m),
				ShortLinkService_Factory.create(() -> dao, m), TrackableDeviceService_Factory.create(() -> dao, m),
				TrackableFeedService_Factory.create(() -> dao, m), TrackableAccessUrlService_Factory.create(() -> dao, m),
				UserCredentialService_Factory.create(() -> dao, m), UserGeoImageService_Factory.create(() -> dao, m),
				UserTrackService_Factory.create(() -> dao, m), UserFolderService_Factory.create(() -> dao, m));
		DelegateFactory.setDelegate(m, AccountObjectManager_Factory.create(deps));
		manager = m.get();
		// The DAO and the manager refer to each other, and this link is set before any other
		// service is built on the DAO.
		dao.accountObjectManager = manager;
		mapObjects = DownstreamMapObjectService_Factory.newInstance(dao, manager);
		media = new DownstreamBackendMediaService(dao, new NOPStatsd(), null, new LocalMediaProvider(folder(mediaFolder), null));
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		serverInfo = new DownstreamServerInfo(dao, DownstreamFeatureFlagService_Factory.newInstance(dao));
		NetworkInformation network = network();
		// Services are looked up in the manager by name. The cast through Object lets the compiler
		// accept the cast whatever getService declares as its return type.
		CollaborativeMapService maps = (CollaborativeMapService) (Object) manager.getService("CollaborativeMap");
		// The client shares the network stub, so it sees online as well, and events::add sends
		// every event it emits into events.
		api = new APIClientProvider(dao, mapObjects, manager, admin, () -> maps, (UserTrackService) (Object) manager.getService("UserTrack"),
				null, serverInfo, media, () -> "any", network, events::add, logs());
		// The tile provider is built almost entirely with nulls, but it takes the same network
		// stub, so tile requests follow online too.
		clients = new ClientRequestHandler(api, new DownstreamTileProvider(null, dao, null, null, null, null, network), serverInfo, dao, logs());
		CPResourceProvider resources = new CPResourceProvider();
		dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(), new SimpleJSPRenderer(resources, serverInfo));
		handler = new DownstreamRequestHandler(dao, dispatcher, admin, mapObjects, api, manager, (PDFLinkService) (Object) manager.getService("PDFLink"), null);
		// The instance is not kept; the dispatcher passed in is what the rest of the device uses.
		new CommonRequestHandler(dao, mapObjects, null, dispatcher, manager, null, new AccountClientJsonSerializer(dao), media, null);
	}

	/** Signs in with a link code from the backend's activation page, as the login screen does. */
	public UserAccount signIn(String pageUrl) throws Exception {
		// If the page shows no code, linkCode returns null and that null is passed straight to
		// activateClient.
		return clients.activateClient(linkCode(pageUrl), RuntimeProperties.getUpstreamServer(), "Test phone");
	}

	/** Signs in to this device's account on another device. */
	public UserAccount signInOther(TestDevice other) throws Exception {
		// Signs a GET for the activation page with this device's credentials. The pair holds the
		// URL and its signed query, joined here with '?'. The other device then fetches that page
		// and activates with the code it shows, so it ends up on this account.
		Pair<String, StringBuilder> url = api.generateSignedAPIURL("GET", RuntimeProperties.getUpstreamServer(), "/app/activate/mobile", null);
		return other.signIn(url.getFirst() + "?" + url.getSecond());
	}

	/** The link code the backend's activation page shows. */
	public static String linkCode(String pageUrl) throws Exception {
		// No timeouts are set. For an error status, HttpURLConnection.getInputStream throws an
		// IOException, which propagates to the caller.
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		try (InputStream in = connection.getInputStream()) {
			// Takes the first run of uppercase letters and digits between id="code"> and the next
			// '<'. For example, <span id="code">AB12</span> gives AB12. Lowercase or other
			// characters make the match fail, and then null is returned.
			Matcher code = Pattern.compile("id=\"code\">([A-Z0-9]+)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return code.find() ? code.group(1) : null;
		}
	}

	public CTResponse request(String method, String url, String json) {
		// A params object is always sent, even when it is empty because json is null.
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		if (json != null) params.put("json", json);
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", method);
		request.put("url", url);
		request.put("params", params);
		return dispatcher.dispatch(MobileWebRequest.fromJSON(request, session));
	}

	/** The result of an API call through the dispatcher, which must have succeeded. */
	public IJSONObject api(String method, String url, String json) {
		CTResponse response = request(method, url, json);
		// The body is parsed before the status is checked, so a failed call's AssertionError shows
		// the whole envelope and not just the status code.
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject(new String(response.getContents(), StandardCharsets.UTF_8));
		if (response.getStatus() != 200) throw new AssertionError(method + " " + url + ": " + envelope);
		return envelope.getJSONObject("result");
	}

	/**
	 * Returns, in arrival order, the collected events that are instances of type, already cast to
	 * it.
	 */
	public <T> List<T> events(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Object event : events) if (type.isInstance(event)) found.add(type.cast(event));
		return found;
	}

	/**
	 * Every availability check returns the current online flag. Satellite, expensive and
	 * forced-offline are always false, and setOfflineForced does nothing, so only online controls
	 * connectivity.
	 */
	private NetworkInformation network() {
		return new NetworkInformation() {
			public boolean canMakeGeneralRequest() { return online; }
			public boolean canMakeCheapRequest() { return online; }
			public boolean canMakeTileRequest() { return online; }
			public boolean isOffline() { return !online; }
			public boolean isSatellite() { return false; }
			public boolean isConnectionAvailable() { return online; }
			public boolean isConnectionExpensive() { return false; }
			public boolean isOfflineForced() { return false; }
			public void setOfflineForced(boolean offlineForced) { }
		};
	}

	/**
	 * Tile storage, media storage and the tile cache all point at the same single folder. Free and
	 * total space come from that File directly.
	 */
	private static LocalFileProvider folder(File folder) {
		return new LocalFileProvider() {
			public boolean hasDownloads() { return false; }
			public ArrayList<File> getTileStorageFolders() { return new ArrayList<>(List.of(folder)); }
			public ArrayList<File> getMediaStorageFolders() { return new ArrayList<>(List.of(folder)); }
			public File getTileCacheFolder() { return folder; }
			public long getFreeSpace(File f) { return f.getFreeSpace(); }
			public long getTotalSpace(File f) { return f.getTotalSpace(); }
		};
	}

	private static ILogFactory logs() {
		return new ILogFactory() {
			public <T> ILogger getLogger(Class<T> clazz) { return LogFactory.getLogger(clazz); }
			// Ignores the name it is given and always returns the logger for TestDevice.
			public ILogger getLogger(String name) { return LogFactory.getLogger(TestDevice.class); }
		};
	}
}
