/*
 * Drives the main map screen of the mobile app by turning string actions from native UI and from
 * the embedded web page into view calls, background data work and map loads. Native actions enter
 * through dispatchAction and web actions through webDispatch. Lifecycle actions run at once; the
 * rest wait for the login that start detects, and until then the latest one is saved as a deferred
 * action that maybeHandleDeferredAction replays. Work that touches the DAO or network runs through
 * onBackgroundThread and returns in a consumer that updates the View, often ending in
 * openMapCallback, which loads the page for the map held by OpenMapOptionsService. A latch and an
 * id list let captureMedia block until saveMedia, markMediaUploadError or cancelMediaCapture
 * report back.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.welvavio.DownstreamEventBus;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.Parsing;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.ShareableId;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.admin.MobileRequestHandler;
import org.welvavio.common.admin.ServerMode;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.common.folder.NodeType;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.BackendMediaObject;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.location.events.GettingLocationEvent;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.RecoverTrackEvent;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.model.MainNavInfo;
import org.welvavio.mobile.model.OpenMapOptions;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.OpenMapOptionsService;

/**
 * Besides presenting View, this class registers itself in the constructor as the
 * MobileRequestHandler's CaptureMedia callback, so captureMedia is called from request handling
 * while the view feeds results back through saveMedia, setNumUploads, markMediaUploadError and
 * cancelMediaCapture.
 */
public class MainPresenter extends BasePresenter<MainPresenter.View> implements WebViewPresenter, MobileRequestHandler.CaptureMedia {

    /**
     * Tag of the location spinner; the GettingLocationEvent handler must pass this same tag to
     * dismissWaiting for that spinner to close.
     */
    private static final String LOCATION_WAITING_TAG = "waiting:getting_location";
    private static final String LOCATION_WAITING_MESSAGE = "Getting Location ...";
    /**
     * DAO setting key whose value is the time, in epoch milliseconds written as a decimal string,
     * when the upstream warning was last shown.
     */
    public static final String SARTOPO_UPSTREAM_WARNING_KEY = "sartopo_upstream_warning";
    /**
     * Tag of the map loading spinner shown by openMapCallback and dismissed by the "map/loaded"
     * web action or by a "web:finished" status of 400 or more.
     */
    private static final String WAITING_TAG = "waiting:map";

    /**
     * Tracks whether the native main nav is open. "top:main" toggles it, mainNavToggled mirrors
     * the view, and closeMainNav clears it; it decides whether a callback waits for the nav to
     * hide or runs at once.
     */
    private boolean mainNavShown = false;
    /**
     * Keeps repeated "show" location events from stacking spinners: the spinner is shown only
     * while this is false.
     */
    private boolean locationIsWaiting = false;
    /**
     * Set only in start's result consumer. While it is false, dispatchAction stores non-lifecycle
     * actions as deferred instead of handling them.
     */
    private boolean isLoggedIn = false;

    /**
     * True from openMapCallback until the page reports "map/loaded". The map-id change handler in
     * wireEvents uses it to pick a full reload over an in-page id change.
     */
    private boolean isLoadingMap = false;

    /**
     * Session state handed to WebViewPresenter.handleUrl on every request from the page.
     */
    private final MobileWebSession webSession = new MobileWebSession();

    /**
     * Holds the GPS event subscriptions so "suspend" can drop them all together and
     * subscribeToLocationEvents can tell whether they already exist.
     */
    private final CompositeDisposable locationSubscriptions = new CompositeDisposable();

    /**
     * Screen operations the presenter calls. evaluateInWebView returns a Single so a script's JSON
     * result can be chained into further work, as map creation does.
     */
    public interface View extends BaseView {
        void setUserAgent(String s);
        void runInWebView(String js);
        void getDrivingDirections(float lat, float lng);
        void loadUrl(URI url);
        Single<IJSONObject> evaluateInWebView(String js);
        void hideMainNav(Runnable callback);
        void showMainNav();
        void updateMainNav(MainNavInfo mainNavInfo);
        default void captureCameraPhoto() {}
        void login();
        void showNewMapDialog(Pair<List<Pair<String, String>>, Boolean> groups);
        void showNewBookmarkDialog(String upstreamServer, Pair<List<Pair<String, String>>, Boolean> grouplist, String bookmarkPayload);
        void showListPickerDialog(String tag, List<AppMenuItem> items, String title);
        void shareLocation(String messageSubject, int[] extra);
        void saveExport(ExportFile export);
        void launchCameraMedia();
        void launchMediaSelection(boolean allowMultiple);
        void saveMediaFile(String localMediaPath, String mimeType, String title);
        void setCanWriteMap(boolean b);
        void openPDF(String localUri);
        void maybeDismissDialog();
        int getMinDeviceResolution();
        void openWebpage(String url);
        String getUrl();
        void setFolderSelectItems(String string);
        void joinTeam(String groupId, String inviteCode);
        void initializeAppRatingPrompt();
        void launchAppRatingPrompt();
    }

    /**
     * Action keys understood by dispatchAction. Keys starting with "launch:" need no case of their
     * own, because dispatchAction launches the screen named after the colon for any such key.
     */
    public static class Actions extends BasePresenter.Actions {

        public static final String MAIN_LOGIN_IF_NEEDED = "main/login_if_needed";

        public static final String MAPS_UPDATED = "maps:updated";
        public static final String MAP_CREATE = "map:create";
        public static final String MAP_CREATE_USER_RESPONSE = "map:create/user_response";
        public static final String MAP_CREATE_VIEW_RESPONSE = "map:create/view_response";
        public static final String BOOKMARK_CREATE = "bookmark:create";
        public static final String BOOKMARK_CREATE_USER_RESPONSE = "bookmark:create/user_response";
        public static final String LINK_OPEN = "link:open";
        public static final String MAP_CLOSE = "map:close";
        public static final String MAP_CLOSE_PROMPT = "map:close/prompt";
        public static final String MAP_OPEN = "map/open";
        public static final String MAPS_TRACK_CENTER = "maps:track/center";
        public static final String GEO_IMAGE_OPEN = "geo-image/open";

        public static final String MAIN_HANDLE_APP_LINK = "main/handle-app-link";
        public static final String MAIN_HANDLE_CONTENT_LINK = "main/handle-content-link";
        public static final String MAIN_HANDLE_GEO_LINK = "main/handle-geo-link";
        public static final String MAIN_MEDIA_VIEWER = "main:photo-gallery";

        public static final String MAIN_CAPTURE_QR = "main/capture-qr";

        public static final String LOCATION_CANCEL_SEARCH = "location/cancel-search";

        public static final String SAVE_MEDIA = "save:download-media-file";

        public static final String FOLDER_SELECT_ITEMS = "save:folder-select-items";
        public static final String FOLDER_SELECT_COMPLETE = "save:folder-select-complete";

        public static final String APP_STORE_REVIEW_READY = "app-store-review:ready";

        public static final String MAP_STATE_REQUEST = "map:state/request";

        public static final String RECOVER_TRACK_SAVE = "recording/recover/save";
        public static final String RECOVER_TRACK_DISCARD = "recording/recover/discard";
        public static final String RECOVER_TRACK_CONTINUE = "recording/recover/continue";

        public static final String ACCOUNT_DETAIL_START = "launch:AccountDetails";
        public static final String TILE_MANAGER_START = "launch:TileViewer";
        public static final String MAP_SETTINGS_START = "launch:MapSettings";
        public static final String MAP_SETTINGS_APPLY = "browser_settings:apply";
        public static final String SETTINGS_START = "launch:Settings";
        public static final String LIBRARY_DATA = "library/data";
        public static final String ACCOUNT_OBJECT_DETAILS = "actobj:details";
        public static final String SUBSCRIPTION_INFO_EMAIL_REQUESTED = "subscription:email-information-requested";
    }

    private MobileApp app;
    GPXProvider gpxProvider;
    MetricReporting metrics;
    SQLiteDAO dao;
    APIClientProvider apiClientProvider;
    UserTrackService service;
    CollaborativeMapService collaborativeMapService;
    MapObjectService mapObjectService;
    MobileSettingsProvider settings;
    ILogFactory logFactory;
    MobileRequestHandler mobileRequestHandler;
    OpenMapOptionsService openMapOptionsService;
    private final GpsService gpsService;
    LocalFileProvider fileProvider;
    DownstreamBackendMediaService backendMediaService;
    AccountObjectsService accountObjectsService;
    private final DownstreamEventBus eventBus;

    /**
     * Ids of media saved during the current capture, with "" for a failed item. It is a
     * synchronized list because result consumers add to it while captureMedia waits to read it on
     * another thread.
     */
    private volatile List<String> newBackendMediaIds;
    /**
     * Message set by cancelMediaCapture(String). When not null, captureMedia throws it instead of
     * returning ids.
     */
    private String mediaUploadError;

    /**
     * Folder id kept from the folder options so FOLDER_SELECT_COMPLETE can remove that node again.
     */
    private String addedDefaultFolderId;

    /**
     * Created anew by each captureMedia call with a count of one. Whichever of saveMedia,
     * markMediaUploadError or cancelMediaCapture counts it down first releases the waiting
     * capture.
     */
    private CountDownLatch mediaCaptureLatch;

    /**
     * How many items the user picked, set through setNumUploads. It is reset to 0 at the start of
     * each capture and on cancel.
     */
    private Integer numSelectedMedia;

    /**
     * Cap on media saved per capture. saveMedia stops saving at this size, and the latch threshold
     * is the smaller of this and numSelectedMedia.
     */
    private static final Integer MAX_NUM_MEDIA_UPLOADS = 10;

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the least gap between two upstream-server
     * warnings.
     */
    private static final long ONE_WEEK_IN_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * Events are wired only after the constructor returns, so the subscriptions never see a
     * half-built presenter.
     */
    public static MainPresenter create(MobileApp app, View view, Scheduler uiScheduler, ILogFactory logFactory) {
        MainPresenter presenter = new MainPresenter(app, view, uiScheduler, logFactory.getLogger("MainP"));
        presenter.wireEvents(uiScheduler);
        return presenter;
    }

    public MainPresenter(MobileApp app, View view, Scheduler uiScheduler, ILogger log) {
        super(app, view, uiScheduler, log);
        // The list is built before anything can call saveMedia or captureMedia, which both rely on
        // it being non-null.
        newBackendMediaIds = Collections.synchronizedList(new ArrayList<>());
        this.app = app;
        gpxProvider = app.injector.gpxProvider();
        metrics = app.injector.metricReporting();
        dao = app.injector.dao();
        apiClientProvider = app.injector.apiClientProvider();
        service = app.injector.userTrackService();
        collaborativeMapService = app.injector.collaborativeMapService();
        mapObjectService = app.injector.mapObjectService();
        settings = app.injector.mobileSettingsProvider();
        logFactory = app.injector.logFactory();
        mobileRequestHandler = app.injector.mobileRequestHandler();
        // Registration hands out `this` from the constructor, so capture requests may arrive as
        // soon as this line runs, before the fields below are set.
        mobileRequestHandler.registerCaptureMediaCallback(this);
        openMapOptionsService = app.injector.openMapOptionsService();
        gpsService = app.injector.gpsService();
        fileProvider = app.injector.fileProvider();
        backendMediaService = app.injector.backendMediaService();
        accountObjectsService = app.injector.accountObjectsService();
        eventBus = app.injector.eventBus();
    }

    // Event handling utilities
    private <T extends GpsEvent> void addLocationSubscription(Class<T> type, Consumer<T> handler) {
        // Each call adds one subscription that keeps only updates of the given event type and
        // delivers them on mainThread, so handlers can touch the view. By RxJava rules an error is
        // logged and ends that subscription.
        locationSubscriptions.add(gpsService.getUpdates()
                .ofType(type)
                .observeOn(mainThread)
                .subscribe(event -> {
                    // Events that arrive after the view is gone are dropped rather than passed to
                    // handlers that use it.
                    if (view != null) handler.accept(event);
                }, e -> log.e("Error listening for " + type.getName(), e)));
    }

    /**
     * Called from start and on "resume". "suspend" clears the container, and
     * CompositeDisposable.clear empties it, so the size returns to zero and the next call
     * subscribes again.
     */
    private void subscribeToLocationEvents() {
        // Avoid adding subscriptions that have already been added
        if (locationSubscriptions.size() > 0) return;

        addLocationSubscription(GettingLocationEvent.class, event -> {
            // A "show" event opens the cancellable spinner whose cancel action is
            // LOCATION_CANCEL_SEARCH, which ends the marker search in the GPS service.
            if (event.getShow()) {
                if (!locationIsWaiting) {
                    showWaiting(LOCATION_WAITING_TAG, LOCATION_WAITING_MESSAGE, Actions.LOCATION_CANCEL_SEARCH, true, true);
                    locationIsWaiting = true;
                }
            } else {
                // Dismissal runs on every hide event, even when no spinner is up, and resets the
                // flag so the next show works.
                dismissWaiting(LOCATION_WAITING_TAG);
                locationIsWaiting = false;
            }
        });

        addLocationSubscription(RecoverTrackEvent.class, event -> {
            // On track recovery events, handle any deferred action (such as opening the map)
            maybeHandleDeferredAction();
        });
    }

    private void checkAndPromptUpstreamServer() {
        // Only the hostname is checked, with a substring match against the listed older domain;
        // any other upstream server skips the prompt.
        String upstream = RuntimeProperties.getUpstreamServer();
        if (upstream.contains("sartopo.com")) {
            String lastWarningMsStr = dao.getSetting(SARTOPO_UPSTREAM_WARNING_KEY);
            // A missing setting leaves 0, so the first check always shows the warning, since the
            // current time far exceeds a week after 0.
            long lastWarningMs = 0;
            if (lastWarningMsStr != null) {
                lastWarningMs = Long.parseLong(lastWarningMsStr);
            }

            long now = System.currentTimeMillis();
            // Example: a warning stored at 1,000,000 ms shows again only once now passes
            // 605,800,000 ms.
            if (now - lastWarningMs > ONE_WEEK_IN_MS) {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                // The attemptLogout flag rides along as the confirm payload, reaching
                // ACCOUNT_DETAIL_START if the user picks "Sign Out".
                payload.put("attemptLogout", true);
                view.showConfirm("You are currently synced to an old version of the app. " +
                        "Sign out and log in again to be able to access links and QR codes from CalTopo.com.",
                        "Sign Out",
                        Actions.ACCOUNT_DETAIL_START,
                        "Remind me later",
                        null,
                        payload.toString());
                // The time is saved no matter which button is chosen, so "Remind me later" also
                // waits a full week.
                dao.putSetting(SARTOPO_UPSTREAM_WARNING_KEY, Long.toString(now));
            }
        }
    }

    private void start() {
        // Used by MAIN_LOGIN_IF_NEEDED, which has no payload to pass.
        start(null);
    }

    private void start(String payloadJson) {
        System.out.println("MainPresenter START " + payloadJson);
        // A start payload may carry "deferredPayload", an object with "action" and "payload" keys
        // that is stored for maybeHandleDeferredAction to replay.
        if (payloadJson != null && payloadJson.length() > 0) {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
            if (payload.has("deferredPayload", true)) {
                IJSONObject deferredPayload = payload.getJSONObject("deferredPayload");
                app.setDeferredAction(deferredPayload);
            }
        }

        // Location events are subscribed before the login check so the location spinner works from
        // the start.
        subscribeToLocationEvents();

        // The login check runs off the UI thread because it reads the offline account from the
        // DAO; its Boolean result sets isLoggedIn in the consumer.
        onBackgroundThread(dao, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserAccount a = dao.getOfflineAccount();
                boolean loggedIn = a != null;
                if (loggedIn) {
                    metrics.setUserId(a.getId());
                    // Enable reporting once for logged-in users that haven't seen the reporting opt in
                    if(!DAOSettings.getBoolean(dao, "seen_reporting_opt_in", false) && !metrics.isCollectionEnabled()) {
                        log.i("Logged in & hasn't seen reporting opt in so enabling reporting");
                        metrics.setCollectionEnabled(true);
                        DAOSettings.putBoolean(dao, "seen_reporting_opt_in", true);
                        metrics.logEvent("reporting_legacy_enable", RuntimeProperties.getJSONProvider().getJSONObject());
                    }
                }
                return loggedIn;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean loggedIn) {
                // isLoggedIn changes only here, so actions dispatched before this consumer runs
                // are still deferred.
                isLoggedIn = loggedIn;
                if (loggedIn) {
                    checkAndPromptUpstreamServer();
                    // getStartupMap updates the open-map options on a background thread, and
                    // openMapCallback then loads the URL those options give.
                    onBackgroundThread(() -> {
                        openMapOptionsService.getStartupMap();
                        return new Object();
                    }, openMapCallback);
                } else {
                    // With no offline account the view starts login; deferred actions stay stored
                    // until a later start finds an account.
                    view.login();
                }
            }
        });
    }

    private void maybeHandleDeferredAction() {
        // The replay is passed to setTimeout with 1000. The action is read and cleared inside that
        // callback, so it is dispatched once; if the user is still logged out, dispatchAction's
        // default case stores it again.
        setTimeout(() -> {
            IJSONObject deferredAction = app.getDeferredAction();
            if (deferredAction != null) {
                app.setDeferredAction(null);
                dispatchAction(deferredAction.getString("action"),
                        deferredAction.getString("payload"),
                        0);
            }
            return new Object();
        }, 1000);
    }

    /**
     * Entry point for actions posted by the web page. Unlike dispatchAction it has no login gate,
     * and any name not listed below throws.
     */
    public void webDispatch(String action, String actionParams) {
        metrics.log("MainPresenter.webAction: " + action);
        switch(action) {
            case "alert":
                dispatchAction(action, actionParams, 0);
                break;
            case "tile_download:response":
                startTileManager(actionParams);
                break;
            case "map:create":
                dispatchAction(Actions.MAP_CREATE, null, 0);
                break;
            case "open:track_details":
                // The account id is read in the background, then the details screen opens for a
                // UserTrack. The action parameters arrive JSON-quoted, so every double quote is
                // stripped: "\"abc\"" becomes abc.
                onBackgroundThread(dao, () -> {
                    UserAccount a = dao.getOfflineAccount();
                    return a != null ? a.getId() : null;
                }, accountId -> {
                    IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                    payload.put("accountId", accountId);
                    payload.put("type", NodeType.UserTrack);
                    payload.put("id", actionParams.replaceAll("\"", ""));
                    view.launch("AccountObjectDetails", "", payload.toString());
                });
                break;
            case "main:photo-gallery":
                launchMediaViewer(RuntimeProperties.getJSONProvider().getJSONObject(actionParams));
                break;
            case Actions.SAVE_MEDIA:
                downloadMedia(RuntimeProperties.getJSONProvider().getJSONObject(actionParams));
                break;
            case "map/loaded":
                // The page finished loading, which ends the loading state set by openMapCallback
                // and closes its spinner.
                isLoadingMap = false;
                dismissWaiting(WAITING_TAG);
                break;
            case "map/notify_permission":
                int permissionLevel = RuntimeProperties.getJSONProvider().getJSONObject(actionParams).getInteger("permission");
                // Write access needs a permission level of UPDATE or more. The nav is rebuilt if open
                // so its items match.
                view.setCanWriteMap(permissionLevel >= Permission.UPDATE.getLevel());
                if (mainNavShown) showMainNav();
                break;
            case "library/data":
                // The picker is launched before the nav is closed, so no hide callback is needed.
                view.launch("AccountObjectPicker", "", actionParams);
                closeMainNav(null);
                break;
            case "export:save":
                // The payload holds "data" (GeoJSON-style features), "format" and "lineType"; all
                // three go to saveExportData.
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(actionParams);
                saveExportData(payload.getJSONObject("data"), payload.getString("format"), payload.getString("lineType"));
                break;
            default: throw new RuntimeException("Unknown action " + action);
        }
    }

    @Override
    public void dispatchAction(String action, String payload, int requestId) {
        metrics.log("MainPresenter.dispatchAction: " + action);
        // A null action is ignored after being logged, since both switches below need a non-null
        // string.
        if (action == null) return;

        // Handling for actions that require specific state (e.g. not logged in)
        switch(action) {
            // Lifecycle cases run whether or not the user is logged in. When logged in they also
            // reach the checks below, so, for example, "resume" goes on to the base class through
            // the final default.
            case "start":
                start(payload);
                break;
            case Actions.MAIN_LOGIN_IF_NEEDED:
                if (!isLoggedIn) {
                    // start runs again only while logged out, so an existing session does not
                    // repeat the login check or reload the startup map.
                    start();
                }
                break;
            case "resume":
                if (view != null) {
                    // The user agent is set again on each resume before location subscriptions are
                    // restored.
                    view.setUserAgent(RuntimeProperties.getUserAgent());
                }
                subscribeToLocationEvents();
                break;
            case "suspend":
                // Clearing drops every GPS subscription while suspended; resume adds them back
                // through subscribeToLocationEvents.
                locationSubscriptions.clear();
                break;
            case "finish":
                view.finish();
                break;

            // Default case is for actions that should be deferred until the user is logged in
            default:
                // Only one action is stored at a time, as a JSON object with "action" and
                // "payload", which maybeHandleDeferredAction later splits back into a dispatch.
                if (!isLoggedIn) {
                    log.i("Not handling " + action + " because not yet logged in");
                    IJSONObject deferredAction = RuntimeProperties.getJSONProvider().getJSONObject();
                    deferredAction.put("action", action);
                    deferredAction.put("payload", payload);
                    app.setDeferredAction(deferredAction);
                }
                break;
        }

        // Everything past this point needs a login. Deferred and lifecycle actions stop here until
        // isLoggedIn is set.
        if (!isLoggedIn) {
            return;
        }

        // Special handling for topbar click actions
        if (action.startsWith("top:")) {
            // Toolbar actions are routed by prefix, so they never reach the switch below.
            handleToolbar(action);
            return;
        }

        // Launches
        if (action.startsWith("launch:")) {
            // The screen name is everything after the 7-character "launch:" prefix, so
            // "launch:Settings" launches "Settings". The launch waits until the nav has hidden.
            closeMainNav(new Runnable() {
                @Override
                public void run() {
                    view.launch(action.substring(7), "", payload);
                }
            });
            return;
        }

        // Actions handled once logged in
        switch(action) {
            case Actions.MAP_CLOSE_PROMPT:
                closeMainNav(new Runnable() {
                    @Override
                    public void run() {
                        // Confirming sends MAP_CLOSE with an empty payload, so no follow-up action
                        // is dispatched after closing.
                        view.showConfirm("Close map draft? Unsaved objects will be lost.", Actions.MAP_CLOSE, "");
                    }
                });
                break;
            case Actions.MAP_CLOSE:
                // The map is closed only when the options service reports that it needs cleanup;
                // the nav is closed either way.
                if (openMapOptionsService.mapNeedsCleanup().getBoolean("needsCleanup", false)) {
                    onBackgroundThread(() -> {
                        openMapOptionsService.closeCurrentMap();
                        return new Object();
                    }, o -> {
                        try {
                            // Passing null reloads whatever map the options now point to after the
                            // close. A payload holding "action" and "payloadJson", as built by
                            // handleAppLink for "map.html" links, is then dispatched so the link
                            // resumes.
                            openMapCallback.accept(null);
                            if (payload != null && payload.length() > 0) {
                                IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                                dispatchAction(payloadJson.getString("action"), payloadJson.getString("payloadJson"), 0);
                            }
                        } catch (Exception e) {
                            metrics.logException(e);
                        }
                    });
                }
                closeMainNav(null);
                break;
            case Actions.MAPS_TRACK_CENTER:
                // The payload is a JSON-quoted track id, unpacked before syncing and showing that
                // track.
                doSyncTrack(unpackJsonString(payload));
                closeMainNav(null);
                break;
            case Actions.MAP_CREATE_USER_RESPONSE:
                IJSONObject jsonPayload = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // The page's state and layers are read first, the map is then built on the io
                // scheduler by createMapCreator, and the final callback loads it on mainThread. An
                // error anywhere is only logged.
                view.evaluateInWebView("getMapStateAndLayers()")
                        .observeOn(Schedulers.io())
                        .flatMap(mapState -> Single.fromCallable(createMapCreator(jsonPayload, mapState)))
                        .observeOn(mainThread)
                        .subscribe(openMapCallback, e -> log.e("Error creating map", e));
                break;
            case Actions.BOOKMARK_CREATE:
                closeMainNav(new Runnable() {
                    @Override
                    public void run() {
                        // The groups dialog fetches the user's groups, but the list shown is
                        // replaced by the single group id from the payload with an empty label.
                        // Only the guest flag is kept.
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            @Override
                            public void accept(Pair<List<Pair<String, String>>, Boolean> value) {
                                List<Pair<String, String>> allowedGroups = new ArrayList<Pair<String, String>>();
                                IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                                allowedGroups.add(new Pair<>(payloadJson.getString("id"), ""));
                                Pair<List<Pair<String, String>>, Boolean> allowedGroupsPair = new Pair<>(allowedGroups, value.getSecond());
                                IJSONObject bookmarkPayload = payloadJson.getJSONObject("bookmarkPayload");
                                view.showNewBookmarkDialog(RuntimeProperties.getUpstreamServer(), allowedGroupsPair, bookmarkPayload != null ? bookmarkPayload.toString() : null);
                            }
                        });
                    }
                });
                break;
            case Actions.BOOKMARK_CREATE_USER_RESPONSE:
                createBookmark(RuntimeProperties.getJSONProvider().getJSONObject(payload));
                break;
            case Actions.SUBSCRIPTION_INFO_EMAIL_REQUESTED:
                // The request runs in the background with the offline account's email and id. Any
                // exception, a null reply or a reply without "success": true ends as false, which
                // shows the failure alert.
                onBackgroundThread(dao, () -> {
                    final UserAccount a = dao.getOfflineAccount();
                    IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject();
                    payloadJson.put("email", a.getEmail());
                    payloadJson.put("accountId", a.getId());
                    IJSONObject result;
                    try {
                        result = apiClientProvider.request("POST", "/api/v0/admin/subscription_info_requested", payloadJson, a);
                    } catch (Exception e) {
                        metrics.log("Error sending email: " + e.getMessage());
                        result = null;
                    }
                    return result != null && result.getBoolean("success", false);
                }, b -> {
                    if (b) {
                        view.showAlert("Subscription info email sent successfully!");
                    } else {
                        view.showAlert("We were unable to send the subscription info email you requested. If you are offline we will not be able to send this email. Please try again later, or contact support if the problem persists.");
                    }
                });
                break;
            case Actions.RECOVER_TRACK_SAVE:
                // The three recovery actions answer a track-recovery prompt by passing the choice
                // straight to the GPS service; "continue" also passes the recording parameters.
                gpsService.recoverTrackSave();
                break;
            case Actions.RECOVER_TRACK_DISCARD:
                gpsService.recoverTrackDiscard();
                break;
            case Actions.RECOVER_TRACK_CONTINUE:
                IJSONObject recordingParams = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                gpsService.recoverTrackContinue(recordingParams);
                break;
            case Actions.MAP_CREATE:
                closeMainNav(new Runnable() {
                    @Override
                    public void run() {
                        // Only groups matching memberCanCreateMap are listed, plus the user's own
                        // account when not a guest.
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            @Override
                            public void accept(Pair<List<Pair<String, String>>, Boolean> groups) {
                                view.showNewMapDialog(groups);
                            }
                        });
                    }
                });
                break;
            case Actions.LOCATION_CANCEL_SEARCH:
                // This is the cancel action of the location spinner shown for
                // GettingLocationEvent.
                gpsService.createMarkerCancel();
                break;
            case Actions.MAIN_CAPTURE_QR:
                closeMainNav(new Runnable() {
                    @Override
                    public void run() {
                        view.launch("QRScanner", "start", "");
                    }
                });
                break;
            case Actions.MAP_OPEN:
                // The payload is a JSON-quoted map id. MAPS_UPDATED builds it that way by wrapping
                // the id in quotes.
                doOpenMapWithOptionsAsync(unpackJsonString(payload));
                break;
            case Actions.ACCOUNT_OBJECT_DETAILS:
                view.launch("AccountObjectDetails", "", payload);
                closeMainNav(null);
                break;
            case Actions.LIBRARY_DATA:
                view.launch("AccountObjectPicker", "", payload);
                closeMainNav(null);
                break;
            case "main:tileManager":
                view.runInWebView("sendStateToTileDownloader()");
                closeMainNav(null);
                break;
            case "alert":
                closeMainNav(new Runnable() {
                    @Override
                    public void run() {
                        // The base class shows the alert only once the nav has hidden, so the
                        // alert does not open beneath it.
                        MainPresenter.super.dispatchAction(action, payload, requestId);
                    }
                });
                break;
            case "location:permission_granted":
                IJSONObject permissionPayload = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // A permission payload with id PERMISSION_CAMERA_GPS continues to the camera; any
                // other id is handed to the GPS service.
                if (permissionPayload.getInteger("id") == GpsService.PERMISSION_CAMERA_GPS) {
                    view.captureCameraPhoto();
                } else {
                    gpsService.locationPermissionGranted(permissionPayload);
                }
                break;
            case Actions.GEO_IMAGE_OPEN:
                // The payload is placed unchanged as the script's argument, so it must already be
                // a valid JavaScript expression such as a JSON object.
                view.runInWebView("showGeoImage(" + payload + ")");
                break;
            case "camera/permission_granted":
                view.captureCameraPhoto();
                break;
            case Actions.MAIN_HANDLE_GEO_LINK:
                String geoPath = RuntimeProperties.getJSONProvider().getJSONObject(payload).getString("path");
                // The path is read before the dialogs are cleared, then parsed and shown once the
                // nav is out of the way.
                resetMapView(new Runnable() {
                    @Override
                    public void run() {
                        doOpenGeoLink(geoPath);
                    }
                });
                break;
            case Actions.MAIN_HANDLE_APP_LINK:
            // App links and scanned QR results share one handler. The action name is passed on so
            // a "map.html" link can be dispatched again after a draft is closed.
            case "qr/result":
                resetMapView(new Runnable() {
                    @Override
                    public void run() {
                        handleAppLink(action, payload);
                    }
                });
                break;
            case Actions.MAIN_HANDLE_CONTENT_LINK:
                IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                String path = obj.getString("path");
                String contents = obj.getString("contents");
                boolean error = obj.getBoolean("error", false);
                resetMapView(new Runnable() {
                    @Override
                    public void run() {
                        if (error) {
                            view.showAlert("Unable to read file: " + path);
                        } else {
                            // The file contents are Base64-encoded before being placed inside the
                            // double-quoted script argument, so quotes or line breaks in the file
                            // cannot end the string. getBytes uses the platform default charset.
                            view.runInWebView("showImportDialog(\"" + Base64.encode(contents.getBytes()) + "\")");
                        }
                    }
                });
                break;
            case Actions.LINK_OPEN:
                IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                view.openWebpage(payloadJson.getString("url"));
                break;
            case Actions.MAPS_UPDATED:
                IJSONObject idChanges = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // The payload maps old map ids to new ones. Only an entry for the open map
                // matters: {"ABC":"DEF"} with ABC open dispatches MAP_OPEN with "\"DEF\"", while
                // an empty new id closes the map.
                if (idChanges.has(openMapOptionsService.getOpenMapOptions().getId(), true)) {
                    String accountObjectId = idChanges.getString(openMapOptionsService.getOpenMapOptions().getId());
                    if ("".equals(accountObjectId)) {
                        dispatchAction(Actions.MAP_CLOSE, null, 0);
                    } else {
                        dispatchAction(Actions.MAP_OPEN, "\"" + accountObjectId + "\"", 0);
                    }
                }
                break;
            case Actions.APP_STORE_REVIEW_READY:
                long lastReviewCheckTime = settings.getDeviceSettings().getLong("last_review_time", 0L);
                onBackgroundThread(dao, dao::getOfflineAccount, a -> {
                    // 180 × 24 × 60 × 60 = 15,552,000 still fits an int; multiplying by 1000L
                    // makes the result the long 15,552,000,000 ms, about 180 days. The prompt
                    // needs that long since the last prompt, a non-guest account, and either
                    // downloads or an install older than 180 days.
                    if (System.currentTimeMillis() - lastReviewCheckTime > 180 * 24 * 60 * 60 * 1000L
                            && a != null && !a.isGuest()
                            && (fileProvider.hasDownloads() || System.currentTimeMillis() - view.getFirstInstallTime() > 180 * 24 * 60 * 60 * 1000L)) {
                        view.launchAppRatingPrompt();
                        settings.getDeviceSettings().putLong("last_review_time", System.currentTimeMillis());
                    }
                });
                break;
            case "web:finished":
                // A missing status counts as 200. A status of 400 or more ends the loading spinner
                // and closes the map.
                int status = RuntimeProperties.getJSONProvider().getJSONObject(payload).getInteger("status", 200);
                if (status >= 400) {
                    metrics.log("Web finished with error " + status);
                    dismissWaiting(WAITING_TAG);
                    dispatchAction(Actions.MAP_CLOSE, null, 0);
                }
                break;
            case Actions.FOLDER_SELECT_ITEMS:
                IJSONObject folderData = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // Folder options are loaded for the account in "aid" and the node type in "type";
                // the type string must match a NodeType name or valueOf throws.
                onBackgroundThread(dao, () -> accountObjectsService.getFolderOptions(folderData.getString("aid"), null, NodeType.valueOf(folderData.getString("type"))), o -> {
                    if(o.getString("addedDefaultFolderId") != null){
                        addedDefaultFolderId = o.getString("defaultFolderId");
                    }
                    view.setFolderSelectItems(o.toString());
                });
                break;
            case Actions.FOLDER_SELECT_COMPLETE:
                IJSONObject accountInfo = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // The default folder kept by FOLDER_SELECT_ITEMS is removed once selection ends. A
                // failed removal is only logged, and the hierarchy is released either way.
                if (addedDefaultFolderId != null) {
                    try {
                        accountObjectsService.removeNode(accountInfo.getString("aid"), addedDefaultFolderId);
                    } catch (HandlerStatusException e) {
                        metrics.logException(e);
                    }
                }
                accountObjectsService.releaseHierarchy();
                break;
            default:
                // Any action not handled here, including lifecycle actions when logged in, falls
                // to the base class.
                super.dispatchAction(action, payload, requestId);
                break;
        }
    }

    @Override
    public CTResponse handleUrl(IJSONObject jsonPayload) {
        // Requests from the page are handled by the shared WebViewPresenter logic with this
        // screen's session, DAO, dispatcher and logger.
        return WebViewPresenter.handleUrl(jsonPayload, webSession, dao, app.injector.requestDispatcher(), log);
    }

    public void saveExportData(IJSONObject data, String format, String lineType) {
        // The export title is derived automatically
        onBackgroundThread(dao, () -> {
            // The title comes from the last feature that is not a media object, and numMapItems
            // counts those features.
            String title = null;
            int numMapItems = 0;
            IJSONArray features = data.getJSONArray("features");
            for (int i = 0; i < features.size(); i++) {
                IJSONObject properties = features.getJSONObject(i).getJSONObject("properties");
                if ("MapMediaObject".equals(properties.getString("class"))) {
                    continue; // Skip media objects when picking a title
                }
                title = properties.getString("title", "");
                numMapItems ++;
            }
            // A feature title is used only when there is exactly one non-media feature with a
            // non-blank title. Example: a marker "Camp" plus a photo gives "Camp"; two markers
            // fall back to the open map's title, or to "Map Items" when there is no open map or it
            // has an empty title.
            if (title == null || title.trim().isEmpty() || numMapItems != 1) {
                if (openMapOptionsService.getOpenMapOptions() != null) {
                    CollaborativeMap cm = collaborativeMapService.get(openMapOptionsService.getOpenMapOptions().getId());
                    if (cm != null && !cm.getTitle().isEmpty()) {
                        title = cm.getTitle();
                    } else {
                        title = "Map Items";
                    }
                } else {
                    title = "Map Items";
                }
            }
            return title;
        }, (title) -> {
            // The conversion runs in the result consumer; null data in the returned file means the
            // format failed, and the user is alerted instead of saving.
            ExportFile file = CollaborativeMapRequestHandler.handleExportRequest(format, title, data, lineType, gpxProvider);
            if (file.data == null) {
                view.showAlert("Failure in conversion to " + format);
            } else {
                view.saveExport(file);
            }
        });
    }

    @Override
    public Pair<List<String>, Integer> captureMedia(boolean openCamera, boolean multiupload) throws Exception {
        // State is reset before the camera or picker opens, so results from an earlier capture
        // cannot count toward this one.
        mediaCaptureLatch = new CountDownLatch(1);
        newBackendMediaIds.clear();
        numSelectedMedia = 0;
        mediaUploadError = null;
        if (openCamera) {
            view.launchCameraMedia();
        } else {
            view.launchMediaSelection(multiupload);
        }
        // This blocks the calling thread for up to five minutes until the latch is counted down;
        // false means the time ran out.
        boolean success = mediaCaptureLatch.await(5, TimeUnit.MINUTES);
        // Success needs the latch released, no error message, and not the case of items selected
        // but no ids recorded. A plain cancel clears both, so it returns an empty list and 0
        // instead of throwing; a cancel with a message throws that message.
        if (success && newBackendMediaIds != null && (!(newBackendMediaIds.isEmpty() && numSelectedMedia > 0))
                && mediaUploadError == null) {
            return new Pair(newBackendMediaIds, numSelectedMedia);
        } else {
            throw new RuntimeException(mediaUploadError != null ? mediaUploadError : "Photo capture timed out or failed");
        }
    }

    public void setNumUploads(int numImages) {
        // Must run before the saves finish, since each save compares the list size to this count.
        // If it stays 0, the first result releases the latch.
        numSelectedMedia = numImages;
    }

    public void saveMedia(byte[] data, String filename) {
        onBackgroundThread(dao, new Callable<String>() {
            @Override
            public String call() {
                // Once 10 ids are recorded, further items are not saved and report "".
                if (newBackendMediaIds.size() >= MAX_NUM_MEDIA_UPLOADS) {
                    return "";
                }
                // The creator is worked out against the open map, so saving media needs map
                // options to be present.
                String mapId = openMapOptionsService.getOpenMapOptions().getId();
                DownstreamBackendMediaObject bmo = new DownstreamBackendMediaObject();
                String mediaId = Hash.getUUID();
                bmo.setId(mediaId);
                UserAccount account = dao.getOfflineAccount();
                bmo.setCreator(getCreator(dao, account.getId(), mapId));
                bmo.setCreated(System.currentTimeMillis());
                bmo.setFilename(filename);
                dao.saveGenericObject(bmo);
                // The object record is saved before the media bytes; when saveNewMedia returns
                // false the id is reported as "" and that record remains.
                boolean ret = backendMediaService.saveNewMedia(mediaId, data);
                if (ret) {
                    return mediaId;
                } else {
                    return "";
                }
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String mediaId) {
                if (mediaId.isEmpty()) {
                    metrics.log("Did not save new backend media object successfully");
                } else {
                    metrics.log("Finished saving new backend media object successfully");
                }
                // Failed saves add "" too, so each item counts toward releasing the latch even
                // when it failed.
                newBackendMediaIds.add(mediaId);

                // Example: 3 items selected gives a threshold of min(3, 10) = 3, so the third
                // result releases captureMedia; with 15 selected the threshold is 10.
                if (newBackendMediaIds.size() >= Math.min(numSelectedMedia, MAX_NUM_MEDIA_UPLOADS)) {
                    mediaCaptureLatch.countDown();
                }
            }
        });
    }

    public void markMediaUploadError() {
        // A failed upload counts as one result in the same way a save does.
        newBackendMediaIds.add("");

        if (newBackendMediaIds.size() >= Math.min(numSelectedMedia, MAX_NUM_MEDIA_UPLOADS)) {
            mediaCaptureLatch.countDown();
        }
    }

    public void cancelMediaCapture() {
        // Clearing the ids and zeroing the count makes captureMedia return empty instead of
        // failing on selected-but-missing items. The null check allows a cancel before any capture
        // has started.
        newBackendMediaIds.clear();
        numSelectedMedia = 0;
        if(mediaCaptureLatch != null){
            mediaCaptureLatch.countDown();
        }
    }

    public void cancelMediaCapture(String message) {
        // The message is set before the latch is released, so the waiting captureMedia sees it and
        // throws it.
        mediaUploadError = message;
        cancelMediaCapture();
    }

    /**
     * The media creator defaults to the user's own account. When the user belongs to a group whose
     * reference account owns the open map, the map owner's id is used instead; for example, a user
     * in the owner's group on a group map records that group as creator.
     */
    private String getCreator(ICommonDAO dao, String accountId, String mapId) {
        String creatorId = accountId;
        if (mapId == null) {
            return creatorId;
        }
        CollaborativeMap cm = dao.getAccountObject(CollaborativeMap.class, mapId);
        String mapOwnerId = cm.getAccountId();
        UserAccount a = dao.getAccountById(accountId);
        for (UserAccountGroupRel rel : a.getGroupRels()) {
            if (rel.getReferenceAccountId().equals(mapOwnerId)) {
                creatorId = mapOwnerId;
            }
        }
        return creatorId;
    }

    private void handleToolbar(String action) {
        // The action is dropped when the view is gone.
        if (view == null) return;
        // "top:main" toggles the main nav; the other actions are forwarded to the web topbar
        switch(action) {
            case "top:map_items":
                view.runInWebView("topbar.openMapItems()");
                break;
            case "top:search":
                view.runInWebView("topbar.showSearchDialog()");
                break;
            case "top:layers":
                view.runInWebView("topbar.openLayers()");
                break;
            case "top:add_map_item":
                view.runInWebView("topbar.addMapItem()");
                break;
            case "top:wrench":
                view.runInWebView("topbar.showMeasureDialog()");
                break;
            case "top:main":
                // Each "top:main" flips the flag. Opening rebuilds the nav items in the background
                // before showing it, while closing just hides it with no callback.
                mainNavShown = !mainNavShown;
                if (mainNavShown) {
                    showMainNav();
                } else {
                    view.hideMainNav(null);
                }
                break;
        }
    }

    private void showMainNav() {
        // The items are built off the UI thread because building reads the DAO; the nav is filled
        // before being shown so it never opens empty.
        onBackgroundThread(this::getMainMenuItems, new Consumer<MainNavInfo>() {
            @Override
            public void accept(MainNavInfo mainNavInfo) {
                view.updateMainNav(mainNavInfo);
                view.showMainNav();
            }
        });
    }

    public MainNavInfo getMainMenuItems() {
        MainNavInfo mainNavInfo = new MainNavInfo();
        // The DAO is opened and closed here around all reads because this also runs from
        // onBackgroundThread without a DAO argument.
        dao.open();
        UserAccount a = dao.getOfflineAccount();
        mainNavInfo.draftMode = openMapOptionsService.getOpenMapOptions().getDraftMode();
        mainNavInfo.mapActions = new ArrayList<>();
        mainNavInfo.navigationMenuItems = new ArrayList<>();
        IJSONObject emptyPayload = RuntimeProperties.getJSONProvider().getJSONObject();

        // Map actions depend on the draft mode: a saved map offers details (with an account) and
        // Close, a draft offers Save and a prompted Clear, and a clean map offers Save and Clear
        // with false as their payload.
        if (openMapOptionsService.getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.SAVED) {
            log.d("While building menu, map ID is " + openMapOptionsService.getOpenMapOptions().getId());
            CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, openMapOptionsService.getOpenMapOptions().getId());
            if (map != null) {
                mainNavInfo.mapTitle = map.getTitle();
                if (mainNavInfo.mapTitle == null || mainNavInfo.mapTitle.trim().length() == 0) {
                    mainNavInfo.mapTitle = "N/A";
                }
                if (a != null) {
                    IJSONObject accountObjectInfo = RuntimeProperties.getJSONProvider().getJSONObject();
                    accountObjectInfo.put("id", map.getId());
                    accountObjectInfo.put("accountId", map.getAccountId());
                    accountObjectInfo.put("type", NodeType.CollaborativeMap);
                    mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.ACCOUNT_OBJECT_DETAILS, "ic_menu_map_details", "Show Details", accountObjectInfo));
                }
            }
            mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE, "ic_menu_map_close", "Close Map", emptyPayload));
        } else if (openMapOptionsService.getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.DRAFT) {
            mainNavInfo.mapTitle = "Unsaved Map";
            mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CREATE, "ic_menu_map_save", "Save Map", emptyPayload));
            mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE_PROMPT, "ic_menu_map_clear", "Clear Map", emptyPayload));
        } else if (openMapOptionsService.getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.CLEAN) {
            mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CREATE, "ic_menu_map_save", "Save Map", false));
            mainNavInfo.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE_PROMPT, "ic_menu_map_clear", "Clear Map", false));
        }

        if(a != null) {
            List<AppMenuItem> libraryMenuItems = new ArrayList<AppMenuItem>();
            // Guests get no "Your Data" entry, but each group still gets an entry labelled with
            // its alias and " Data".
            if(!a.isGuest()) {
                libraryMenuItems.add(getLibraryLink(a, true));
            }
            // Offline data is enabled if the user's own features or any group's features allow it;
            // that decides which Download Layers entry appears.
            boolean hasOfflineData = a.features(false).isOfflineData();
            for (UserAccount ua : a.getGroupsSorted(null)) {
                libraryMenuItems.add(getLibraryLink(ua, false));
                hasOfflineData |= ua.features(false).isOfflineData();
            }
            mainNavInfo.navigationMenuItems.addAll(libraryMenuItems);

            mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.MAIN_CAPTURE_QR, "ic_menu_scan_code", "Scan QR Code", emptyPayload));

            mainNavInfo.navigationMenuItems.add(AppMenuItem.createSeparator("Configuration"));

            if(hasOfflineData) {
                mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem("main:tileManager", "ic_menu_download_layers", "Download Layers", emptyPayload));
            } else {
                // Without offline data, Download Layers becomes an "alert" item whose confirm
                // action requests the subscription information email.
                HashMap<String, Object> payload = new HashMap<>();
                payload.put("message", "For access to offline layer downloads, please upgrade your account\n\nReceive an email with more information about downloading layers?");
                payload.put("confirm_action", "subscription:email-information-requested");
                mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem("alert", "ic_menu_download_layers", "Download Layers", payload));
            }
            mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.MAP_SETTINGS_START, "ic_menu_display_options", "Display Options", emptyPayload));
            mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.SETTINGS_START, "ic_menu_settings", "Settings", emptyPayload));

            Map<String, Object> payload = new HashMap<>();
            // The Account screen is told whether the open map is a draft.
            payload.put("draft", openMapOptionsService.getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.DRAFT);
            mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.ACCOUNT_DETAIL_START, "ic_menu_account", "Account", payload));

            Map<String, Object> helpPayload = new HashMap<>();
            helpPayload.put("url", "https://caltopo.com/help");
            mainNavInfo.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.LINK_OPEN, "ic_questionmark", "Help", helpPayload));
        }

        dao.close();
        return mainNavInfo;
    }

    private AppMenuItem getLibraryLink(UserAccount ua, boolean own) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", ua.getId());
        return AppMenuItem.createMenuItem(Actions.LIBRARY_DATA, "ic_menu_maps", own ? "Your Data" : ua.getAlias() + " Data", payload);
    }

    /**
     * With the nav open, the callback runs through hideMainNav; with no callback, the app rating
     * prompt is set up instead. With the nav already closed, the callback runs at once, so callers
     * get it run either way.
     */
    private void closeMainNav(Runnable callback) {
        if (mainNavShown) {
            mainNavShown = false;
            if (callback != null) {
                view.hideMainNav(callback);
            } else {
                view.hideMainNav(view::initializeAppRatingPrompt);
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    public void mainNavToggled(boolean isOpen) {
        // Build and show the nav only when it is newly opened, then record its state
        if (isOpen && !mainNavShown) {
            showMainNav();
        }
        mainNavShown = isOpen;
    }

    private void resetMapView(Runnable callback) {
        // Empty the dialog stack before running the callback
        view.runInWebView("clearDialogStack()");
        view.maybeDismissDialog();
        closeMainNav(callback);
    }

    private void doOpenGeoLink(String geoUri) {
        // Parsing is given the device's minimum resolution. A null result means the URI could not
        // be read, and the user is alerted.
        Parsing.Geo geo = Parsing.parseGeo(geoUri, view.getMinDeviceResolution());
        if (geo == null) {
            metrics.log("Unable to parse geo URI: " + geoUri);
            view.showAlert("Unable to parse URI:\n" + geoUri);
            return;
        }

        // Unsupported options are only logged; the parsed location is still shown.
        if (geo.parseError) {
            metrics.log("Unsupported geo URI options: " + geoUri);
        }

        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONArray center = RuntimeProperties.getJSONProvider().getJSONArray();
        payload.put("center", center);
        // The center is stored in longitude, latitude order, so a link at lat 45, lon -120 becomes
        // "center": [-120, 45].
        center.add(geo.lon);
        center.add(geo.lat);
        // A zoom of 1 or less is left out so the page keeps its own zoom.
        if (geo.zoom > 1) {
            payload.put("zoom", geo.zoom);
        }
        if (geo.query != null) {
            payload.put("query", geo.query);
        }
        view.runInWebView("handleGeoLink(" + payload + ")");
    }

    /**
     * Routes an app link by its first path segment. Segments are copied from the JSON array into a
     * list so their count and positions can be checked.
     */
    public void handleAppLink(String action, String payloadJson) {
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
        IJSONArray segments = payload.getJSONArray("segments");
        List<String> segmentList = new ArrayList<String>();
        for (int i = 0; i < segments.size(); i++) {
            segmentList.add(segments.getString(i));
        }

        String fragment = payload.getString("fragment", "");
        String server = payload.getString("server", "").toLowerCase();
        String scheme = payload.getString("scheme", "").toLowerCase();

        // A link with no path segments is ignored.
        if (segmentList.size() == 0) {
            return;
        } else if ("m".equals(segmentList.get(0))) {
            // For "/m/abcd/xyz" the map code is ABCD and the auth code XYZ; both are upper-cased.
            String mapCode = segmentList.size() > 1 ? segmentList.get(1).toUpperCase() : "";

            mapCode = ensureOpenAppLinkServer(view, server, mapCode, "view this map");
            // A null return from the server check means an alert was already shown.
            if (mapCode == null) return;

            String authCode = segmentList.size() > 2 ? segmentList.get(2).toUpperCase() : "";

            // Codes shorter than 4 characters are dropped without a message.
            if (mapCode.length() < 4) return;

            String finalMapCode = mapCode;
            String finalAuthCode = authCode;
            onBackgroundThread(dao, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    dao.getOfflineAccount();
                    // The required level is 10 without an auth code and 20 with one, checked
                    // against the offline user's access to a stored map.
                    return mapIsPresent(null, finalMapCode, finalAuthCode.length() == 0 ? 10 : 20, dao).getFirst();
                }
            }, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean present) {
                    // A map not yet present opens the bookmark dialog prefilled with the code and
                    // auth code; a present map is opened with the link's fragment.
                    if (!present) {
                        IJSONObject jsonPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                        jsonPayload.put("title", finalMapCode);
                        jsonPayload.put("authCode", finalAuthCode);
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            @Override
                            public void accept(Pair<List<Pair<String, String>>, Boolean> value) {
                                view.showNewBookmarkDialog(RuntimeProperties.getUpstreamServer(), value, jsonPayload.toString());
                            }
                        });
                    } else {
                        onBackgroundThread(() -> {
                            openMapOptionsService.switchToMap(finalMapCode, fragment);
                            return new Object();
                        }, openMapCallback);
                    }
                }
            });
        } else if ("l".equals(segmentList.get(0))) {
            // A shortlink must be exactly "/l/code" with no fragment; anything else is reported
            // with the rebuilt URL.
            if (segmentList.size() != 2 || fragment.length() > 0) {
                view.showAlert("Unsupported shortlink: " + formatAppLinkPayload(payloadJson));
                return;
            }

            String shortCode = ensureOpenAppLinkServer(view, server, segmentList.get(1), "open this link");

            if (shortCode == null) return;

            onBackgroundThread(dao, new Callable<String>() {
                @Override
                public String call() {
                    try {
                        // The short code is looked up on the server; an empty target, from a null
                        // reply or an exception, shows the unsupported alert in the consumer.
                        IJSONObject resp = apiClientProvider.request("GET", "/api/v1/shortlink/" + segmentList.get(1), null, dao.getOfflineAccount());
                        if (resp != null) {
                            return resp.getString("target");
                        }
                    } catch (Exception e) {
                        metrics.logException(e);
                    }
                    return "";
                }
            }, new Consumer<String>() {
                @Override
                public void accept(String target) {
                    if (target.length() == 0) {
                        view.showAlert("Unsupported shortlink: " + formatAppLinkPayload(payloadJson));
                        return;
                    }

                    try {
                        // The target is turned back into app-link form with the original scheme
                        // and server. Example: a target path "/m/ABCD" with fragment "x" gives
                        // segments ["m","ABCD"] and is dispatched again as a map link.
                        URI uri = new URI(target);
                        IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject();
                        payloadJson.put("scheme", scheme);
                        payloadJson.put("server", server);
                        payloadJson.put("fragment", uri.getRawFragment());
                        IJSONArray segments = RuntimeProperties.getJSONProvider().getJSONArray();
                        for (String segment : uri.getPath().split("/")) {
                            if (segment.length() > 0) segments.add(segment);
                        }
                        payloadJson.put("segments", segments);
                        dispatchAction(Actions.MAIN_HANDLE_APP_LINK, payloadJson.toString(), 0);
                    } catch (URISyntaxException e) {
                        // An unparseable target is left unhandled
                        e.printStackTrace();
                    }
                }
            });

        } else if ("map.html".equals(segmentList.get(0))) {
            // For "map.html" links only the server is checked; the empty code is ignored.
            if (ensureOpenAppLinkServer(view, server, "", "view this map") == null) return;
            // A draft is never discarded silently: the confirm carries this action and payload, so
            // MAP_CLOSE dispatches the link again after closing.
            if (openMapOptionsService.getOpenMapOptions().getDraftMode() == OpenMapOptions.DraftMode.DRAFT) {
                IJSONObject closePayload = RuntimeProperties.getJSONProvider().getJSONObject();
                closePayload.put("action", action);
                closePayload.put("payloadJson", payloadJson);
                view.showConfirm("Close map draft? Unsaved objects will be lost.", Actions.MAP_CLOSE, closePayload.toString());
                return;
            }
            onBackgroundThread(() -> {
                openMapOptionsService.closeCurrentMap(fragment);
                return new Object();
            }, openMapCallback);
        } else if ("group".equals(segmentList.get(0)) && segmentList.size() > 3 && "signup".equals(segmentList.get(2))) {
            if (ensureOpenAppLinkServer(view, server, "", "join this group") == null) return;

            view.joinTeam(segmentList.get(1), segmentList.get(3));

        } else {
            // Links matching no route are logged and opened as a web page at the rebuilt URL.
            String rawUrl = formatAppLinkPayload(payloadJson);
            metrics.log("Received unhandled url: " + rawUrl);
            view.openWebpage(rawUrl);
        }
    }

    /**
     * The state the map page starts with (MobileCollaborativeMapHandler): the open map under
     * "appstate"; null when it can't be read.
     */
    public IJSONObject getAppState() {
        IJSONObject state = RuntimeProperties.getJSONProvider().getJSONObject();
        try {
            state.put("appstate", openMapOptionsService.getCurrentMapState());
        } catch (HandlerStatusException e) {
            return null;
        }
        return state;
    }

    /**
     * Returns the code to use for the link, or null after alerting. Hosts outside the fixed list
     * of five pass only when the upstream server ends with them; an empty server always passes,
     * since every string ends with "".
     */
    public static String ensureOpenAppLinkServer(BaseView view, String server, String code, String actionDescription) {
        if (!"caltopo.com".equals(server) && !"sartopo.com".equals(server)
                && !"beta.caltopo.com".equals(server) && !"beta.sartopo.com".equals(server) && !"caltopo.ngrok.io".equals(server)) {
            String domain = RuntimeProperties.getUpstreamServer();
            if (!domain.endsWith(server)) {
                view.showAlert("Unsupported server: " + server);
                return null;
            }
        }

        String upstreamServer = RuntimeProperties.getUpstreamServer();
        // When the link's host matches the upstream server, the code is returned unchanged.
        if (upstreamServer.endsWith(server)) {
            return code;
        }
        // Codes from another host are converted only when logged into the main domain; otherwise
        // the user is told to sign in there.
        if (!upstreamServer.endsWith("caltopo.com")) {
            view.showAlert("You’re currently logged into " + upstreamServer + ". In order to " +
                    actionDescription + " you need to sign out, and sign back in to caltopo.com.");
            return null;
        }

        // The mode follows the link's host: the older listed domain uses ServerMode.Mode.SAR and
        // every other host ServerMode.Mode.CAL, and the code is converted for storage.
        ServerMode.Mode mode = "sartopo.com".equals(server) ? ServerMode.Mode.SAR : ServerMode.Mode.CAL;
        return ShareableId.fromRequest(code, mode).getIdForStorage();
    }

    private String formatAppLinkPayload(String payloadJson) {
        try {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
            return payload.getString("scheme") + "://" + payload.getString("server") + "/" + StringUtils.join(payload.getJSONArray("segments").toList(), "/");
        } catch (Exception e) {
            metrics.logException(e);
            return payloadJson;
        }
    }

    /**
     * Returns whether the map is already available and, if so, a message. With no account id it
     * checks the offline user's access level on the stored map; with one it checks ownership and
     * then a matching bookmark whose type reaches authLevel.
     */
    private Pair<Boolean, String> mapIsPresent(String accountId, String mapCode, int authLevel, SQLiteDAO dao) {
        CollaborativeMap cm = dao.getAccountObject(CollaborativeMap.class, mapCode);
        if (cm != null) {
            if (accountId == null) {
                UserAccount user = dao.getOfflineAccount();
                // Example: a stored map where the user has level 10 counts as present for a plain
                // link (10) but not for one with an auth code (20).
                if (cm.authUser(user) >= authLevel) {
                    return new Pair<Boolean, String>(true, "This map is already in your collection");
                }
            } else {
                // Ownership is compared exactly, while the bookmark match below ignores case for
                // both ids.
                if (accountId.equals(cm.getAccountId())) {
                    return new Pair<Boolean, String>(true, "This map is already in your collection");
                } else {
                    List<UserAccountMapRel> accountRels = dao.getAccountRels(UserAccountMapRel.class);
                    for (UserAccountMapRel rel : accountRels) {
                        if (rel.getMapId() != null && rel.getMapId().equalsIgnoreCase(mapCode) && rel.getAccountId() != null && rel.getAccountId().equalsIgnoreCase(accountId == null ? dao.getOfflineAccount().getId() : accountId) && rel.getType() >= authLevel) {
                            return new Pair<Boolean, String>(true, "Map " + mapCode.toUpperCase() + " is already bookmarked");
                        }
                    }
                }
            }
        }
        return new Pair<Boolean, String>(false, null);
    }

    private void doOpenMapWithOptionsAsync(String mapId) {
        // Asking for the map that is already open does nothing, so the page is not reloaded.
        if (mapId.equals(openMapOptionsService.getOpenMapOptions().getId())) {
            return;
        } else {
            onBackgroundThread(() -> {
                openMapOptionsService.switchToMap(mapId);
                return new Object();
            }, openMapCallback);
        }
    }

    private void doSyncTrack(String trackId) {
        // A track still UNSYNCED is synced first, then read again so the shown copy reflects the
        // sync. A missing track shows nothing.
        onBackgroundThread(dao, new Callable<UserTrack>() {
            @Override
            public UserTrack call() {
                UserTrack tt = service.get(trackId);
                if (tt == null) {
                    return null;
                }

                if (tt.getState() == AccountObject.State.UNSYNCED) {
                    apiClientProvider.syncAccountObject(tt, dao.getOfflineAccount());
                }

                return service.get(trackId);
            }
        }, new Consumer<UserTrack>() {
            @Override
            public void accept(UserTrack tt) {
                if (tt == null) {
                    return;
                }

                // The track is drawn in the layer "tracks_" plus its account id, as GeoJSON passed
                // straight into the script call.
                view.runInWebView("showLayer('tracks_" + tt.getAccountId() + "', " + tt.toGeoJSON(true) + ")");
            }
        });
    }

    /**
     * A group qualifies only with a rel type strictly greater than UPDATE.
     */
    private static final Predicate<UserAccountGroupRel> memberCanCreateMap = rel -> rel.getType() > Permission.UPDATE.getLevel();

    private void showGroupsDialog(Predicate<UserAccountGroupRel> predicate, Consumer<Pair<List<Pair<String, String>>, Boolean>> callback) {

        // Builds (id, label) pairs on a background thread: "My Account" first for non-guests, then
        // each group the predicate accepts, labelled with its alias. The second value is the guest
        // flag.
        onBackgroundThread(dao, new Callable<Pair<List<Pair<String, String>>, Boolean>>() {
            @Override
            public Pair<List<Pair<String, String>>, Boolean> call() {
                List<Pair<String, String>> allowedGroups = new ArrayList<Pair<String, String>>();
                UserAccount a = dao.getOfflineAccount();
                if (a != null) {
                    if (!a.isGuest()) {
                        allowedGroups.add(new Pair<>(a.getId(), "My Account"));
                    }
                    List<UserAccount> gs = a.getGroupsSorted(predicate);
                    Iterator<UserAccount> i = gs.iterator();
                    while (i.hasNext()) {
                        UserAccount ua = i.next();
                        allowedGroups.add(new Pair<>(ua.getId(), ua.getAlias()));
                    }
                }

                return new Pair<>(allowedGroups, a.isGuest());
            }
        }, callback);
    }

    /**
     * Returns the work instead of running it, so the caller can schedule it on the io scheduler
     * after the page state arrives.
     */
    Callable<Object> createMapCreator(IJSONObject saveMapInfo, IJSONObject mapState) {
        return new Callable<Object>() {
            @Override
            public Object call() {
                CollaborativeMap cm = new CollaborativeMap();
                cm.setTitle(saveMapInfo.getString("title"));
                dao.open();
                UserAccount userAccount = dao.getOfflineAccount();
                // Sharing is URL when the chosen account is the user's own and SECRET for any
                // other account, such as a group.
                cm.setSharing(saveMapInfo.getString("account", "").equals(userAccount.getId()) ? CollaborativeMap.Sharing.URL : CollaborativeMap.Sharing.SECRET);
                // The map starts PENDING, with its config copied from the page state when present.
                cm.setState(AccountObject.State.PENDING);
                cm.setMode(saveMapInfo.getString("mode"));
                cm.setFolderId(saveMapInfo.getString("folderId"));

                IJSONObject mapConfig = mapState.getJSONObject("config");
                if (mapConfig != null) {
                    cm.setMapConfig(mapConfig.toString());
                }

                // The map is created by the user on behalf of the chosen account, then the page's
                // objects are stored under the new map id with the fixed value 40 before the open
                // map switches to it.
                collaborativeMapService.createAsUser(cm, userAccount, dao.getAccountById(saveMapInfo.getString("account")));
                mapObjectService.toDBAsUser(new MapAuthorization(cm.getId(), 40), new ClientState(mapState.getJSONObject("state")), userAccount.getId());
                openMapOptionsService.closeCurrentMap();
                openMapOptionsService.switchToMap(cm.getId());
                dao.close();
                return new Object();
            }
        };
    }

    /**
     * Codes and the account id are upper-cased before use; the work runs in the background and
     * ends with either an alert message or a map load.
     */
    private void createBookmark(IJSONObject payload) {
        final String mapCode = payload.getString("title", "").toUpperCase();
        final String authCode = payload.getString("authCode", "").toUpperCase();
        final String accountId = payload.getString("account", "").toUpperCase();
        final String folderId = payload.getString("folderId");

        onBackgroundThread(dao, new Callable<Pair<Object, String>>() {
            @Override
            public Pair<Object, String> call() {
                dao.open();
                // Same levels as app links: 10 without an auth code, 20 with one. An already
                // present map stops here with its message.
                Pair<Boolean, String> inCollection = mapIsPresent(accountId, mapCode, authCode.length() == 0 ? 10: 20, dao);
                if (inCollection.getFirst()) {
                    dao.close();
                    return new Pair<Object, String>(null, inCollection.getSecond());
                }
                // The bookmark request returns an error string or null; the map must exist locally
                // afterwards, or the sync is treated as failed.
                Pair<String, IJSONObject> bookmarkRequest = app.injector.downstreamRequestHandler().handleBookmarkMapRequest(accountId, mapCode, folderId, authCode, dao.getOfflineAccount());
                String error = bookmarkRequest.getFirst();
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                if(error == null && map == null) {
                    error = "Failed to sync " + mapCode + ", try again later";
                }
                if(map == null) {
                    if(metrics != null) {
                        metrics.log("Bookmarking map " + mapCode);
                        metrics.log("bookmarkRequest error " + (bookmarkRequest.getFirst() == null ? "null" : bookmarkRequest.getFirst()));
                        metrics.log("bookmarkRequest return " + (bookmarkRequest.getSecond() != null ? bookmarkRequest.getSecond().toString() : "null"));
                    }
                    // If we can't find the map then clear the bookmark
                    List<UserAccountMapRel> accountRels = dao.getAccountRels(UserAccountMapRel.class);
                    // Bookmarks whose map id matches the code, ignoring case, are deleted so a
                    // failed sync leaves no dangling bookmark.
                    for (UserAccountMapRel rel : accountRels) {
                        if (rel.getMapId().toLowerCase().equals(mapCode.toLowerCase())) {
                            if(metrics != null) {
                                metrics.log("Clearing bookmark " + rel.toGeoJSON().toString());
                            }
                            dao.deleteAccountRel(rel);
                        }
                    }
                    if(metrics != null) {
                        metrics.log("Failed to sync bookmark.");
                    }
                } else {
                    try {
                        // An existing map is force-synced; a false result or an IOException
                        // becomes the error shown to the user.
                        if (!apiClientProvider.forceSyncMap(map, true, dao.getOfflineAccount()).get()){
                            error = "Failed to sync " + mapCode + ", try again later";
                        }
                    } catch (IOException e) {
                        error = e.getMessage();
                    }
                }
                if (error != null) {
                    dao.close();
                    return new Pair<Object, String>(null, error);
                } else {
                    // The open map switches only when no error occurred, and the consumer then
                    // loads it through openMapCallback.
                    openMapOptionsService.switchToMap(mapCode);
                    dao.close();
                    return new Pair<Object, String>(new Object(), null);
                }
            }
        }, new Consumer<Pair<Object, String>>() {
            @Override
            public void accept(Pair<Object, String> pair) {
                if (pair.getSecond() == null) {
                    try {
                        openMapCallback.accept(null);
                    } catch (Exception e) {
                        metrics.logException(e);
                    }
                } else {
                    view.showAlert(pair.getSecond());
                }
            }
        });
    }

    private final Consumer<Object> openMapCallback = new Consumer<Object>() {
        @Override
        public void accept(Object o) {
            // The map URL is resolved against the app's local base URL from the open map options.
            String currentURI = view.getUrl();
            URI mapURI = app.getLocalUrl().resolve(openMapOptionsService.getOpenMapOptions().getUrl());
            String uri = mapURI.toString();

            // The spinner shows only when the URL changes; reloading the same page shows none.
            // Cancelling the spinner dispatches MAP_CLOSE.
            if (!Objects.equals(currentURI, uri)) {
                metrics.log("Open map " + uri);
                showWaiting(WAITING_TAG, "Loading ...", Actions.MAP_CLOSE, true, false);
            }
            // The page loads on every call, even for the same URL; the flag stays set until
            // "map/loaded".
            isLoadingMap = true;
            view.loadUrl(mapURI);
        }
    };

    private void startTileManager(String tileViewerPayload) {
        onBackgroundThread(dao, new Callable<AppMenuItem>() {
            @Override
            public AppMenuItem call() {
                AppMenuItem ami = null;
                if (dao.getOfflineAccount() != null) {
                    // The tile request payload is stored as an app message for the tile viewer,
                    // and a launch item is prepared only when an offline account exists.
                    app.setAppMessage("TileViewerPresenter:viewInfo", tileViewerPayload);
                    ami = AppMenuItem.createMenuItem(Actions.TILE_MANAGER_START, "Account", new HashMap<String, Object>());
                }
                return ami;
            }
        }, new Consumer<AppMenuItem>() {
            @Override
            public void accept(AppMenuItem ami) {
                // TILE_MANAGER_START starts with "launch:", so dispatchAction launches the
                // "TileViewer" screen.
                dispatchAction(ami.getAction(), ami.getPayload(), 0);
            }
        });
    }

    private void downloadMedia(IJSONObject payload) {
        String title = payload.getString("title");
        String backendMediaId = payload.getString("backendMediaId");
        // The mime type is read before the download, and any exception from here on shows a single
        // save error.
        BackendMediaObject bmo = backendMediaService.getBackendMediaObject(backendMediaId);
        try {
            String mimeType = bmo.getMimeType();
            // The file is saved only when the original is available locally after the optional
            // download.
            ensureMedia(backendMediaId, a -> {
                if (a) {
                    String localPath = backendMediaService.getLocalMediaPath(backendMediaId);
                    view.saveMediaFile(localPath, mimeType, title);
                }
            });
        } catch (Exception e) {
            view.showAlert("Error saving file");
        }
    }

    private void ensureMedia(String backendMediaId, Consumer<Boolean> action) throws Exception {
        // Only a missing original is downloaded; a present one runs the action at once with true.
        if (!backendMediaService.mediaExists(backendMediaId, BackendMediaService.ORIGINAL)) {
            // The spinner uses a fixed tag and is dismissed in the consumer whether or not the
            // download worked.
            view.showWaitingWithoutStackControl("media-download-sync", "Downloading image...", null, true, false);

            onBackgroundThread(() -> {
                dao.open();
                boolean res = backendMediaService.maybeSyncMediaData(backendMediaId, BackendMediaService.ORIGINAL);
                dao.close();
                return res;
            }, b -> {
                view.dismissWaiting();
                if (!b) {
                    view.showAlert("Unable to download original media -- please try again later.", null, null);
                }
                // The action always runs with the result, so callers decide what to do on failure.
                action.accept(b);
            });
        } else {
            action.accept(true);
        }
    }

    private void launchMediaViewer(IJSONObject payload) {
        IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
        try {
            // Title should be the overall index and total, e.g. "2/3"
            params.put("title", payload.getInteger("idx") + 1 + "/" + payload.getInteger("count"));

            String backendMediaId = payload.getString("backendMediaId");
            DownstreamBackendMediaObject bmo = backendMediaService.getBackendMediaObject(backendMediaId);
            // The viewer opens after the optional download; unlike downloadMedia, this callback
            // ignores the success flag.
            ensureMedia(backendMediaId, a -> {
                String localPath = backendMediaService.getLocalMediaPath(backendMediaId);
                params.put("fileUri", localPath);
                params.put("backendMediaId", backendMediaId);
                // PDF files open in the PDF viewer, while any other format opens the image screen
                // with sharing allowed.
                if (bmo.getFormat().equals("pdf")) {
                    view.openPDF(localPath);
                } else {
                    String filename = bmo.getFilename();
                    String format = bmo.getFormat();
                    String filetype = bmo.getMimeType();
                    // A missing filename is built from the id and format, for example "abc.jpg".
                    params.put("filename", filename == null ? backendMediaId + "." + format : filename);
                    params.put("filetype", filetype);
                    params.put("allowShare", true);

                    view.launch("Image", "start", params.toString());
                }
            });
        } catch (Exception e) {
            log.e("Error launching media viewer for payload: " + payload + ": " + e.getMessage());
            view.showAlert("Error launching media viewer!");
        }
    }


    private void wireEvents(Scheduler uiScheduler) {
        // Only id changes for CollaborativeMap objects are handled, on the UI scheduler, and the
        // subscription is tracked with the presenter's other subscriptions.
        trackSubscription(eventBus.getEventObserver(AccountObjectIdChangeEvent.class)
                .filter(e -> e.type == CollaborativeMap.class)
                .observeOn(uiScheduler)
                .subscribe(new Consumer<AccountObjectIdChangeEvent>() {
                    @Override
                    public void accept(AccountObjectIdChangeEvent event) {
                        // Only a change to the open map's id matters. A page still loading gets
                        // the new URL, and a loaded page is told the new id instead of being
                        // reloaded.
                        if (event.oldId.equals(openMapOptionsService.getOpenMapOptions().getId())) {
                            openMapOptionsService.switchToMap(event.newId);
                            if (isLoadingMap) {
                                view.loadUrl(app.getLocalUrl().resolve(openMapOptionsService.getOpenMapOptions().getUrl()));
                            } else {
                                view.runInWebView("changeMapId('" + event.newId + "')");
                            }
                        }
                    }
                }));

        trackSubscription(eventBus.getEventObserver(SettingsChangedEvent.class)
                .observeOn(uiScheduler)
                .subscribe(new Consumer<SettingsChangedEvent>() {
                    @Override
                    public void accept(SettingsChangedEvent event) {
                        MobileSettingsProvider.Location lsettings = settings.getLocation();
                        // Any settings change pushes the display settings, heading display and
                        // north reference to the page in one script call.
                        view.runInWebView("applyDisplaySettings(" + settings.getDisplay()
                                + ",'" + lsettings.getShowHeading() + "'"
                                + ",'" + lsettings.getNorthReference() + "')");
                    }
                }));
    }

    public boolean isFeatureFlagEnabled(String featureFlag) {
        // The DAO is opened and closed here, and a missing offline account reports the flag as
        // off.
        dao.open();
        UserAccount a = dao.getOfflineAccount();
        boolean isFeatureFlagEnabled = false;
        if (a != null) {
            isFeatureFlagEnabled = a.isFeatureFlagEnabled(featureFlag);
        }
        dao.close();

        return isFeatureFlagEnabled;
    }
}
