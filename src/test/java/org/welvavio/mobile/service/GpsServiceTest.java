/*
 * Drives GpsService's location jobs under Robolectric: following the user's position, placing a
 * marker, navigating to a point or along a route, recording and recovering tracks, and sharing the
 * position. start() grants fine location, adds a rotation-vector sensor, binds
 * AndroidLocationService and saves account A1 in an in-memory SQLite DAO. Fixes are fed with
 * fix(), which advances the main looper by the same seconds as the test clock. Every GpsEvent the
 * service emits lands in events, which calls() and of() filter. startGps() is called again
 * mid-test to imitate a restart that must find its state in the DAO.
 */
package org.welvavio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import io.reactivex.disposables.Disposable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.welvavio.DownstreamEventBus;
import org.welvavio.MobileTestModule;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.TestDevice;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.model.AppTrack;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.AndroidLocationAdapter;
import org.welvavio.mobile.location.AndroidLocationService;
import org.welvavio.mobile.location.events.GettingLocationEvent;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.PermissionEvent;
import org.welvavio.mobile.location.events.RecoverTrackEvent;
import org.welvavio.mobile.location.events.ShowAlertEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;
import org.welvavio.standin.BackendStandIn;

/**
 * The location jobs through GpsService on the program's adapter, with AndroidLocationService
 * bound as a service and fixes fed to Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
	/**
	 * The start point of every test; the offsets added to it below are in degrees, where 0.001 of
	 * latitude is about 111.3 m.
	 */
	private static final double LAT = 45.5, LON = -122.6;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Copy-on-write because the recovery and sharing tests wait with await() for events that can
	 * arrive from another thread while the test reads the list.
	 */
	private final List<GpsEvent> events = new CopyOnWriteArrayList<>();
	private Application app;
	private ServiceController<AndroidLocationService> locationService;
	private SQLiteDAO dao;
	/** The backend client; none but for sharing. */
	private APIClientProvider api;
	private GpsService gps;
	private AndroidLocationAdapter adapter;
	private Disposable listening;
	/** The time of the last fix fed. */
	private long clock = System.currentTimeMillis();

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// Granted up front so the follow, record and share jobs can start; the permission test
		// denies it again to see the action held back.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		locationService = Robolectric.buildService(AndroidLocationService.class).create();
		// Binding to AndroidLocationService returns the binder of this created service, so its
		// foreground notification is the one the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidLocationService.class), locationService.get().onBind(null));

		// A fresh in-memory database for each test, holding account A1 saved with the signed-in
		// flag.
		dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		UserAccount account = new UserAccount();
		account.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"id\":\"A1\",\"properties\":{\"email\":\"jo@example.org\"}}"));
		dao.saveAccount(account, true);
		gps = startGps();
	}

	/**
	 * A GpsService as the graph builds it, on this test's database. Calling it again is the app
	 * killed and started again: the earlier one hears nothing more.
	 */
	private GpsService startGps() {
		// Stopping the old adapter and disposing its subscription keeps the previous service's
		// events out of the list, as a killed app would send none.
		if (adapter != null) {
			adapter.stopUpdates();
			listening.dispose();
		}
		adapter = new AndroidLocationAdapter(app);
		DownstreamEventBus bus = new DownstreamEventBus();
		// The name-based getLogger ignores the name and hands back the GpsService logger.
		ILogFactory logs = new ILogFactory() {
			@Override
			public <T> ILogger getLogger(Class<T> clazz) {
				return LogFactory.getLogger(clazz);
			}

			@Override
			public ILogger getLogger(String loggerName) {
				return LogFactory.getLogger(GpsService.class);
			}
		};
		// Wired as the injection graph would, but on this test's dao and api fields; the sharing
		// test replaces both before calling startGps again.
		GpsService service = GpsService_Factory.newInstance(adapter,
				new MobileSettingsProvider(dao, MobileTestModule.metricReporting(), MobileTestModule.deviceSettings(), bus), api,
				new UserTrackService(dao, () -> null), new DownstreamMapObjectService(dao, null), MobileTestModule.metricReporting(), bus, dao, logs);
		// Cleared before subscribing, so whatever the new service sends at once is kept while
		// older events are dropped.
		events.clear();
		listening = service.getUpdates().subscribe(events::add);
		return service;
	}

	private static IJSONObject json(String text) {
		// Lets tests write JSON with single quotes inside Java strings; an apostrophe inside a
		// value would be turned into a double quote as well.
		return RuntimeProperties.getJSONProvider().getJSONObject(text.replace('\'', '"'));
	}

	/** Feeds a GPS fix taken seconds after the last one; the clock moves on by as much. Returns its time. */
	private long fix(double lat, double lon, float accuracy, int seconds) {
		// The time set on the fix moves forward by the same seconds the main looper is advanced
		// below. For example, fix(..., 5) stamps the fix 5000 ms after the previous one.
		clock += seconds * 1000L;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(clock);
		// Advancing the looper first moves SystemClock on, so the realtime stamp read next matches
		// the advanced clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs the callbacks the simulated fix queued, so the service's events are in the list
		// when fix returns.
		shadowOf(Looper.getMainLooper()).idle();
		return clock;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of each call of the page function, oldest first. */
	private List<String> calls(String function) {
		List<String> args = new ArrayList<>();
		for (GpsEvent event : events) {
			// Only page calls (WebViewGpsEvent) with the matching function name count; other event
			// types are skipped.
			if (event instanceof WebViewGpsEvent && ((WebViewGpsEvent) event).getFunction().equals(function)) args.add(((WebViewGpsEvent) event).getArgs());
		}
		return args;
	}

	private <T extends GpsEvent> List<T> of(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (GpsEvent event : events) if (type.isInstance(event)) found.add(type.cast(event));
		return found;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, sleeping 25 ms between checks, so a condition gets about five
		// seconds before the final assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void showMyLocation() {
		gps.locationStartFollow();
		idle();
		// Following first tells the page it is searching. The first fix then gives
		// "[longitude,latitude],accuracy", here [-122.6,45.5],8.0.
		assertFalse(calls("gpsSearching").isEmpty());
		fix(LAT, LON, 8, 1);
		assertEquals("[" + LON + "," + LAT + "],8.0", calls("followTaskUpdate").get(0));
		// only recording and sharing go on in the background
		assertEquals(0, shadowOf(locationService.get()).getLastForegroundNotificationId());

		events.clear();
		// After stopping, a fix three seconds later produces one stop call and no further follow
		// update.
		gps.locationStopFollow();
		fix(LAT, LON, 8, 3);
		assertEquals(1, calls("followTaskStop").size());
		assertTrue(calls("followTaskUpdate").isEmpty());
	}

	@Test
	public void markerAtMyLocation() {
		gps.createMarkerStart();
		idle();
		// The first GettingLocationEvent shows the waiting state and the last one, after the fix,
		// hides it. The marker dialog gets the point as [longitude,latitude].
		assertTrue(of(GettingLocationEvent.class).get(0).getShow());
		fix(LAT, LON, 12, 1);
		assertEquals("[" + LON + "," + LAT + "]", calls("startCreateMarkerDialog").get(0));
		List<GettingLocationEvent> waiting = of(GettingLocationEvent.class);
		assertFalse(waiting.get(waiting.size() - 1).getShow());
		// one fix makes one marker
		fix(LAT + 0.001, LON, 12, 2);
		assertEquals(1, calls("startCreateMarkerDialog").size());
	}

	@Test
	public void navigateToAPointUntilArrival() {
		// about 222 m north of the start
		gps.navigationStart(json("{'target':{'type':'Feature','properties':{'title':'Camp'},'geometry':{'type':'Point','coordinates':[" + LON + "," + (LAT + 0.002) + "]}}}"));
		// The update names the target and lists its point to five decimals; for this single point
		// the number after it is 0.0.
		assertTrue(calls("navigationUpdate").get(0).startsWith("'Camp', [[-122.60000, 45.50200]], 0.0"));
		fix(LAT, LON, 10, 1);
		// Status is comma-separated: the distance in metres comes first (0.002 degrees of latitude
		// is about 222.6 m), with "0" second.
		String[] status = calls("navigationStatus").get(0).split(",");
		assertEquals(222.6, Double.parseDouble(status[0]), 0.5);
		assertEquals("0", status[1]);
		assertTrue(calls("navigationStopped").isEmpty());

		// with 10 m accuracy, arriving is being within 7 + 5 m: 12.2 m short is not yet
		fix(LAT + 0.002 - 0.00011, LON, 10, 3);
		assertTrue(calls("navigationStopped").isEmpty());
		// 0.00009 degrees is about 10.0 m, inside the threshold, so this fix ends navigation and
		// raises the arrival alert.
		fix(LAT + 0.002 - 0.00009, LON, 10, 3);
		assertEquals(1, calls("navigationStopped").size());
		assertEquals("You have arrived. Navigation will stop", of(ShowAlertEvent.class).get(0).getMessage());
	}

	@Test
	public void navigationFollowsTheRouteAndSendsProgress() {
		// Three points 0.001 degrees apart heading north from the start, so each leg is about
		// 111.3 m and the whole route 222.6 m.
		String line = "[[" + LON + "," + LAT + "],[" + LON + "," + (LAT + 0.001) + "],[" + LON + "," + (LAT + 0.002) + "]]";
		gps.navigationStart(json("{'target':{'geometry':{'type':'LineString','coordinates':" + line + "}},'reverse':true}"));
		// reversed, the route starts at its far end
		assertTrue(calls("navigationUpdate").get(0).startsWith("'', [[-122.60000, 45.50200],[-122.60000, 45.50100],[-122.60000, 45.50000]], 222.6"));
		// The first fix lies just beyond the far end, where the reversed route begins; the second,
		// three seconds on, lies near the middle point.
		fix(LAT + 0.0021, LON, 10, 1);
		fix(LAT + 0.0011, LON, 10, 3);
		// the second point is nearest, now two are left
		assertTrue(calls("navigationProgress").get(0).startsWith("2,[],111.3"));
		// too soon after the last fix to count
		fix(LAT, LON, 10, 1);
		assertTrue(calls("navigationStopped").isEmpty());
	}

	@Test
	public void recordATrackAndSaveItToTheMap() {
		// Stored under the offline account so recordingChange can name the map by id and the saved
		// track can be looked up under M1.
		CollaborativeMap map = new CollaborativeMap();
		map.setId("M1");
		map.setAccount(dao.getOfflineAccount());
		dao.saveAccountObject(map);

		gps.recordingChange(json("{'map':'M1','name':'Ridge walk','show':true}"));
		idle();
		assertEquals(1, calls("recordingUpdate").size());
		// Recording moves AndroidLocationService into the foreground with the tracking
		// notification, unlike following.
		assertEquals(AndroidLocationService.NOTIFICATION_TRACKING, shadowOf(locationService.get()).getLastForegroundNotificationId());
		assertFalse(shadowOf(locationService.get()).isForegroundStopped());

		fix(LAT, LON, 5, 1);
		fix(LAT + 0.001, LON, 5, 5);
		fix(LAT + 0.002, LON + 0.001, 5, 5);
		List<String> updates = calls("recordingUpdate");
		// One update when recording starts plus one for each of the three fixes; the last one
		// begins with the recording's settings as JSON.
		assertEquals(4, updates.size());
		assertTrue(updates.get(3).startsWith("{\"map\":\"M1\",\"name\":\"Ridge walk\",\"show\":true}"));

		gps.recordingStop(json("{'save':true}"));
		idle();
		assertEquals(1, calls("recordingStopped").size());
		List<AppTrack> tracks = dao.getMapObjects(AppTrack.class, "M1");
		assertEquals(1, tracks.size());
		assertEquals("Ridge walk", tracks.get(0).getLabel());
		// All three fixes became track points. Coordinates are read latitude first, so [2][0] is
		// the third fix's latitude.
		assertEquals(3, tracks.get(0).getWay().getLatLngCoordinates().length);
		assertEquals(LAT + 0.002, tracks.get(0).getWay().getLatLngCoordinates()[2][0], 1e-9);
		// Saving clears the recovery time, so a restart would find nothing to recover.
		assertEquals(0L, gps.getStatus().getLong("recoverTrackLastTime").longValue());
		// recording was what kept the service in the foreground
		assertTrue(shadowOf(locationService.get()).isForegroundStopped());
	}

	@Test
	public void recordingTakesAccurateFixesOncePerLevelInterval() {
		gps.recordingChange(json("{'name':'Loop'}"));
		idle();
		fix(LAT, LON, 5, 1);
		// too inaccurate; the next good fix counts at once, the one after is too soon for "high" (5 s)
		fix(LAT + 0.001, LON, 60, 5);
		fix(LAT + 0.002, LON, 5, 1);
		fix(LAT + 0.003, LON, 5, 2);
		// The fix before came only two seconds after the accepted LAT + 0.002 fix and was skipped.
		// This one comes seven seconds after it, so LAT + 0.004 becomes the third point.
		fix(LAT + 0.004, LON, 5, 5);
		gps.recordingStop(json("{'save':true}"));

		// without a map the track goes to the account
		UserTrack track = dao.getAccountObjects(UserTrack.class, dao.getOfflineAccount()).get(0);
		assertEquals("Loop", track.getTitle());
		double[][] points = track.getWay().getLatLngCoordinates();
		// The points kept are LAT, LAT + 0.002 and LAT + 0.004.
		assertEquals(3, points.length);
		assertEquals(LAT + 0.002, points[1][0], 1e-9);
		assertEquals(LAT + 0.004, points[2][0], 1e-9);
	}

	@Test
	public void recoverAnInterruptedRecording() throws InterruptedException {
		gps.recordingChange(json("{'name':'Cut short'}"));
		idle();
		fix(LAT, LON, 5, 1);
		// fix returns the time it stamped, which the restarted service reports as the last
		// recorded fix.
		long lastFix = fix(LAT + 0.001, LON, 5, 5);

		// A new GpsService over the same DAO stands for a restart; the unfinished recording is
		// still there, marked by recoverTrackLastTime.
		gps = startGps();
		assertEquals(lastFix, gps.getStatus().getLong("recoverTrackLastTime").longValue());
		// Continuing is asynchronous; its RecoverTrackEvent is awaited before more fixes are fed.
		gps.recoverTrackContinue(json("{}"));
		await(() -> !of(RecoverTrackEvent.class).isEmpty());
		idle();
		fix(LAT + 0.002, LON, 5, 5);
		// An update after the restart already carries the name given before it, so the recording
		// resumed instead of starting anew.
		assertTrue(calls("recordingUpdate").get(1).contains("\"name\":\"Cut short\""));
		gps.recordingStop(json("{'save':true}"));
		// Two fixes before the restart and one after make a single three-point track.
		assertEquals(3, dao.getAccountObjects(UserTrack.class, dao.getOfflineAccount()).get(0).getWay().getLatLngCoordinates().length);

		// nothing is left to recover: continuing only reports back
		events.clear();
		gps.recoverTrackContinue(json("{}"));
		await(() -> !of(RecoverTrackEvent.class).isEmpty());
		assertTrue(calls("recordingUpdate").isEmpty());
	}

	@Test
	public void recoveredTrackCanBeSavedOrDiscarded() throws InterruptedException {
		gps.recordingChange(json("{'name':'First'}"));
		idle();
		fix(LAT, LON, 5, 1);
		gps = startGps();
		// Saving the recovered track stores it under the account. Discarding a later one leaves
		// the count at one, and both clear the recovery time.
		gps.recoverTrackSave();
		await(() -> !of(RecoverTrackEvent.class).isEmpty());
		assertEquals("First", dao.getAccountObjects(UserTrack.class, dao.getOfflineAccount()).get(0).getTitle());
		assertEquals(0L, gps.getStatus().getLong("recoverTrackLastTime").longValue());

		gps.recordingChange(json("{'name':'Second'}"));
		idle();
		fix(LAT, LON, 5, 5);
		gps = startGps();
		gps.recoverTrackDiscard();
		await(() -> !of(RecoverTrackEvent.class).isEmpty());
		assertEquals(1, dao.getAccountObjects(UserTrack.class, dao.getOfflineAccount()).size());
		assertEquals(0L, gps.getStatus().getLong("recoverTrackLastTime").longValue());
	}

	@Test
	public void shareMyLocationWithTheBackend() throws Exception {
		BackendStandIn backend = new BackendStandIn(0).start();
		try {
			// The backend's URL becomes the upstream server for the app's requests. The finally
			// block clears it and stops the backend even when an assertion fails.
			RuntimeProperties.setUpstreamServer(backend.getUrl());
			TestDevice device = new TestDevice(folder.newFolder());
			String me = device.signIn(backend.getUrl() + "/app/activate/mobile?name=Phone").getId();
			// The device's DAO and API client replace the test's own before startGps, so the new
			// service shares as the device's signed-in account.
			dao = device.dao;
			api = device.api;
			gps = startGps();

			gps.sharingStart(json("{'name':'Jo','color':'#00ff00','recipients':['M1','team@example.org']}"));
			idle();
			// The page gets the name, the colour and the recipients as a JSON array.
			assertEquals("'Jo', '#00ff00', [\"M1\",\"team@example.org\"]", calls("sharingStarted").get(0));
			assertEquals(AndroidLocationService.NOTIFICATION_TRACKING, shadowOf(locationService.get()).getLastForegroundNotificationId());
			fix(LAT, LON, 20, 1);
			// Positions reach the backend off the main thread, so the test polls until one for
			// this account arrives.
			await(() -> backend.getPosition(me) != null);
			IJSONObject shared = backend.getPosition(me);
			assertEquals("[" + LON + "," + LAT + "]", shared.getJSONArray("location").toString());
			assertEquals("Jo", shared.getString("name"));
			assertEquals("#00ff00", shared.getString("stroke"));
			assertEquals(2, shared.getJSONArray("recipients").size());

			// one position per 10 s
			fix(LAT + 0.001, LON, 20, 3);
			// This fix came 3 s after the first, inside the 10 s spacing, so after a short wait
			// the backend still holds LAT. The fix 7 s later, 10 s after the first, is sent.
			Thread.sleep(300);
			assertEquals(LAT, backend.getPosition(me).getJSONArray("location").getDouble(1), 1e-9);
			fix(LAT + 0.002, LON, 20, 7);
			await(() -> backend.getPosition(me).getJSONArray("location").getDouble(1) > LAT + 0.0015);

			gps.sharingStop();
			assertEquals(1, calls("sharingStopped").size());
			// name and colour are kept for next time, the recipients are not
			IJSONObject next = gps.getStatus().getJSONObject("sharing");
			assertEquals("Jo", next.getString("name"));
			assertEquals(0, next.getJSONArray("recipients").size());
		} finally {
			RuntimeProperties.setUpstreamServer(null);
			backend.stop();
		}
	}

	@Test
	public void withoutPermissionTheActionWaitsForIt() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With permission denied the action does not start; a PermissionEvent with id 2 and no
		// payload asks for it instead.
		gps.locationStartFollow();
		PermissionEvent asked = of(PermissionEvent.class).get(0);
		assertEquals(2, asked.getId());
		assertNull(asked.getPayload());
		idle();
		assertTrue(calls("gpsSearching").isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Answering with the same id 2 resumes the held follow action, so the next fix reaches the
		// page.
		gps.locationPermissionGranted(json("{'id':2}"));
		fix(LAT, LON, 8, 1);
		assertNotNull(calls("followTaskUpdate").get(0));
	}
}
