package org.welvavio.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.welvavio.DownstreamLazyComponentInitializer;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SimpleJSPRenderer;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.standin.BackendStandIn;
import org.welvavio.standin.OfflineFiles;

/**
 * Tile and geoimage downloads against the backend stand-in, through the /client/ routes as the
 * app registers them: a signed-in (plus) account, the download queue in its DAO, files stored in
 * a tile folder and read back with sqlite-jdbc.
 */
public class OfflineDownloadsTest {
	static BackendStandIn backend;
	static OfflineFiles files;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private final BlockingQueue<DownloadUpdate> updates = new LinkedBlockingQueue<>();
	private final MobileWebSession session = new MobileWebSession();
	private final MapSource mapnik = RuntimeProperties.getMapSourceByAlias("mapnik");
	private volatile boolean online = true;
	private SQLiteDAO dao;
	private UserAccount account;
	private GeoImageService geoImageService;
	private File store;
	private BaseDownloader downloader;
	private DownstreamTileProvider tiles;
	private DownstreamGeoImageTileProvider geoImages;
	private RequestDispatcher dispatcher;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new BackendStandIn(0);
		files = OfflineFiles.install(backend);
		backend.start();
	}

	@AfterClass
	public static void stopBackend() throws Exception {
		RuntimeProperties.setUpstreamServer(null);
		backend.stop();
	}

	@Before
	public void device() throws Exception {
		RuntimeProperties.setUpstreamServer(backend.getUrl());
		TestDevice device = new TestDevice(folder.newFolder("media"));
		device.signIn(backend.getUrl() + "/app/activate/mobile");
		dao = device.dao;
		account = dao.getOfflineAccount();
		// the stand-in's accounts are free ones; saving layers needs plus
		account.setFeatureGroupId("plus");
		dao.saveAccount(account, true);

		NetworkInformation network = new NetworkInformation() {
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
		store = folder.newFolder("tiles");
		File cache = folder.newFolder("cache");
		LocalFileProvider fileProvider = new LocalFileProvider() {
			public boolean hasDownloads() { return true; }
			public ArrayList<File> getTileStorageFolders() { return new ArrayList<>(List.of(store)); }
			public ArrayList<File> getMediaStorageFolders() { return new ArrayList<>(); }
			public File getTileCacheFolder() { return cache; }
			public long getFreeSpace(File f) { return f.getFreeSpace(); }
			public long getTotalSpace(File f) { return f.getTotalSpace(); }
		};
		ILogFactory logs = new ILogFactory() {
			public <T> ILogger getLogger(Class<T> clazz) { return LogFactory.getLogger(clazz); }
			public ILogger getLogger(String name) { return LogFactory.getLogger(OfflineDownloadsTest.class); }
		};
		DownloaderCore core = new DownloaderCore(new APIClient(network), dao, fileProvider, logs);
		downloader = new BaseDownloader(core, new DownloadEngine(logs), logs.getLogger("downloads"));
		downloader.init();
		JDBCLocalTileProvider local = new JDBCLocalTileProvider(core, downloader, fileProvider, logs);
		BMImageProvider images = new BMImageProvider();
		tiles = new DownstreamTileProvider(local, dao, images, new MemoryCacheProvider(), null, new NOPStatsd(), network);
		geoImages = new DownstreamGeoImageTileProvider(images, tiles, local, device.api, dao);
		ClientRequestHandler clients = new ClientRequestHandler(device.api, tiles, device.serverInfo, dao, logs);
		geoImageService = new GeoImageService(() -> clients, device.api, dao, () -> downloader, local, null,
				(UserGeoImageService) (Object) device.manager.getService("UserGeoImage"));
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		CPResourceProvider resources = new CPResourceProvider();
		dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(), new SimpleJSPRenderer(resources, device.serverInfo));
		new DownstreamLazyComponentInitializer(dispatcher, tiles, admin, dao, () -> null, () -> geoImages, admin, () -> clients);
		downloader.getUpdates().subscribe(updates::add);
		// the update replayed on subscribing
		updates.clear();
	}

	@Test
	public void areaQueuedIsDownloadedAndItsTilesReadOfflineFromTheStore() throws Exception {
		String file = fileCovering(-119.5, 38.5);
		files.holdDownloads(true);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + file + "\",\"size\":1}]}");
		IJSONObject queued = api("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0);
		assertEquals(file + " " + Download.TYPE_OFFLINE_TILES, queued.getString("fileName") + " " + queued.getString("type"));
		files.holdDownloads(false);
		DownloadUpdate progress = await(DownloadUpdate.UPDATE_TYPE_PROGRESS);
		assertEquals("1 file", progress.getFilesRemaining(Download.TYPE_OFFLINE_TILES) + " file");
		assertTrue(progress.getBytesRemaining(Download.TYPE_ANY) > 0);
		assertEquals(file, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		await(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);

		assertEquals(0, (int) api("GET", "/client/download", null).getJSONObject("downloads").getInteger("files"));
		assertTrue(new File(store, file).isFile());
		assertTrue(api("GET", "/client/coverage", null).getJSONObject("coverage").has(file.replace(".mbtiles", ""), false));
		online = false;
		int[] xy = tile(-119.5, 38.5, 11);
		TileImage stored = tiles.getTile(mapnik, null, 11, xy[0], xy[1], false);
		assertEquals(256, stored.getWidth());
		int[] outside = tile(-118.5, 38.5, 11);
		assertNull(tiles.getTile(mapnik, null, 11, outside[0], outside[1], false));
	}

	@Test
	public void cancelEmptiesTheQueueAndStopsTheFileBeingFetched() throws Exception {
		files.holdDownloads(true);
		try {
			api("POST", "/client/download", "{\"files\":[{\"id\":\"" + fileCovering(-119.5, 38.5) + "\",\"size\":1},{\"id\":\"" + fileCovering(-119.5, 39.5) + "\",\"size\":1}]}");
			Thread.sleep(300);
			IJSONObject cancelled = api("POST", "/client/downloads-cancel", null);
			assertEquals(0, (int) cancelled.getJSONObject("downloads").getInteger("files"));
			assertEquals(0, api("GET", "/client/queue-api", null).getJSONArray("queue").size());
		} finally {
			files.holdDownloads(false);
		}
		// the next download goes ahead; nothing of the cancelled ones is stored
		String next = fileCovering(-118.5, 38.5);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + next + "\",\"size\":1}]}");
		assertEquals(next, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		assertArrayEquals(new String[] {next}, store.list());
	}

	@Test
	public void fileFailingEveryAttemptWaitsUntilRetried() throws Exception {
		String file = fileCovering(-119.5, 38.5);
		files.failNextDownloads(DownloaderCore.MAX_FAILURES);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + file + "\",\"size\":1}]}");
		await(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
		IJSONObject status = api("GET", "/client/download", null).getJSONObject("downloads");
		assertEquals("0 files, 1 failure", status.getInteger("files") + " files, " + status.getInteger("failures") + " failure");
		IJSONObject failed = api("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0);
		assertEquals(DownloaderCore.MAX_FAILURES, (int) failed.getInteger("failures"));
		assertTrue(failed.getString("lastFailure"), failed.getString("lastFailure").contains("503"));
		assertFalse(new File(store, file).exists());

		api("POST", "/client/downloads-retry", null);
		assertEquals(file, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		assertTrue(new File(store, file).isFile());
		assertEquals(0, (int) api("GET", "/client/download", null).getJSONObject("downloads").getInteger("failures"));
	}

	@Test
	public void deletedTilesLeaveTheStoreAndCoverage() throws Exception {
		String file = fileCovering(-119.5, 38.5);
		downloader.queueDownloads(Collections.singletonList(new DownloadFileReference(file, 1)), Download.TYPE_OFFLINE_TILES);
		await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED);

		IJSONObject coverage = api("POST", "/client/tiles-delete", "{\"files\":[\"" + file + "\"]}").getJSONObject("coverage");
		assertFalse(coverage.has(file.replace(".mbtiles", ""), false));
		assertFalse(new File(store, file).exists());
		online = false;
		int[] xy = tile(-119.5, 38.5, 11);
		assertNull(tiles.getTile(mapnik, null, 11, xy[0], xy[1], false));
	}

	@Test
	public void geoImageSavedToTheDeviceServesItsTilesOffline() throws Exception {
		String saved = files.addGeoImage("Quad", new double[] {-119.6, 38.4, -119.4, 38.6});
		String remote = files.addGeoImage("Other quad", new double[] {-119.6, 38.4, -119.4, 38.6});
		files.holdDownloads(true);
		IJSONArray ids = RuntimeProperties.getJSONProvider().getJSONArray();
		ids.add(saved);
		geoImageService.queueDownloads(ids);
		assertEquals(GeoImageService.DownloadState.DOWNLOADING, geoImageService.getLocalDataStatus(saved));
		files.holdDownloads(false);
		assertEquals("geoimage-" + saved + ".mbtiles", await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		assertEquals(GeoImageService.DownloadState.LOCAL, geoImageService.getLocalDataStatus(saved));
		int[] xy = tile(-119.5, 38.5, 12);

		// one not saved comes from the backend, while online only
		assertNotNull(geoImages.getGeoImageTile(remote, xy[0], xy[1], 12, 1, false));
		online = false;
		assertNull(geoImages.getGeoImageTile(remote, xy[0], xy[1], 12, 1, false));
		// the geoimage tile source, a high-density tile
		MapSource geoImage = new MapSource();
		geoImage.setAlias("geoimage");
		assertEquals(512, tiles.getTile(geoImage, saved, 12, xy[0], xy[1], true).getWidth());
	}

	@Test
	public void fileTheBackendWontSignCountsAsFailedWithoutBeingFetched() throws Exception {
		downloader.queueDownloads(Collections.singletonList(new DownloadFileReference("mapnik-2m-89--120-1", 1)), Download.TYPE_OFFLINE_TILES);
		await(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
		IJSONObject failed = api("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0);
		assertEquals("mapnik-2m-89--120-1.mbtiles", failed.getString("fileName"));
		assertEquals("Could not get a download URL", failed.getString("lastFailure"));
	}

	@Test
	public void downloadsNeedAnAccountThatMaySaveLayers() throws Exception {
		account.setFeatureGroupId("free");
		dao.saveAccount(account, true);
		assertEquals(403, request("POST", "/client/download", "{\"files\":[]}").getStatus());
	}

	@Test
	public void tileNotStoredIsFetchedWhileOnlineAndKeptForOffline() throws Exception {
		int[] xy = tile(-119.5, 38.5, 13);
		online = false;
		assertNull(tiles.getTile(mapnik, null, 13, xy[0], xy[1], false));
		online = true;
		byte[] fetched = tiles.getTile(mapnik, null, 13, xy[0], xy[1], false).write();
		online = false;
		assertArrayEquals(fetched, tiles.getTile(mapnik, null, 13, xy[0], xy[1], false).write());
		// deeper than the zoom asked for, the kept tile is enlarged
		assertEquals(256, tiles.getTile(mapnik, null, false, 14, xy[0] * 2 + 1, xy[1] * 2, 1f, false, 13).getWidth());
	}

	/** The backend's file of mapnik covering the point, as the app's tile query finds it. */
	private String fileCovering(double lng, double lat) {
		return api("POST", "/client/tiles-query", "{\"bounds\":[" + lng + "," + lat + "," + lng + "," + lat + "],\"layers\":[\"mapnik\"]}")
				.getJSONArray("files").getJSONObject(0).getString("id");
	}

	/** The Google x, y of the tile holding the point. */
	private static int[] tile(double lng, double lat, int z) {
		double r = Math.toRadians(lat);
		return new int[] {(int) ((lng + 180) / 360 * (1 << z)), (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z))};
	}

	private DownloadUpdate await(int type) throws InterruptedException {
		while (true) {
			DownloadUpdate update = updates.poll(30, TimeUnit.SECONDS);
			assertNotNull("no update of type " + type, update);
			if (update.getType() == type) return update;
		}
	}

	private CTResponse request(String method, String url, String json) {
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		if (json != null) params.put("json", json);
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", method);
		request.put("url", url);
		request.put("params", params);
		return dispatcher.dispatch(MobileWebRequest.fromJSON(request, session));
	}

	private IJSONObject api(String method, String url, String json) {
		CTResponse response = request(method, url, json);
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject(new String(response.getContents(), StandardCharsets.UTF_8));
		assertEquals(envelope.toString(), 200, response.getStatus());
		return envelope.getJSONObject("result");
	}
}
