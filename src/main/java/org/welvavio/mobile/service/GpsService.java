/*
 * Coordinates the device's location use for several features: following the user's position,
 * navigating to a target, creating a marker at the current fix, sharing location and recording a
 * track. Each start or stop call changes a bitmask of running tasks under one lock and then calls
 * afterUpdatingTasks. That method either starts native updates at the greatest common divisor of
 * the tasks' intervals or puts the adapter into a timed cooldown before stopping it. Native fixes
 * and headings return through handleLocationUpdate and the listener. Every result reaches the UI
 * as a GpsEvent on one subject, whose foreground subscribers also switch heading updates on or
 * off.
 */
package org.welvavio.mobile.service;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.welvavio.DownstreamEventBus;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.LocationPoint;
import org.welvavio.mobile.location.NativeLocationAdapter;
import org.welvavio.mobile.location.TrackRecorder;
import org.welvavio.mobile.location.events.GettingLocationEvent;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.PermissionEvent;
import org.welvavio.mobile.location.events.RecoverTrackEvent;
import org.welvavio.mobile.location.events.ShowAlertEvent;
import org.welvavio.mobile.location.events.StartTrackEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;
import org.welvavio.mobile.location.tasks.NavigationTask;
import org.welvavio.mobile.location.tasks.RecordingTask;
import org.welvavio.mobile.location.tasks.SharingTask;
import org.welvavio.reactive.RxUtil;

/**
 * One shared instance holds the task mask and the adapter state, so all callers see the same set
 * of running tasks.
 */
@Singleton
public class GpsService {

	/**
	 * Public id, distinct from the private permission-check ids 2 to 6 below.
	 */
	public static final int PERMISSION_CAMERA_GPS = 7;

	/**
	 * Ids sent in a PermissionEvent and matched in locationPermissionGranted to resume the action
	 * that asked for permission.
	 */
	private static final int PERMISSION_CHECK_FOLLOW = 2;
	private static final int PERMISSION_CHECK_RECORDING_START = 3;
	private static final int PERMISSION_CHECK_NAVIGATE = 4;
	private static final int PERMISSION_CHECK_CREATE_MARKER = 5;
	private static final int PERMISSION_CHECK_SHARING = 6;

	/**
	 * Each flag is a distinct power of two, so one int can hold any combination of running tasks.
	 */
	private static final int TASK_LOCATE = 2;
	private static final int TASK_NAVIGATE = 8;
	private static final int TASK_CREATE_MARKER = 16;
	private static final int TASK_SHARING = 32;
	private static final int TASK_RECORDING = 4;

	/**
	 * Value 36; if recording or sharing is running, startUpdates is asked for persistent updates.
	 */
	private static final int BACKGROUND_TASK_MASK = TASK_RECORDING | TASK_SHARING;
	/**
	 * Value 46, covering every task except marker creation (16); while any of these runs, fixes
	 * are sent as follow updates and headings may be requested.
	 */
	private static final int BLUE_DOT_TASK_MASK = TASK_LOCATE | BACKGROUND_TASK_MASK | TASK_NAVIGATE;

	/**
	 * For 30 s after the last task stops, the adapter runs at a slow 5000 ms interval before it is
	 * stopped.
	 */
	private static final int GPS_COOLDOWN_TIME = 1000*30;

	/**
	 * A cached fix younger than 10 s is replayed to a newly started follow task.
	 */
	private static final long LAST_LOCATION_TIMEOUT = 1000*10;
	
	/**
	 * sharingStart saves the sharing options under this key, without recipients, and
	 * getInitialSharingState reads them back.
	 */
	private static final String LOCATION_SHARING_SETTINGS_KEY = "location_sharing_defaults";

	/**
	 * Idle means the adapter is stopped, Active means it runs for tasks, and Cooldown means it
	 * runs slowly with a stop timer pending.
	 */
	private enum NativeAdapterState { Idle, Cooldown, Active }

	/**
	 * Guards runningTasks, the task objects and the adapter state; native callbacks, the cooldown
	 * timer and subscriber hooks take it as well.
	 */
	private final Object taskStateLock = new Object();
	/**
	 * Holds the async track-recovery jobs started through RxUtil.DoAsync.
	 */
	private final CompositeDisposable backgroundTasks = new CompositeDisposable();

	private final NativeLocationAdapter.NativeLocationListener nativeListener;

	/**
	 * Changed only in afterUpdatingTasks and in the cooldown timer callback.
	 */
	private NativeAdapterState nativeAdapterState;
	private Disposable nativeCooldownTimer;


	/**
	 * Every event is published here; foregroundEvents and addLocationSubscription both read from
	 * it.
	 */
	private final PublishSubject<GpsEvent> subject;
	private final Observable<GpsEvent> foregroundEvents;
	/**
	 * afterUpdatingTasks reads this to decide whether heading updates are requested.
	 */
	private final AtomicBoolean hasForegroundObservers = new AtomicBoolean(false);

	/**
	 * Bitmask of TASK_ flags; 0 means no task needs location.
	 */
	private int runningTasks;
	/**
	 * Last value passed to handleLocationUpdate; null if the adapter last reported searching.
	 */
	private LocationPoint lastLocation;

	private NavigationTask navigationTask;
	private SharingTask sharingTask;
	private RecordingTask recordingTask;
	private Disposable recordingMapChangeListener;
	/**
	 * True from createMarkerStart until the first non-null fix or a cancel.
	 */
	private boolean isCreatingMarker;
	/**
	 * Set from the fix's own course when moving fast; while non-null it replaces the compass
	 * reading in onHeadingUpdate.
	 */
	private Float courseHeading;

	private final CompositeDisposable locationSubscriptions;
	
	private final NativeLocationAdapter nativeAdapter;
	private final UserTrackService userTrackService;
	private final MapObjectService mapObjectService;
	private final MobileSettingsProvider mobileSettingsProvider;
	private final APIClientProvider apiProvider;
	private final MetricReporting metricReporting;
	private final DownstreamEventBus eventBus;
	private final SQLiteDAO dao;
	private final ILogger log;
	private final ILogFactory logFactory;

	@Inject
	public GpsService(NativeLocationAdapter nativeAdapter,
	                  MobileSettingsProvider mobileSettingsProvider,
	                  APIClientProvider apiProvider,
	                  UserTrackService userTrackService,
	                  MapObjectService mapObjectService,
	                  MetricReporting metricReporting,
	                  DownstreamEventBus eventBus,
	                  SQLiteDAO dao,
	                  ILogFactory logFactory) {
		// The listener is built here, but it only reaches the adapter later, through
		// afterUpdatingTasks.
		this.nativeListener = buildNativeListener();
		this.nativeAdapterState = NativeAdapterState.Idle;
		this.nativeCooldownTimer = null;
		this.subject = PublishSubject.create();
		this.runningTasks = 0;
		this.lastLocation = null;
		this.navigationTask = null;
		this.sharingTask = null;
		this.recordingTask = null;
		this.recordingMapChangeListener = null;
		this.isCreatingMarker = false;
		this.courseHeading = null;
		this.locationSubscriptions = new CompositeDisposable();
		this.nativeAdapter = nativeAdapter;
		this.userTrackService = userTrackService;
		this.mapObjectService = mapObjectService;
		this.mobileSettingsProvider = mobileSettingsProvider;
		this.apiProvider = apiProvider;
		this.metricReporting = metricReporting;
		this.eventBus = eventBus;
		this.dao = dao;
		this.log = logFactory.getLogger(GpsService.class);
		this.logFactory = logFactory;
		// The first subscriber and the release of the last one call back into this service, and
		// each new subscriber triggers a state replay in onNewForegroundSubscriber.
		this.foregroundEvents = RxUtil.createAutoReleasingHot(subject, this::onFirstForegroundSubscriber, this::afterLastForegroundSubscriber)
						.doOnSubscribe(this::onNewForegroundSubscriber);
	}


	/*************************
	 *
	 *  Public APIs
	 * 
	 *************************/

	/**
	 * Returns an observer of GPS location events for foreground content.
	 * GPS updates are reconfigured when the first foreground subscriber arrives
	 * and after the last one is released.
	 * @return A hot observable of GPS events
	 */
	public Observable<GpsEvent> getUpdates() {
		return this.foregroundEvents;
	}

	/**
	 * Check to see whether the device can get GPS at all.
	 * Does not check for permissions
	 * @return If GPS is available
	 */
	public boolean hasGps() {
		return nativeAdapter.hasGps();
	}
	
	/**
	 * Start watching for the user's location.
	 */
	public void locationStartFollow() {
		// Without permission the lambda does not run; a PermissionEvent with id 2 is emitted
		// instead, and locationPermissionGranted calls this method again later.
		withLocationPermission(PERMISSION_CHECK_FOLLOW, null,() -> {
			synchronized (taskStateLock) {
				// If following is already on, return without reconfiguring or replaying the cached
				// fix.
				if ((runningTasks & TASK_LOCATE) > 0) return;
				runningTasks |= TASK_LOCATE;
				afterUpdatingTasks();
				// Replays the cached fix only if it is younger than LAST_LOCATION_TIMEOUT: a fix
				// stamped 8 s ago is sent at once, one 12 s ago is not, and the UI waits for the
				// next update.
				if (lastLocation != null && System.currentTimeMillis() - LAST_LOCATION_TIMEOUT < lastLocation.time) {
					sendLocateTaskUpdate(lastLocation);
				}
			}
		});
	}

	/**
	 * Stop watching for the user's location.
	 */
	public void locationStopFollow() {
		synchronized (taskStateLock) {
			// Clears only the locate bit; other tasks keep the adapter running, and if none remain
			// afterUpdatingTasks starts the cooldown.
			runningTasks = runningTasks & ~TASK_LOCATE;
			afterUpdatingTasks();
		}
	}

	/**
	 * Start navigating to a location
	 * @param json The params for the navigation task
	 */
	public void navigationStart(IJSONObject json) {
		// A device without a compass gets an alert, with no permission check and no task.
		if (nativeAdapter.hasCompass()) {
			withLocationPermission(PERMISSION_CHECK_NAVIGATE, json, () -> {
				synchronized (taskStateLock) {
					// Replaces any earlier navigation task; "reverse" defaults to false when
					// absent.
					navigationTask = new NavigationTask(json.getJSONObject("target"), json.getBoolean("reverse", false), GpsService.this, subject);
					runningTasks |= TASK_NAVIGATE;
					// The new task publishes its full state before the adapter is reconfigured.
					navigationTask.sendFullState();
					afterUpdatingTasks();
				}
			});
		} else {
			subject.onNext(new ShowAlertEvent("Unable to navigate on devices without a compass"));
		}
		
	}

	/**
	 * Stop navigating toward a location
	 */
	public void navigationStop() {
		synchronized (taskStateLock) {
			this.navigationTask = null;
			runningTasks = runningTasks & ~TASK_NAVIGATE;
			subject.onNext(new WebViewGpsEvent("navigationStopped"));
			afterUpdatingTasks();
		}

	}

	/**
	 * Initiate creation of a marker
	 */
	public void createMarkerStart() {
		withLocationPermission(PERMISSION_CHECK_CREATE_MARKER, null,() -> {
			synchronized (taskStateLock) {
				isCreatingMarker = true;
				// The searching signal is sent here only if no other task was running; otherwise
				// the next fix in handleLocationUpdate decides.
				if (runningTasks == 0) subject.onNext(new GettingLocationEvent(true));
				runningTasks |= TASK_CREATE_MARKER;
				afterUpdatingTasks();
			}
		});
	}

	/**
	 * Cancel creation of a marker
	 */
	public void createMarkerCancel() {
		synchronized (taskStateLock) {
			// Clearing the flag stops handleLocationUpdate from opening the marker dialog.
			isCreatingMarker = false;
			runningTasks = runningTasks & ~TASK_CREATE_MARKER;
			afterUpdatingTasks();
			subject.onNext(new GettingLocationEvent(false));
		}
	}

	/**
	 * Start or update sharing of location
	 * @param json The params for the task
	 */
	public void sharingStart(IJSONObject json) {
		withLocationPermission(PERMISSION_CHECK_SHARING, json, () -> {
			// The task is built outside the lock; if it has no recipients, sharing is stopped
			// instead of started.
			SharingTask candidateTask = new SharingTask(json, subject, log, apiProvider, dao);
			if (candidateTask.getRecipients().length > 0) {
				synchronized (taskStateLock) {
					runningTasks |= TASK_SHARING;
					sharingTask = candidateTask;
					afterUpdatingTasks();
					sharingTask.sendState();
				}
			} else {
				sharingStop();
			}
			// The options are saved whether sharing started or stopped; the remove call also
			// changes the caller's json.
			dao.open();
			json.remove("recipients");
			dao.putSetting(LOCATION_SHARING_SETTINGS_KEY, json.toString());
			dao.close();
		});
	}

	/**
	 * Stop sharing location.
	 */
	public void sharingStop() {
		synchronized (taskStateLock) {
			// With no sharing task, only the bit is cleared, and the stop event is still emitted.
			if (sharingTask != null) sharingTask.shutdown();
			sharingTask = null;
			runningTasks = runningTasks & ~TASK_SHARING;
			afterUpdatingTasks();
			subject.onNext(new WebViewGpsEvent("sharingStopped"));
		}
	}
	
	/**
	 * Start or update recording. 
	 * @param json the params object for the task
	 */
	public void recordingChange(IJSONObject json) {
		withLocationPermission(PERMISSION_CHECK_RECORDING_START, json, () -> {
			synchronized (taskStateLock) {
				// A running recording task is reused and only given the new settings; a new
				// recorder is made only when none exists.
				RecordingTask candidate = this.recordingTask;
				if (candidate == null) {
					TrackRecorder recorder = new TrackRecorder(metricReporting, dao, mapObjectService, userTrackService, logFactory);
					candidate = new RecordingTask(recorder, mobileSettingsProvider.getLocation().getRecordingLevel(), subject, log);
				}
				// StartTrackEvent is emitted before the task is installed and sends its state.
				subject.onNext(new StartTrackEvent());
				useNewRecordingTaskNoLock(json, candidate);
			}
		});
	}

	/**
	 * Stop recording.
	 * @param json The params for the finishing
	 */
	public void recordingStop(IJSONObject json) {
		// The "save" flag decides whether finish writes the track to the database.
		boolean recordingFinishShouldWriteToDatabase = json.getBoolean("save");
		log.i("Recording end: " + recordingFinishShouldWriteToDatabase);
		synchronized (taskStateLock) {
			recordingTask.finish(recordingFinishShouldWriteToDatabase);
			recordingTask = null;
			runningTasks = runningTasks & ~ TASK_RECORDING;
			subject.onNext(new WebViewGpsEvent("recordingStopped"));
			afterUpdatingTasks();
		}
	}

	/**
	 * Continue recording with the recovered track
	 * @param json The params for the new recording
	 */
	public void recoverTrackContinue(IJSONObject json) {
		// If recording is already running, nothing is recovered and only the completion event is
		// sent.
		if (this.recordingTask != null) {
			recoverTrackComplete();
			return;
		}
		withLocationPermission(PERMISSION_CHECK_RECORDING_START, json, () -> {
			// Loads the recovery recorder on the io scheduler; the last callback also sends only
			// the completion event.
			RxUtil.DoAsync(backgroundTasks, metricReporting, Schedulers.io(), Schedulers.io(),
					() -> TrackRecorder.getRecoveryRecorder(dao, userTrackService, mapObjectService),
					(recorder) -> {
						synchronized (taskStateLock) {
							// Checked again under the lock, because recordingChange may have
							// installed a task while the recorder was loading.
							if (this.recordingTask == null) {
								useNewRecordingTaskNoLock(null, new RecordingTask(recorder, mobileSettingsProvider.getLocation().getRecordingLevel(), subject, log));
							}
							recoverTrackComplete();
						}
					}
			, this::recoverTrackComplete);
		});

	}

	/**
	 * Install a recording task and start recording with it.
	 *
	 * Must call this method while holding a lock on this.taskStateLock
	 * @param json Options for the recording
	 * @param task The recording task to transition to
	 */
	private void useNewRecordingTaskNoLock(IJSONObject json, RecordingTask task) {
		// json is null on the recovery path.
		this.recordingTask = task;
		recordingTask.updateSettings(json);

		// Created once and kept across tasks; it reads recordingTask when an event arrives, so
		// later tasks are covered too.
		if (recordingMapChangeListener == null) {
			recordingMapChangeListener = eventBus.getEventObserver(AccountObjectIdChangeEvent.class)
					.filter(event -> event.type == CollaborativeMap.class)
					.subscribe(event -> {
						RecordingTask localRecordingTask = recordingTask;
						if (localRecordingTask != null) {
							IJSONObject newSettings = localRecordingTask.getSettings();
							// When a map gets a new id, a recording whose "map" equals the old id,
							// ignoring case, is pointed at the new id and its settings are
							// reapplied.
							if (StringUtils.equalsIgnoreCase(newSettings.getString("map"), event.oldId)) {
								newSettings.put("map", event.newId);
								localRecordingTask.updateSettings(newSettings);
							}
						}
					});
		}

		this.runningTasks |= TASK_RECORDING;
		afterUpdatingTasks();
		recordingTask.sendState();
	}
	
	/**
	 * Discard a recovered track.
	 */
	public void recoverTrackDiscard() {
		// Runs the discard on the io scheduler and then emits RecoverTrackEvent; the returned
		// Object only gives the async call a value.
		RxUtil.DoAsync(backgroundTasks, metricReporting, Schedulers.io(), Schedulers.io(),
				() -> { TrackRecorder.discardRecoveredTrack(dao, userTrackService, mapObjectService); return new Object(); },
				(x) -> recoverTrackComplete());
	}

	/**
	 * Save a recovered track and close it.
	 */
	public void recoverTrackSave() {
		// Same pattern as recoverTrackDiscard, but saves the recovered track.
		RxUtil.DoAsync(backgroundTasks, metricReporting, Schedulers.io(), Schedulers.io(),
				() -> { TrackRecorder.saveRecoveredTrack(dao, userTrackService, mapObjectService); return new Object(); },
				(x) -> recoverTrackComplete());
	}

	/**
	 * Notify the caller that an operation regarding track recovery has completed.
	 */
	public void recoverTrackComplete() {
		subject.onNext(new RecoverTrackEvent());
	}

	/**
	 * Resume the action that was waiting for location permission.
	 * @param json The permission id and the original payload
	 */
	public void locationPermissionGranted(IJSONObject json) {
		// "id" is the permission-check id sent in the PermissionEvent, and unknown ids are
		// ignored; follow and marker take no payload, while the others read it from "payload".
		switch (json.getInteger("id")) {
			case PERMISSION_CHECK_FOLLOW: locationStartFollow(); break;
			case PERMISSION_CHECK_NAVIGATE: navigationStart(json.getJSONObject("payload")); break;
			case PERMISSION_CHECK_RECORDING_START: recordingChange(json.getJSONObject("payload")); break;
			case PERMISSION_CHECK_CREATE_MARKER: createMarkerStart(); break;
			case PERMISSION_CHECK_SHARING: sharingStart(json.getJSONObject("payload")); break;
		}
	}

	/*************************
	 *
	 *  Private Methods for Task lifecycle management
	 *
	 *************************/

	private void afterUpdatingTasks() {
		log.w("After updating tasks " + runningTasks);
		// Any running task restarts updates with settings derived from the whole mask, and that
		// cancels a pending cooldown.
		if (runningTasks > 0) {
			// Example: locate and recording give mask 6, so the interval is gcd(3000, 1000) = 1000
			// ms.
			int interval = getGpsInterval(runningTasks);
			boolean persistent = (runningTasks & BACKGROUND_TASK_MASK) > 0;
			// Headings are requested only for blue-dot tasks, and only while something in the
			// foreground is subscribed.
			boolean headings = (runningTasks & BLUE_DOT_TASK_MASK) > 0 && hasForegroundObservers.get();

			if (nativeCooldownTimer != null) {
				nativeCooldownTimer.dispose();
				nativeCooldownTimer = null;
			}

			log.i("Spinning up GPS updates " + interval + " presistent:" + persistent + " headings:" + headings);
			nativeAdapter.startUpdates(nativeListener, interval, persistent, headings);
			nativeAdapterState = NativeAdapterState.Active;
		} else if (nativeAdapterState == NativeAdapterState.Active) {
			log.i("Putting GPS into cooldown period");
			nativeAdapter.startUpdates(nativeListener, 5000, false, false);
			nativeCooldownTimer = Observable.timer(GPS_COOLDOWN_TIME, TimeUnit.MILLISECONDS).take(1).subscribe(
					(x) -> {
						log.i("Shutting down GPS after cooldown period");
						synchronized (taskStateLock) {
							// A start in between sets Active and disposes the timer; this check
							// also covers a tick that arrives during that start.
							if (nativeAdapterState != NativeAdapterState.Cooldown || runningTasks > 0) return;
							nativeAdapter.stopUpdates();
							nativeAdapterState = NativeAdapterState.Idle;
							nativeCooldownTimer = null;
						}
					}
			, (e) -> log.e("Timer failed", e));
			nativeAdapterState = NativeAdapterState.Cooldown;
		}

		// Tells the UI to stop following whenever no blue-dot task remains, even while a marker is
		// being created.
		if ((runningTasks & BLUE_DOT_TASK_MASK) == 0) subject.onNext(new WebViewGpsEvent("followTaskStop"));
	}

	/**
	 * Find the required update interval
	 * @param tasks The task to find the interval for
	 * @return The greatest common divisor, in milliseconds, of the intervals needed by the given tasks.
	 * A value of 0 means no task needs updates.
	 */
	private int getGpsInterval(int tasks) {

		// Each task's interval is folded into a running gcd; findGreatestDivisor(x, 0) returns x,
		// so the first matching task sets the starting value.
		int interval = 0;
		if ((tasks & TASK_LOCATE) > 0) interval = findGreatestDivisor(3000, interval);
		if ((tasks & TASK_NAVIGATE) > 0) interval = findGreatestDivisor(3000, interval);
		if ((tasks & TASK_CREATE_MARKER) > 0) interval = findGreatestDivisor(1000, interval);
		if ((tasks & TASK_SHARING) > 0) interval = findGreatestDivisor(SharingTask.INTERVAL_UPDATE, interval);
		if ((tasks & TASK_RECORDING) > 0) interval = findGreatestDivisor(1000, interval);
		return interval;
	}

	/**
	 * Called by the native listener; a null fix means the adapter is still searching.
	 */
	private void handleLocationUpdate(LocationPoint loc) {
		log.i("Update " + (loc == null ? "searching" : loc.toJsonString()));
		synchronized (taskStateLock) {
			// Fixes that arrive during cooldown are dropped.
			if (runningTasks == 0) return;
			
			if ((runningTasks & BLUE_DOT_TASK_MASK) > 0) sendLocateTaskUpdate(loc);
			
			if (isCreatingMarker) {
				if (loc == null) {
					subject.onNext(new GettingLocationEvent(true));
				} else {
					// The first real fix ends marker creation and opens the dialog with that
					// location.
					createMarkerCancel();
					subject.onNext(new WebViewGpsEvent("startCreateMarkerDialog", loc.toJsonString()));
				}
			}
			
			// Above this speed the fix's course drives the shown heading; a slower or null fix
			// clears it, so the compass is used again.
			if (loc != null && loc.speed > 4.47 /* 10 mph */) {
				courseHeading = loc.courseHeading;
			} else {
				courseHeading = null;
			}
			if (navigationTask != null) navigationTask.handleUpdate(loc);
			if (sharingTask != null) sharingTask.handleUpdate(loc);
			if (recordingTask != null) recordingTask.handleUpdate(loc);
			// Stored even when null.
			lastLocation = loc;
		}
	}

	private void sendLocateTaskUpdate(LocationPoint loc) {
		if (loc == null) {
			subject.onNext(new WebViewGpsEvent("gpsSearching"));
		} else {
			 // The payload is the point's JSON, then a comma, then the accuracy.
			 subject.onNext(new WebViewGpsEvent("followTaskUpdate", loc.toJsonString() + "," + loc.accuracy));
		}
	}

	/**
	 * Headings can now be requested, so the adapter is reconfigured.
	 */
	private void onFirstForegroundSubscriber() {
		log.i("Have a foreground subscriber");
		synchronized (taskStateLock) {
			hasForegroundObservers.set(true);
			afterUpdatingTasks();
		}
	}

	/**
	 * Each new subscriber gets a replay: followTaskStop if nothing draws the dot, plus the full
	 * navigation and sharing state.
	 */
	private void onNewForegroundSubscriber(Disposable d) {
		synchronized (taskStateLock) {
			if ((runningTasks & BLUE_DOT_TASK_MASK) == 0) subject.onNext(new WebViewGpsEvent("followTaskStop"));
			if (navigationTask != null) navigationTask.sendFullState();
			if (sharingTask != null) sharingTask.sendState();
		}
	}
	
	/**
	 * Cancels any marker creation, then reconfigures the adapter without headings.
	 */
	public void afterLastForegroundSubscriber() {
		log.i("last foreground subscriber");
		synchronized (taskStateLock) {
			if (isCreatingMarker) createMarkerCancel();
			hasForegroundObservers.set(false);
			afterUpdatingTasks();
		}
	}

	/**
	 * Example: gcd(3000, 1000) goes (3000, 1000) → (1000, 0) and returns 1000; with b = 0 it
	 * returns a at once.
	 */
	private int findGreatestDivisor(int a, int b) { // use euclid's algorithm
		while (b != 0) {
			int tmp = b;
			b = a % b;
			a = tmp;
		}
		return a;
	}

	/*************************
	 * 
	 *  Methods to write the status object used by the UI to make decisions
	 *  
	 *************************/

	/**
	 * Get a json object describing the current state of this service and the device hosting it
	 * @return a state object from MobileSettingsProvider merged with details about location sharing and recording
	 */
	public IJSONObject getStatus() {
		IJSONObject status = RuntimeProperties.getJSONProvider().getJSONObject();
		status.put("sharing", getInitialSharingState());
		MobileSettingsProvider.Location settings = mobileSettingsProvider.getLocation();
		status.put("headingType", settings.getShowHeading());
		status.put("northReference", settings.getNorthReference());
		status.put("hasCompass", Boolean.valueOf(nativeAdapter.hasCompass()));
		// The recovery time is looked up only when no recording is running; otherwise, or if the
		// lookup returns null, 0 is reported.
		Long lastRecoveryTime = 0L;
		if (this.recordingTask == null) {
			lastRecoveryTime = TrackRecorder.getRecoveryLastTime(dao);
		}
		status.put("recoverTrackLastTime", Long.valueOf(lastRecoveryTime != null ? lastRecoveryTime.longValue() : 0L));
		log.i("getStatus " + status);
		return status;
	}

	private IJSONObject getInitialSharingState() {
		dao.open();
		String defaultJson = dao.getSetting(LOCATION_SHARING_SETTINGS_KEY, null);
		IJSONObject defaults;
		// With no saved options, a name is built from the offline account: first initial plus last
		// name, then first name, then the part of the email before "@", then a fixed label.
		// Example: first "X" and last "Yz" give "XYz".
		if (defaultJson == null) {
			defaults = RuntimeProperties.getJSONProvider().getJSONObject();

			UserAccount offlineUser = dao.getOfflineAccount();
			String firstName = offlineUser.getFirstName();
			String lastName = offlineUser.getLastName();
			String email = offlineUser.getEmail();

			String name;
			if (lastName != null) {
				name = (firstName == null ? "" : firstName.substring(0,1)) + lastName;
			} else if (firstName != null) {
				name = firstName;
			} else if (email != null) {
				name = email.split("@")[0];
			} else {
				name = "My Device";
			}
			defaults.put("name", name);
			defaults.put("color", "#ff0000");
		} else {
			defaults = RuntimeProperties.getJSONProvider().getJSONObject(defaultJson);
		}

		dao.close();
		IJSONArray initialRecipients = RuntimeProperties.getJSONProvider().getJSONArray();
		// Recipients are never stored in the setting, so they come from the running sharing task
		// or an empty array.
		defaults.put("recipients", sharingTask != null ? sharingTask.getRecipientsJson() : initialRecipients);
		return defaults;
	}

	/*************************
	 * 
	 *  Methods to handle permissions
	 *  
	 *************************/

	private void withLocationPermission(int id, IJSONObject payload, PermissionCallback cb) {
		withLocationPermission(id, payload, cb, null);
	}
	
	/**
	 * With permission, the callback runs at once on the caller's thread; without it, a
	 * PermissionEvent with the id and payload goes to the UI and the optional fallback runs.
	 */
	private void withLocationPermission(int id, IJSONObject payload, PermissionCallback cb, PermissionCallback fallback) {
		if (nativeAdapter.hasPermission()) {
			if (cb != null) cb.callback();
		} else {
			subject.onNext(new PermissionEvent(id, payload));
			if (fallback != null) fallback.callback();
		}
	}

	private interface PermissionCallback {
		public void callback();
	}

	/*************************
	 *
	 *  Helper Methods
	 *
	 *************************/

	public static String coordsToJsonString(double [][] coords) {
		// Null input gives the JSON literal null. Each array becomes [a, b] with 5 decimals, then
		// a third value with 1 decimal and a fourth with none; further values are dropped.
		// Locale.ROOT keeps the decimal point a period. Example: {1.5, 2.0, 3.0} gives [[1.50000,
		// 2.00000,3.0]].
		if (coords == null) return "null";
		StringBuilder builder = new StringBuilder("[");
		boolean isFirst = true;
		for (double [] coord : coords) {
			if (!isFirst) builder.append(",");
			isFirst = false;
			builder.append(String.format(Locale.ROOT,"[%.5f, %.5f", coord[0], coord[1]));
			if (coord.length > 2) {
				builder.append(",");
				builder.append(String.format(Locale.ROOT, "%.1f", coord[2]));
			}
			if (coord.length > 3) {
				builder.append(",");
				builder.append(String.format(Locale.ROOT, "%.0f", coord[3]));
			}
			builder.append("]");
		}
		return builder.append("]").toString();
	}

	public<T extends GpsEvent> void addLocationSubscription(Class<T> eventClass, Consumer<T> onSuccess, Scheduler scheduler) {
		// Subscribes through getUpdates, so it counts as a foreground subscriber; events are
		// filtered by class and delivered on the given scheduler.
		this.locationSubscriptions.add(this.getUpdates().ofType(eventClass).observeOn(scheduler).subscribe(
				onSuccess,
				(e) -> log.e("Error listening for " + eventClass.getName(), e)
		));
	}

	private NativeLocationAdapter.NativeLocationListener buildNativeListener() {
		return new NativeLocationAdapter.NativeLocationListener() {

			// Heading smoothing state, kept only inside this listener.
			final double alpha = .75;
			private long lastHeadingUpdate = 0L;
			private Integer lastHeading = null;
			Double lastSin = null;
			Double lastCos = null;

			@Override
			public void onLocationUpdate(LocationPoint loc) {
				handleLocationUpdate(loc);
			}

			@Override
			public void onHeadingUpdate(int heading) {

				long now = System.currentTimeMillis();
				// Drops heading updates that arrive less than 100 ms apart.
				if (now - 100 < lastHeadingUpdate) return;
				lastHeadingUpdate = now;

				heading = courseHeading != null ? Math.round(courseHeading) : heading;

				double rad = heading * Math.PI/180;
				double sin = Math.sin(rad);
				double cos = Math.cos(rad);
				// Sine and cosine are smoothed separately, so the average wraps across north, and
				// each new reading weighs 0.25. Example: 350° then 10° gives sin ≈ -0.087 and cos
				// ≈ 0.985, which is about 355°, not 180°.
				lastSin = lastSin != null ? alpha*lastSin + (1-alpha)*sin : sin;
				lastCos = lastCos != null ? alpha*lastCos + (1-alpha)*cos : cos;

				int filteredHeading = (int) (Math.atan2(lastSin, lastCos)*180/Math.PI);
				// atan2 gives -180 to 180, and this maps it to 0 to 359; for example, -5 becomes
				// 355.
				filteredHeading = (filteredHeading + 360) % 360;

				// Only changed headings are published.
				if (lastHeading == null || lastHeading != filteredHeading) {
					subject.onNext(new WebViewGpsEvent("updateHeading", Integer.toString(filteredHeading)));
					lastHeading = filteredHeading;
				}
			}

			@Override
			public void onError(Exception e) {
				// The error is logged and shown as an alert; updates are not stopped here.
				log.e("Error in native GPS adapter: " + e);
				subject.onNext(new ShowAlertEvent(e.getMessage()));
			}
		};
	}
}
