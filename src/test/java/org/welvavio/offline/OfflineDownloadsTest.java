/*
 * Exercises the download engine from the pages' side. Each test sends JSON requests through the
 * app's request dispatcher and waits on the DownloadUpdate stream from the injected downloader.
 * Before each test the backend is given OfflineFiles, the app signs in and the account moves to
 * the "plus" feature group. The first tile storage folder is kept to check which .mbtiles files
 * land on disk. Tiles are requested by longitude, latitude and zoom, with offline() forcing the
 * app to answer from what it stored.
 */
package org.welvavio.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.mobile.activities.ScreensFixture;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.standin.OfflineFiles;

/**
 * The download engine's rules and the tiles it stores, in the signed-in app (plus, as layer
 * downloads need) against the backend stand-in, through the /client/ and /tile/ routes the pages
 * use.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsTest extends ScreensFixture {
	/**
	 * Filled by the downloader's subscription and drained by await(), which blocks on it.
	 */
	private final BlockingQueue<DownloadUpdate> updates = new LinkedBlockingQueue<>();
	/**
	 * One session for every request of a test, as a page would keep it.
	 */
	private final MobileWebSession session = new MobileWebSession();
	private OfflineFiles files;
	private File store;

	@Before
	public void signedInPlus() throws Exception {
		files = OfflineFiles.install(backend);
		signIn();
		UserAccount account = app().getDAO().getOfflineAccount();
		account.setFeatureGroupId("plus");
		app().getDAO().saveAccount(account, true);
		store = app().injector.fileProvider().getTileStorageFolders().get(0);
		app().injector.downloader().getUpdates().subscribe(updates::add);
		// the update replayed on subscribing
		updates.clear();
	}

	@Test
	public void storedAreaServesItsTilesOfflineUntilDeleted() throws Exception {
		String file = fileCovering(-119.5, 38.5);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + file + "\",\"size\":1}]}");
		assertEquals(file, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		offline();
		// Offline, the stored file answers 200 for its tile, while the tile one degree east, not
		// in it, answers 404.
		assertEquals(200, tile(-119.5, 38.5, 11).getStatus());
		assertEquals(404, tile(-118.5, 38.5, 11).getStatus());

		// Deleting the file removes it from the reported coverage, from the storage folder and
		// from offline tile answers.
		IJSONObject coverage = api("POST", "/client/tiles-delete", "{\"files\":[\"" + file + "\"]}").getJSONObject("coverage");
		assertFalse(coverage.has(file.replace(".mbtiles", ""), false));
		assertFalse(new File(store, file).exists());
		assertEquals(404, tile(-119.5, 38.5, 11).getStatus());
	}

	@Test
	public void cancelledFilesAreNotStoredAndTheNextDownloadGoesAhead() throws Exception {
		// Holding the backend's downloads keeps both files in flight long enough to cancel them;
		// the finally releases them even if an assertion fails.
		files.holdDownloads(true);
		try {
			api("POST", "/client/download", "{\"files\":[{\"id\":\"" + fileCovering(-119.5, 38.5) + "\",\"size\":1},{\"id\":\"" + fileCovering(-119.5, 39.5) + "\",\"size\":1}]}");
			Thread.sleep(300);
			// The 300 ms pause lets the queue start before cancelling; afterwards no files remain
			// in the downloads count.
			assertEquals(0, (int) api("POST", "/client/downloads-cancel", null).getJSONObject("downloads").getInteger("files"));
		} finally {
			files.holdDownloads(false);
		}
		String next = fileCovering(-118.5, 38.5);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + next + "\",\"size\":1}]}");
		assertEquals(next, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		// Only the later file is on disk, so neither cancelled file was kept.
		assertArrayEquals(new String[] {next}, store.list((dir, name) -> name.endsWith(".mbtiles")));
	}

	@Test
	public void fileFailingEveryAttemptWaitsUntilRetried() throws Exception {
		String file = fileCovering(-119.5, 38.5);
		// Failing exactly MAX_FAILURES attempts uses up the file's tries. The queue then finishes
		// with the file's failure count at MAX_FAILURES and a last failure text mentioning 503.
		files.failNextDownloads(DownloaderCore.MAX_FAILURES);
		api("POST", "/client/download", "{\"files\":[{\"id\":\"" + file + "\",\"size\":1}]}");
		await(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
		IJSONObject status = api("GET", "/client/download", null).getJSONObject("downloads");
		assertEquals("0 files, 1 failure", status.getInteger("files") + " files, " + status.getInteger("failures") + " failure");
		IJSONObject failed = api("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0);
		assertEquals(DownloaderCore.MAX_FAILURES, (int) failed.getInteger("failures"));
		assertTrue(failed.getString("lastFailure"), failed.getString("lastFailure").contains("503"));
		assertFalse(new File(store, file).exists());

		// Retrying starts the file afresh; the backend no longer fails it, so it is stored and the
		// failure count returns to 0.
		api("POST", "/client/downloads-retry", null);
		assertEquals(file, await(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED).fileName);
		assertTrue(new File(store, file).isFile());
		assertEquals(0, (int) api("GET", "/client/download", null).getJSONObject("downloads").getInteger("failures"));
	}

	@Test
	public void fileTheBackendWontSignCountsAsFailedWithoutBeingFetched() throws Exception {
		// The backend gives no download URL for this id, so the queue entry fails with the message
		// checked below.
		api("POST", "/client/download", "{\"files\":[{\"id\":\"mapnik-2m-89--120-1\",\"size\":1}]}");
		await(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
		IJSONObject failed = api("GET", "/client/queue-api", null).getJSONArray("queue").getJSONObject(0);
		assertEquals("mapnik-2m-89--120-1.mbtiles", failed.getString("fileName"));
		assertEquals("Could not get a download URL", failed.getString("lastFailure"));
	}

	@Test
	public void downloadsNeedAnAccountThatMaySaveLayers() throws Exception {
		UserAccount account = app().getDAO().getOfflineAccount();
		account.setFeatureGroupId("free");
		app().getDAO().saveAccount(account, true);
		// With the free feature group the route refuses downloads with 403, even for an empty file
		// list.
		assertEquals(403, request("POST", "/client/download", "{\"files\":[]}").getStatus());
	}

	@Test
	public void tileNotStoredIsFetchedWhileOnlineAndKeptForOffline() throws Exception {
		// A zoom-13 tile fetched while online is served offline afterwards with the same bytes.
		byte[] fetched = tile(-119.5, 38.5, 13).getContents();
		offline();
		CTResponse kept = tile(-119.5, 38.5, 13);
		assertEquals(200, kept.getStatus());
		assertArrayEquals(fetched, kept.getContents());
	}

	/** The user's offline switch, as the settings set it. */
	private static void offline() {
		app().injector.networkInformationProvider().setOfflineForced(true);
	}

	/** The backend's file of mapnik covering the point, as the app's tile query finds it. */
	private String fileCovering(double lng, double lat) {
		// A bounds box of zero size at the point, with only the mapnik layer; the first file
		// listed is taken.
		return api("POST", "/client/tiles-query", "{\"bounds\":[" + lng + "," + lat + "," + lng + "," + lat + "],\"layers\":[\"mapnik\"]}")
				.getJSONArray("files").getJSONObject(0).getString("id");
	}

	/** The map page's request for the mapnik tile holding the point. */
	private CTResponse tile(double lng, double lat, int z) {
		double r = Math.toRadians(lat);
		// Web Mercator tile numbering: for -119.5, 38.5 at zoom 11, x = 60.5/360*2048 ≈ 344.2,
		// giving 344, and y ≈ 0.384*2048 ≈ 786.4, giving 786.
		int x = (int) ((lng + 180) / 360 * (1 << z)), y = (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
		return request("GET", "/tile/mapnik/" + z + "/" + x + "/" + y + ".png", null);
	}

	private DownloadUpdate await(int type) throws InterruptedException {
		while (true) {
			// Each poll waits up to 30 s. Updates of other types are skipped, and if none arrives
			// in time the assertion fails naming the type awaited.
			DownloadUpdate update = updates.poll(30, TimeUnit.SECONDS);
			assertNotNull("no update of type " + type, update);
			if (update.getType() == type) return update;
		}
	}

	private CTResponse request(String method, String url, String json) {
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		// The body goes in params under "json"; null sends no body.
		if (json != null) params.put("json", json);
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", method);
		request.put("url", url);
		request.put("params", params);
		return app().injector.requestDispatcher().dispatch(MobileWebRequest.fromJSON(request, session));
	}

	private IJSONObject api(String method, String url, String json) {
		CTResponse response = request(method, url, json);
		// The body is parsed as a UTF-8 JSON envelope before the status is checked, so a failing
		// status reports the envelope's text; the caller gets its "result" object.
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject(new String(response.getContents(), StandardCharsets.UTF_8));
		assertEquals(envelope.toString(), 200, response.getStatus());
		return envelope.getJSONObject("result");
	}
}
