/*
 * Connects a location service to a JavaScript user interface. Actions arrive as string names with
 * JSON payloads and start, stop or poke location tasks: marker placement, show/follow location,
 * navigation, track recording and location sharing. Each task's update stream is observed on the
 * main-thread scheduler and turned into JavaScript calls sent through the presenter callback.
 * resume() subscribes to service updates and to whichever tasks already exist, and suspend() drops
 * every subscription and resets the tracking fields, so UI updates flow again only after the next
 * resume(). Permission-gated actions ask the callback first, and the "location:permission_granted"
 * action replays the original action by its numeric check id with the saved payload.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.location.LocationTask;
import org.welvavio.mobile.location.MarkerAtLocationTask;
import org.welvavio.mobile.location.NavigateTask;
import org.welvavio.mobile.location.NavigateTaskState;
import org.welvavio.mobile.location.RecordingTask;
import org.welvavio.mobile.location.RecordingTaskState;
import org.welvavio.mobile.location.ShareLocationTask;
import org.welvavio.mobile.location.ShareLocationTaskState;
import org.welvavio.mobile.location.ShowLocationTask;
import org.welvavio.mobile.location.TrackRecorder;
import org.welvavio.reactive.RxUtil;

/**
 * Task lifetimes are held by LocationService; this class keeps only enough state to avoid
 * subscribing twice to the same task stream.
 */
public class MainPresenterLocationHandler {
    /**
     * Settings key under which the last sharing parameters, without the recipients, are stored as
     * a JSON string; getInitialSharingState reads it back.
     */
    private static final String LOCATION_SHARING_SETTINGS_KEY = "location_sharing_defaults";

    /**
     * Ids passed to verifyPermission and read back from the "id" field of a
     * location:permission_granted payload, where each id maps to one action to replay, so a new id
     * needs a constant and a case in that switch.
     */
    private static final int PERMISSION_CHECK_FOLLOW = 2;
    private static final int PERMISSION_CHECK_RECORDING_START = 3;
    private static final int PERMISSION_CHECK_NAVIGATE = 4;
    private static final int PERMISSION_CHECK_CREATE_MARKER = 5;
    private static final int PERMISSION_CHECK_SHARING = 6;

    /**
     * Every task and service subscription is added here so suspend() can end them all with
     * clear(), which in RxJava leaves the container usable for the next resume(), unlike
     * dispose().
     */
    private final CompositeDisposable foregroundSubscriptions = new CompositeDisposable();
    private final LocationService locationService;
    private final PresenterCallback callback;
    private final ComponentMap components;

    /**
     * Guards against a second recording subscription and is reset by recording/stop and suspend();
     * the two task fields below do the same job but hold the observed task instance, so a new task
     * replacing an old one gets its own subscription.
     */
    private boolean subscribedToRecording = false;
    private ShowLocationTask subscribedToLocation = null;
    private MarkerAtLocationTask subscribedToMarker = null;
    private final Scheduler mainThread;
    private final ILogger log;

    /**
     * Package-private; all collaborators are injected, and mainThread is the scheduler on which
     * every task update is turned into a UI dispatch.
     */
    MainPresenterLocationHandler(LocationService locationService, PresenterCallback callback, ComponentMap componentMap, Scheduler mainThread, ILogger log) {
        this.locationService = locationService;
        this.callback = callback;
        this.components = componentMap;
        this.mainThread = mainThread;
        this.log = log;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example O'Hara becomes O\'Hara and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void subscribeToCreateMarker() {
        MarkerAtLocationTask markerTask = this.locationService.getTask(MarkerAtLocationTask.class);
        // Subscribes only when a marker task exists and differs from the one already observed, so
        // calls from both resume() and location/create-marker do not double the dispatches.
        if (markerTask != null && this.subscribedToMarker != markerTask) {
            this.subscribedToMarker = markerTask;
            this.foregroundSubscriptions.add(markerTask.getUpdates().observeOn(this.mainThread).subscribe(state -> {
                // Running means a position is available: it is handed to the marker dialog as
                // JSON, and the task is then finished.
                if (state.status == LocationTask.Status.Running) {
                    callback.uiDispatch("window.appInterface && appInterface.startCreateMarkerDialog(" + state.location.toJsonString() + ")");
                    markerTask.finish();
                } else if (state.status == LocationTask.Status.Searching) {
                    callback.showGettingLocation();
                    callback.uiDispatch("window.appInterface && appInterface.gpsSearching();");
                }
            }, e -> {
                // Exceptions are rethrown from the error consumer; other Throwables are not
                // rethrown here.
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
            }, () -> {
                // Completion resets state only if this task is still the observed one, so a newer
                // task installed meanwhile keeps its field and its progress indicator.
                if (this.subscribedToMarker == markerTask) {
                    this.subscribedToMarker = null;
                    callback.hideGettingLocation();
                }
            }));
        }
    }

    private void subscribeToShowLocation() {
        ShowLocationTask locationTask = this.locationService.getTask(ShowLocationTask.class);

        if (locationTask != null && this.subscribedToLocation != locationTask) {
            this.subscribedToLocation = locationTask;
            this.foregroundSubscriptions.add(locationTask.getUpdates().observeOn(this.mainThread).subscribe(state -> {
                // A continuous task keeps the screen on with each update; the completion branch
                // below turns it off again.
                if (locationTask.getContinuous()) {
                    callback.keepScreenOn(true);
                }
                if (state.status == LocationTask.Status.Running) {
                    // A missing heading or location is sent as the JavaScript literal undefined;
                    // for example a heading of 90.0 becomes the text 90.0 and a null heading the
                    // text undefined. Freshness is the only argument quoted as a string, and the
                    // location's accuracy is passed separately as the error.
                    String headingString = state.heading == null ? "undefined" : "" + state.heading;
                    String locationString = state.location == null ? "undefined" : state.location.toJsonString();
                    String locationError = state.location == null ? "undefined" : "" + state.location.accuracy;
                    callback.uiDispatch("window.appInterface && appInterface.followTaskUpdate(" + state.continuous + "," + state.restarted + ",'" + state.freshness + "'," + locationString + "," + locationError + "," + headingString + ")");
                } else if (state.status == LocationTask.Status.Searching) {
                    String headingString = state.heading == null ? "undefined" : "" + state.heading;
                    // While searching, freshness is reported as 'pending' with no location or
                    // accuracy, and the separate gpsSearching signal follows.
                    callback.uiDispatch("window.appInterface && appInterface.followTaskUpdate(" + state.continuous + "," + state.restarted + ",'pending', undefined, undefined, " + headingString + ")");
                    callback.uiDispatch("window.appInterface && appInterface.gpsSearching();");
                }
            }, e -> {
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
            }, () -> {
                if (this.subscribedToLocation == locationTask) {
                    this.subscribedToLocation = null;
                    callback.keepScreenOn(false);
                    callback.uiDispatch("window.appInterface && appInterface.followTaskStop()");
                }
            }));
        } else if (locationTask == null) {
            callback.uiDispatch("window.appInterface && appInterface.followTaskStop()");
        }
    }

    private void subscribeToNavigation() {
        NavigateTask navTask = this.locationService.getTask(NavigateTask.class);

        if (navTask != null) {
            this.foregroundSubscriptions.add(navTask.getUpdates().observeOn(this.mainThread).subscribe(state -> {
                // UPDATE sends the title, the whole route and its length; PROGRESS sends only the
                // remaining point count, the newly added points and the length.
                if (state.type == NavigateTaskState.UpdateType.UPDATE) {
                    callback.uiDispatch("window.appInterface && appInterface.navigationUpdate('" + escapeJsString(state.title) + "', " + this.coordsToJsonString(state.route) + ", " + state.length + ")");
                } else if (state.type == NavigateTaskState.UpdateType.PROGRESS) {
                    callback.uiDispatch("window.appInterface && appInterface.navigationProgress(" + state.pointsRemaining + "," + this.coordsToJsonString(state.newPoints) + "," + state.length + ")");
                }

                // arriving is a nullable Boolean, so the null check comes before unboxing; arrival
                // goes through handleAction so the already-stopped check in navigation/arrived
                // applies.
                if (state.arriving != null && state.arriving) {
                    handleAction("navigation/arrived", null);
                }

            }, e -> {
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
            }, () -> callback.uiDispatch("window.appInterface && appInterface.navigationStopped()")));
        }

        // The show-location subscription is checked again here, as the recording and sharing
        // subscriptions also do.
        this.subscribeToShowLocation();
    }

    private void subscribeToRecordingTask() {
        RecordingTask recordingTask = this.locationService.getTask(RecordingTask.class);

        if (recordingTask != null) {
            // The boolean flag, not a task instance, guards this subscription, so a new recording
            // task started while the flag is set is not subscribed until recording/stop or
            // suspend() resets it.
            if (!this.subscribedToRecording) {
                log.i("Found location recording task. Subscribing to it");

                this.subscribedToRecording = true;
                // Only an onNext consumer is given, so in RxJava a stream error goes to the global
                // error handler.
                this.foregroundSubscriptions.add(recordingTask.getUpdates().observeOn(this.mainThread).subscribe(recordingStatus -> {
                    sendRecordingStateToView(recordingStatus);
                }));
                // The current state is sent at once so the UI is filled without waiting for the
                // next emission.
                RecordingTaskState immediateStatus = recordingTask.getState();
                if (immediateStatus != null) {
                    sendRecordingStateToView(immediateStatus);
                }
            }
        }

        this.subscribeToShowLocation();
    }

    private void dispatchSharingStarted(ShareLocationTaskState state) {
        if (state == null) {
            return;
        }
        // Recipients are copied into a JSON array so they reach the UI as a JavaScript array
        // literal, while name and color are escaped for single-quoted strings.
        IJSONArray jsonArray = RuntimeProperties.getJSONProvider().getJSONArray();
        for (int i = 0 ; i < state.recipients.length; i++) {
            jsonArray.add(state.recipients[i]);
        }
        callback.uiDispatch("window.appInterface && appInterface.sharingStarted('" + escapeJsString(state.name) +
                "', '" + escapeJsString(state.color) + "', " + jsonArray.toString() + ")");
    }

    private void subscribeToSharingTask() {
        ShareLocationTask sharingTask = this.locationService.getTask(ShareLocationTask.class);

        if (sharingTask != null) {
            // Each emitted state is sent again as sharingStarted, and completion tells the UI that
            // sharing stopped.
            this.foregroundSubscriptions.add(sharingTask.getUpdates().observeOn(this.mainThread).subscribe(state -> {
                dispatchSharingStarted(state);
            }, e -> {
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
            }, () -> {
                callback.uiDispatch("window.appInterface && appInterface.sharingStopped()");
            }));

            // The current state is sent right away; dispatchSharingStarted ignores a null state.
            dispatchSharingStarted(sharingTask.getState());
        }

        this.subscribeToShowLocation();
    }

    void handleAction(String action, String payload) {
        // Parsed once up front for the follow and navigate cases; the other cases parse the
        // payload again themselves.
        IJSONObject jsonPayload = RuntimeProperties.getJSONProvider().getJSONObject(payload);
        switch (action) {
            case "location/cancel-search":
                MarkerAtLocationTask task = this.locationService.getTask(MarkerAtLocationTask.class);
                if (task != null) {
                    task.finish();
                }
                break;
            case "location/create-marker":
                // When verifyPermission returns false nothing starts here; the action can be
                // replayed through location:permission_granted, which routes
                // PERMISSION_CHECK_CREATE_MARKER back here with the saved payload.
                if (callback.verifyPermission(PERMISSION_CHECK_CREATE_MARKER, payload)) {
                    this.locationService.startMarkerAtLocation();
                    this.subscribeToCreateMarker();
                }
                break;
            case "location-sharing/start":
                if (callback.verifyPermission(PERMISSION_CHECK_SHARING, payload)) {
                    SQLiteDAO sqLiteDAO = components.get(SQLiteDAO.class);
                    sqLiteDAO.open();
                    // Recipients are removed before saving, so only the remaining parameters such
                    // as name and color persist as defaults for getInitialSharingState.
                    IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    IJSONArray recipients = params.getJSONArray("recipients");
                    params.remove("recipients");
                    sqLiteDAO.putSetting(LOCATION_SHARING_SETTINGS_KEY, params.toString());
                    String[] recipientsList = new String[recipients.size()];
                    for (int i = 0 ; i < recipientsList.length; i++) {
                        recipientsList[i] = recipients.getString(i);
                    }
                    // An empty recipient list stops any running share instead of starting one; a
                    // payload with recipients [] behaves like location-sharing/stop.
                    if (recipientsList.length > 0) {
                        this.locationService.startSharing(params.getString("name"), params.getString("color"), recipientsList);
                        this.subscribeToSharingTask();
                    } else {
                        handleAction("location-sharing/stop", null);
                    }
                }
                break;
            case "location-sharing/stop":
                ShareLocationTask shareTask = this.locationService.getTask(ShareLocationTask.class);
                if (shareTask != null) {
                    shareTask.finish();
                }
                break;
            case "location/follow-location":
                if (callback.verifyPermission(PERMISSION_CHECK_FOLLOW, payload)) {
                    // continuous defaults to false when absent, which in handleToggleFollow pokes
                    // an existing task instead of toggling it.
                    this.handleToggleFollow(jsonPayload.getBoolean("continuous", false));
                }
                break;
            case "navigation/start":
                if (callback.verifyPermission(PERMISSION_CHECK_NAVIGATE, payload)) {
                    this.locationService.startNavigation(jsonPayload.getJSONObject("target"), jsonPayload.getBoolean("reverse", false));
                    this.subscribeToNavigation();
                }
                break;
            case "navigation/arrived":
                if (this.locationService.getTask(NavigateTask.class) == null) {
                    // This action has already been handled. Do not call stop again.
                    return;
                }
                this.handleAction("navigation/stop", null);
                this.callback.showAlert("You have arrived. Navigation will stop");
                break;
            case "navigation/stop":
                NavigateTask navigateTask = this.locationService.getTask(NavigateTask.class);
                if (navigateTask != null) {
                    navigateTask.finish();
                }
                break;
            case "recording/change":
                if (callback.verifyPermission(PERMISSION_CHECK_RECORDING_START, payload)) {
                    IJSONObject trackParams = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    String mapCode = trackParams.getString("map");
                    String trackName = trackParams.getString("name");
                    boolean show = trackParams.getBoolean("show", false);
                    this.locationService.startRecording(mapCode, trackName, show);
                    this.subscribeToRecordingTask();
                }
                break;
            case "recording/stop":
                IJSONObject payloadObject = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // save is passed to finish, and the UI is told recording stopped even when no
                // recording task existed.
                boolean save = payloadObject.getBoolean("save");
                System.out.println("recording end: " + save);
                RecordingTask recordingTask = this.locationService.getTask(RecordingTask.class);
                if (recordingTask != null) {
                    recordingTask.finish(save);
                    this.subscribedToRecording = false;
                }
                callback.uiDispatch("window.appInterface && appInterface.recordingStopped()");
                break;
            case "recording/recover/continue":
                if (callback.verifyPermission(PERMISSION_CHECK_RECORDING_START, payload)) {
                    // The recovered recorder is loaded with the io scheduler and handled with the
                    // main-thread scheduler; the UI gets its name and map before recording
                    // restarts, and recoverTrackDone is called whether permission was granted or
                    // refused.
                    RxUtil.DoAsync(this.foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), this.mainThread, () -> {
                        return TrackRecorder.getRecoveryRecorder(components);
                    }, (recorder) -> {
                        this.updateRecordingUI(recorder.getName(), recorder.getMapCode(), true, null, null);
                        this.locationService.startRecording(recorder, true);
                        this.subscribeToRecordingTask();
                        callback.recoverTrackDone();
                    });
                } else {
                    callback.recoverTrackDone();
                }
                break;
            case "recording/recover/discard":
                // Discard and save return a throwaway object as the result value; recoverTrackDone
                // runs in the result handler.
                RxUtil.DoAsync(this.foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), this.mainThread, () -> {
                    TrackRecorder.discardRecoveredTrack(components);
                    return new Object();
                }, (v) -> {
                    callback.recoverTrackDone();
                });
                break;
            case "recording/recover/save":
                RxUtil.DoAsync(this.foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), this.mainThread, () -> {
                    TrackRecorder.saveRecoveredTrack(components);
                    return new Object();
                }, (v) -> {
                    callback.recoverTrackDone();
                });
                break;
            case "location:permission_granted":
                IJSONObject permissionCheck = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // The granted payload carries the original check id and the original action
                // payload as a string; an id with no case here triggers no action.
                switch (permissionCheck.getInteger("id")) {
                    case PERMISSION_CHECK_FOLLOW:
                        this.handleAction("location/follow-location", permissionCheck.getString("payload"));
                        break;
                    case PERMISSION_CHECK_RECORDING_START:
                        this.handleAction("recording/change", permissionCheck.getString("payload"));
                        break;
                    case PERMISSION_CHECK_NAVIGATE:
                        this.handleAction("navigation/start", permissionCheck.getString("payload"));
                        break;
                    case PERMISSION_CHECK_CREATE_MARKER:
                        this.handleAction("location/create-marker", permissionCheck.getString("payload"));
                        break;
                    case PERMISSION_CHECK_SHARING:
                        this.handleAction("location-sharing/start", permissionCheck.getString("payload"));
                        break;
                }
                break;
        }
    }

    /**
     * Swaps the first two entries of each point, appends a third with one decimal and a fourth
     * rounded to a whole number, and uses Locale.US so decimals use dots. E.g. {47.5, 8.25,
     * 412.34, 7.6} becomes [[8.250000, 47.500000,412.3,8]]; a null array gives the text null and
     * an empty one gives [].
     */
    private String coordsToJsonString(double[][] coords) {
        if (coords == null) {
            return "null";
        }
        StringBuilder returnBuilder = new StringBuilder();
        returnBuilder.append("[");
        boolean first = true;
        for (double[] coord : coords) {
            if (!first) {
                returnBuilder.append(",");
            }
            returnBuilder.append(String.format(Locale.US, "[%f, %f", coord[1], coord[0]));
            if (coord.length > 2) {
                returnBuilder.append(",");
                returnBuilder.append(String.format(Locale.US, "%.1f", coord[2]));
            }
            if (coord.length > 3) {
                returnBuilder.append(",");
                returnBuilder.append(String.format(Locale.US, "%.0f", coord[3]));
            }
            returnBuilder.append("]");
            first = false;
        }
        returnBuilder.append("]");
        return returnBuilder.toString();
    }

    private void handleToggleFollow(boolean continuous) {
        ShowLocationTask tracking = this.locationService.getTask(ShowLocationTask.class);
        // No task: start one in the requested mode. A task exists and the request is not
        // continuous: poke it. A continuous request on an existing task flips its continuous flag,
        // so repeated continuous requests alternate it.
        if (tracking == null) {
            this.locationService.startShowLocation(continuous);
            this.subscribeToShowLocation();
        } else if (!continuous) {
            tracking.poke();
        } else {
            tracking.setContinuous(!tracking.getContinuous());
        }
    }

    public void resume() {
        this.foregroundSubscriptions.add(this.locationService.getServiceUpdates().observeOn(this.mainThread).subscribe(update -> {
            // GPS_FAULTED both ends the GPS indicator and shows the update's message as an alert;
            // GPS_FINISHED only ends the indicator.
            if (update.type == LocationService.ServiceUpdateType.GPS_FINISHED || update.type == LocationService.ServiceUpdateType.GPS_FAULTED) {
                callback.uiDispatch("window.appInterface && appInterface.gpsFinished()");
            }
            if (update.type == LocationService.ServiceUpdateType.GPS_FAULTED) {
                callback.showAlert(update.message);
            }
        }));
        // The navigation, recording and sharing calls each check show-location again; its instance
        // guard prevents extra subscriptions, but with no show-location task, followTaskStop is
        // dispatched once per call.
        this.subscribeToCreateMarker();
        this.subscribeToShowLocation();
        this.subscribeToNavigation();
        this.subscribeToRecordingTask();
        this.subscribeToSharingTask();
    }

    public void suspend() {
        // clear() disposes every subscription, including those whose completion handlers would
        // reset these fields, so they are reset by hand here for the next resume().
        this.foregroundSubscriptions.clear();
        this.subscribedToRecording = false;
        this.subscribedToLocation = null;
        this.subscribedToMarker = null;
    }

    void populateAppState(IJSONObject jsonObject) {
        IJSONObject positionData = RuntimeProperties.getJSONProvider().getJSONObject();
        // Sharing defaults and heading settings go under position, and navigation state goes under
        // navigation.
        positionData.put("sharing", this.getInitialSharingState());
        MobileSettingsProvider.Location locationSettings = components.get(MobileSettingsProvider.class).getLocation();
        positionData.put("headingIndicator", locationSettings.getShowHeading());
        positionData.put("northReference", locationSettings.getNorthReference());
        jsonObject.put("position", positionData);

        NavigateTask task = this.locationService.getTask(NavigateTask.class);
        NavigateTaskState navigateTaskState =  task == null ? null : task.getFullState();
        IJSONObject nav = RuntimeProperties.getJSONProvider().getJSONObject();
        nav.put("northReference", locationSettings.getNorthReference());
        if (navigateTaskState != null) {
            nav.put("title", navigateTaskState.title);
            nav.put("distance", navigateTaskState.length);
            // The route text is parsed again as a JSON array so it nests as structured data; a
            // null route becomes an empty array.
            nav.put("route", navigateTaskState.route == null ? RuntimeProperties.getJSONProvider().getJSONArray() : RuntimeProperties.getJSONProvider().getJSONArray(this.coordsToJsonString(navigateTaskState.route)));
        }
        jsonObject.put("navigation", nav);
    }

    private IJSONObject getInitialSharingState() {
        SQLiteDAO sqLiteDAO = components.get(SQLiteDAO.class);
        sqLiteDAO.open();
        // Stored sharing defaults win; only when none are stored is a name derived from the
        // offline account, with red as the color.
        String settingsString = sqLiteDAO.getSetting(LOCATION_SHARING_SETTINGS_KEY, null);
        IJSONObject settings;
        if (settingsString == null) {
            settings = RuntimeProperties.getJSONProvider().getJSONObject();
            UserAccount offlineAccount = sqLiteDAO.getOfflineAccount();
            String first = offlineAccount.getFirstName();
            String last = offlineAccount.getLastName();
            String email = offlineAccount.getEmail();

            // With a last name, the first initial is put before it, e.g. first name Jo and last
            // name Ray give JRay, while a missing or empty first name gives just the last name.
            // With no last name the first name is kept; with neither, the part of the email before
            // the first @ is used, else My Device.
            if (last != null) {
                first = (first == null || first.isEmpty() ? "" : first.substring(0,1)) + last;
            } else if (first == null) {
                if (email != null) {
                    first = email.split("@")[0];
                } else {
                    first = "My Device";
                }
            }
            settings.put("name", first);
            settings.put("color", "#ff0000");
        } else {
            settings = RuntimeProperties.getJSONProvider().getJSONObject(settingsString);
        }
        ShareLocationTask sharingTask = this.locationService.getTask(ShareLocationTask.class);
        // Recipients come only from a running task's state, since they are removed before the
        // defaults are saved.
        if (sharingTask != null && sharingTask.getState() != null) {
            IJSONArray jsonArray = RuntimeProperties.getJSONProvider().getJSONArray();
            for (String recipient : sharingTask.getState().recipients) {
                 jsonArray.add(recipient);
            }
            settings.put("recipients", jsonArray);
        }
        return settings;
    }

    private void updateRecordingUI(String trackName, String mapId, boolean show, Integer heading, IJSONObject geojson) {
        IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
        obj.put("map", mapId);
        obj.put("name", trackName);
        obj.put("show", show);


        // The track settings go as a JSON object and the GeoJSON as a second argument, or as
        // undefined when none is given, as in recording recovery before the recorder runs.
        this.callback.uiDispatch("appInterface.recordingUpdate(" + obj.toString() + "," + (geojson == null ? "undefined" : geojson.toString() )+ ")");
    }

    private void sendRecordingStateToView(RecordingTaskState recordingStatus) {
        // The GeoJSON is rebuilt from the track for each state sent.
        this.updateRecordingUI(recordingStatus.trackName, recordingStatus.mapCode, recordingStatus.show,
                recordingStatus.heading, recordingStatus.track.toGeoJSON());
    }

    void closeMap() {
    }

    /**
     * The host's side of the handler: uiDispatch takes JavaScript source strings, and
     * verifyPermission gets the check id and the payload so a granted permission can later be
     * replayed through location:permission_granted.
     */
    public interface PresenterCallback {
        void hideGettingLocation();
        void keepScreenOn(boolean on);
        void showAlert(String message);
        void showGettingLocation();
        boolean verifyPermission(int permissionCheck, String payload);
        void uiDispatch(String signal);
        void recoverTrackDone();
    }
}
