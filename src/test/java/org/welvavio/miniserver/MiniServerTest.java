/*
 * Builds the local server by hand over a ComponentMap of in-memory SQLite, a memory cache and
 * Android file, tile and network providers, then sends it real HTTP requests from one client. The
 * request helper keeps the base address and the last session cookie in fields, so every call after
 * activation runs in the signed-in session. The two activation calls therefore have to come before
 * the map and API checks. Each assertion checks one route's status, content type or a marker in
 * its body, and the finally block resets the upstream setting and the app property.
 */
package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvavio.DownstreamEventBus;
import org.welvavio.MobileTestModule;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.AndroidDownloader;
import org.welvavio.compatibility.AndroidLocalFileProvider;
import org.welvavio.compatibility.AndroidLocalTileProvider;
import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.data.MoeSqlDatabaseProvider;
import org.welvavio.data.SqlDatabaseProvider;
import org.welvavio.mobile.AndroidNetworkInformation;
import org.welvavio.mobile.Launcher;
import org.welvavio.offline.DownloadEngine;
import org.welvavio.offline.DownloaderCore;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.standin.BackendStandIn;

/**
 * The local server over a component map prepared by prepComponentMap from the platform's parts,
 * signed in to the backend stand-in through its own /client routes (which need the session), and
 * asked once through each servlet.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniServerTest {
	/**
	 * One waypoint named Camp; it is sent Base64-encoded to /rest/in, and the reply must name it.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"38.0\" lon=\"-120.0\"><name>Camp</name></wpt></gpx>";

	/**
	 * Scheme, loopback host and the port the server actually bound; request puts it in front of
	 * every path.
	 */
	private String base;
	/**
	 * The name=value part of the last Set-Cookie header, or null before any arrives; it is sent
	 * back on each later request so the server sees one session.
	 */
	private String cookie;

	@Test
	public void everyServletAnswersOverAPreparedMap() throws Exception {
		BackendStandIn backend = new BackendStandIn(0).start();
		MiniServer server = null;
		try {
			// Points upstream calls at the backend for this test; finally resets it to null.
			RuntimeProperties.setUpstreamServer(backend.getUrl());
			// An in-memory database, so the DAO starts empty on each run.
			SQLiteDAO dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
			ComponentMap map = new ComponentMap();
			map.add(ICommonDAO.class, dao);
			map.add(MetricReporting.class, MobileTestModule.metricReporting());
			map.add(ResourceProvider.class, new CPResourceProvider());
			map.add(ImageProvider.class, new BMImageProvider());
			map.add(CacheProvider.class, new MemoryCacheProvider());
			Context context = RuntimeEnvironment.getApplication();
			// Attaches a Wi-Fi network with internet capability to the host, whose connectivity
			// otherwise reports none, so AndroidNetworkInformation sees a live connection.
			Launcher.online(context);
			NetworkInformation network = new AndroidNetworkInformation(context);
			AndroidLocalFileProvider files = new AndroidLocalFileProvider(context);
			ILogFactory logs = AndroidLogFactory.getInstance();
			// One DownloaderCore is shared by the tile provider and its downloader.
			DownloaderCore core = new DownloaderCore(new APIClient(network), dao, files, logs);
			map.add(LocalTileProvider.class, new AndroidLocalTileProvider(context, core, new AndroidDownloader(context, core, new DownloadEngine(logs)), files, logs));
			map.add(LocalFileProvider.class, files);
			map.add(SqlDatabaseProvider.class, new MoeSqlDatabaseProvider());
			map.add(NetworkInformation.class, network);
			map.add(EventDispatcher.class, new DownstreamEventBus());
			// Called once every component is in the map and before the server is built over it.
			MiniServer.prepComponentMap(map);
			// Port 0 is passed here, and the port in use is read back with getPortNumber.
			server = new MiniServer(map, 0);
			base = "http://127.0.0.1:" + server.getPortNumber();

			// Signing in takes two requests of one session.
			assertEquals(200, request("GET", "/client/start-activate/1", null).status);
			// The link code comes from the backend's mobile activation page for a device named
			// Phone; finish-activate must carry the same cookie as start-activate.
			String code = TestDevice.linkCode(backend.getUrl() + "/app/activate/mobile?name=Phone");
			// The 302 is only visible because request turns off redirect following.
			assertEquals(302, request("GET", "/client/finish-activate?code=" + code + "&name=Phone", null).status);
			// The offline account exists once activation has finished; the map below and the POST
			// are filed under its id.
			String account = dao.getOfflineAccount().getId();
			// Ridge is saved straight into the DAO as M1, so /m/M1 and /api/v1/map/M1 have a map
			// to show.
			CollaborativeMap ridge = new CollaborativeMap();
			ridge.setId("M1");
			ridge.setTitle("Ridge");
			ridge.setAccountId(account);
			dao.saveAccountObject(ridge);

			assertTrue(request("GET", "/static/all.js", null).text().contains("handleWebData"));
			assertTrue(request("GET", "/map.html", null).text().contains("<script src=\"/static/all.js"));
			String page = request("GET", "/m/M1", null).text();
			// The map page embeds the map's data as a preload object; on failure, the message
			// prints the whole page.
			assertTrue(page.contains("org.welvavio.preload = {"));
			assertTrue(page, page.contains("\"title\":\"Ridge\""));
			// a map posted here is made, and the page is sent on to it
			assertEquals(302, request("POST", "/map?accountId=" + account + "&name=Lake&state=" + URLEncoder.encode("{\"type\":\"FeatureCollection\",\"features\":[]}", "UTF-8"), null).status);
			// Two maps now: Ridge saved above and Lake made by the POST.
			assertEquals(2, dao.getAccountObjects(CollaborativeMap.class).size());
			assertTrue(request("GET", "/view", null).text().contains("<title>View</title>"));
			// Tile at zoom 10, x 163, y 395 from the mapnik source; assertPng checks the status,
			// the type and the first signature byte.
			assertPng(request("GET", "/tile/mapnik/10/163/395.png", null));
			assertPng(request("GET", "/icon.png?cfg=point", null));
			assertPng(request("GET", "/resource/imagery/svgpath.png?pattern=dash", null));
			assertTrue(request("GET", "/api/v0/timestamp", null).text().contains("\"timestamp\""));
			// since/0 asks for every change, so the whole state comes back.
			assertTrue(request("GET", "/api/v1/map/M1/since/0", null).text().contains("\"state\""));
			// an object that can't be read is refused, and nothing is saved
			assertEquals(400, request("POST", "/api/v1/map/M1/Marker?json=" + URLEncoder.encode("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[\"east\",\"north\"]}}", "UTF-8"), null).status);
			assertTrue(request("GET", "/api/v1/map/M1/since/0", null).text().contains("\"features\":[]"));
			// A coordinate query is answered with the same pair, written with a space after the
			// comma.
			assertTrue(request("GET", "/api/v1/geo/address?json=" + URLEncoder.encode("{\"query\":\"45.5,-122.6\"}", "UTF-8"), null).text().contains("\"45.5, -122.6\""));
			// The same point is asked for again below to read its elevation: 7277 ft × 0.3048 ≈
			// 2218.0, so the value is compared in metres with a tolerance of 2.
			assertTrue(request("GET", "/dem/sunpoint?ll=38,-120", null).text().contains("\"sun\""));
			// read from the stand-in's elevation tiles: its terrain is 7277 ft there
			assertEquals(2218, RuntimeProperties.getJSONProvider().getJSONObject(request("GET", "/dem/sunpoint?ll=38,-120", null).text()).getJSONObject("result").getDouble("elevation"), 2);
			// The GPX bytes travel Base64-encoded as a text/plain body.
			Reply imported = request("POST", "/rest/in", Base64.getEncoder().encodeToString(GPX.getBytes(StandardCharsets.UTF_8)));
			assertTrue(imported.text(), imported.text().contains("Camp"));
			// a browser (outside the app) keeps its preferences under its cookie
			System.setProperty("welvavio.app", "false");
			// With welvavio.app set to false, the zoom posted here is read back under the same
			// cookie.
			request("POST", "/api/v0/userdata?json=" + URLEncoder.encode("{\"map\":{\"zoom\":12}}", "UTF-8"), null);
			assertTrue(request("GET", "/api/v0/userdata", null).text().contains("\"zoom\":12"));
		} finally {
			// Runs even when an assertion fails, so the property and the upstream setting are
			// always reset.
			System.clearProperty("welvavio.app");
			// server is still null if setup failed before it was built.
			if (server != null) server.suspend();
			backend.stop();
			RuntimeProperties.setUpstreamServer(null);
		}
	}

	/**
	 * Every PNG begins with byte 0x89; the type is compared without its parameters.
	 */
	private static void assertPng(Reply reply) {
		assertEquals(200, reply.status);
		assertEquals("image/png", reply.type);
		assertEquals((byte) 0x89, reply.body[0]);
	}

	/**
	 * Status, media type without parameters, and the whole body of one response.
	 */
	static class Reply {
		int status;
		String type;
		byte[] body;

		/**
		 * Decodes the body as UTF-8 for substring checks.
		 */
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** One request in this test's session, bounded by a timeout. */
	private Reply request(String method, String path, String body) throws Exception {
		// base must already be set, so this only works after the server has started.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setConnectTimeout(10000);
		// A read that stalls past 60 seconds fails the test instead of hanging it.
		connection.setReadTimeout(60000);
		// Redirects come back as they are, so tests can assert 302 and read the reply that set the
		// cookie.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		// Only calls given a body write one; a null body sends nothing.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		String type = connection.getContentType();
		// Drops parameters: text/html; charset=UTF-8 becomes text/html.
		reply.type = type == null ? null : type.split(";")[0];
		String setCookie = connection.getHeaderField("Set-Cookie");
		// Only the first Set-Cookie header is kept, and only its name=value part; a reply without
		// one leaves the previous cookie in place.
		if (setCookie != null) cookie = setCookie.split(";")[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// HttpURLConnection throws from getInputStream on error statuses, so replies of 400 and
		// above are read from the error stream, which can be null.
		try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) in.transferTo(bytes);
		}
		reply.body = bytes.toByteArray();
		return reply;
	}
}
