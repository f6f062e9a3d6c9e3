/*
 * Shows one account's tracks as a list with a visibility switch on each, and runs track export,
 * link sharing and a manual sync for a screen. Actions arrive as strings in dispatchAction, and
 * many of them end by rebuilding the list on a background thread before a callback hands it to the
 * view. Visibility is kept as a JSON array of track codes in one DAO setting. Each toggle reads
 * and rewrites that setting, and every reload prunes it. Export runs in steps: a selection fills
 * selectedExports, then the chosen format in exportFormat drives saveExport.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class TrackPickerPresenter extends BasePresenter<TrackPickerPresenter.View> {
    private static final String VISIBLE_TRACKS_KEY = "visible_tracks";
    private static final String FMT_JSON = "GeoJSON";
    private static final String FMT_GPX = "GPX";
    private static final String FMT_KML = "KML";
    private static final String FMT_LINK = "URL";

    private final UserTrackService service;
    /**
     * Set by "start" from its payload. Every reload reads its "id", so "start" must be dispatched
     * before any other action that reloads the list.
     */
    private IJSONObject listDetail = null;
    /**
     * Starts empty and is replaced on each reload by the array stored under VISIBLE_TRACKS_KEY.
     */
    private IJSONArray visibleIds = null;
    /**
     * Set by any change to visibility, or by RESUME_DIRTY, and never cleared. On "finish" it tells
     * the map screen to refresh its visible tracks.
     */
    private boolean dirty = false;
    /**
     * Null until a SHARE or EXPORT payload is unpacked. EXPORT_FINISH resets it to null, so the
     * save steps depend on a selection made first in the same flow.
     */
    private HashSet<String> selectedExports = null;
    /**
     * Either a file format chosen in the export dialog, or FMT_LINK for sharing. It is read only
     * by saveExport.
     */
    private String exportFormat;

    public interface View extends BaseView {

        public void setTitle(CharSequence title);

        public void refreshList(List<AppMenuItem> tracks);

        public void showListPickerDialog(String title, List<AppMenuItem> items);

        public void saveExport(ExportFile ef);

        void shareLink(String title, String txt);

        public void indicateSyncProgress(boolean show);

        void alertSyncFailure(String title);
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String TRACK_DETAILS = "tracklist/details";
        public static final String CENTER_TRACK = "tracklist/center";
        public static final String TOGGLE_TRACK = "tracklist/toggle";
        /**
         * Both take a JSON array of track codes and force every listed track to the named state
         * rather than flipping it.
         */
        public static final String SHOW = "tracklist/show", HIDE = "tracklist/hide";

        /**
         * Marks the visible set as changed even though no toggle happened here, then reloads.
         */
        public static final String RESUME_DIRTY = "tracklist/visible/dirty";

        public final static String EXPORT = "tracklist/export";
        public final static String EXPORT_SAVE = "tracklist/export/save";
        public final static String EXPORT_FINISH = "tracklist/export/finish";
        public final static String SYNC = "tracklist/sync";
        public final static String SHARE = "tracklist/share";
    }

    /**
     * Construction goes through create, which builds the logger. visibleIds is an empty array
     * until the first reload replaces it.
     */
    private TrackPickerPresenter(MobileApp app, View view, Scheduler scheduler, ILogger logger) {
        super(app, view, scheduler, logger);
        service = app.getComponents().get(UserTrackService.class);
        visibleIds = RuntimeProperties.getJSONProvider().getJSONArray();
    }

    @Override
    public void dispatchAction(String action, String payload, int requestCode) {
        if ("start".equals(action)) {
            // The payload is a JSON object whose "title" heads the screen and whose "id" selects
            // the account whose tracks are listed.
            listDetail = RuntimeProperties.getJSONProvider().getJSONObject(payload);
            view.setTitle(listDetail.getString("title"));
            loadAndDisplayPicker();
        } else if (Actions.SYNC.equals(action)) {
            syncNow();
        } else if (Actions.TRACK_DETAILS.equals(action)) {
            view.launch("TrackDetails", "", payload);
        } else if (Actions.SHOW.equals(action) || Actions.HIDE.equals(action)) {
            toggleTracks(payload, Actions.SHOW.equals(action));
        } else if (Actions.SHARE.equals(action)) {
            // Sharing skips the format dialog: the selection is stored, a sync may be queued, and
            // the link export starts at once.
            getSelectedExports(payload);
            exportFormat = FMT_LINK;
            saveExport(); // proceed straight to export step, no point in asking format
        } else if (Actions.EXPORT.equals(action)) {
            getSelectedExports(payload);
            configureExport();
        } else if (Actions.EXPORT_SAVE.equals(action)) {
            // The format name arrives as a JSON string and is stored before saving.
            exportFormat = unpackJsonString(payload);
            saveExport();
        } else if (Actions.EXPORT_FINISH.equals(action)) {
            selectedExports = null;
            loadAndDisplayPicker();
        } else if (Actions.TOGGLE_TRACK.equals(action)) {
            toggleTrack(unpackJsonString(payload));
            loadAndDisplayPicker();
        } else if (Actions.CENTER_TRACK.equals(action)) {
            // Centring forces the track visible (explicit, desired true) before the screen closes
            // with the centre request.
            toggleTrack(unpackJsonString(payload), true, true);
            view.finish("maps:track/center", payload);
        } else if (Actions.RESUME_DIRTY.equals(action)) {
            dirty = true;
            loadAndDisplayPicker();
        } else if ("resume".equals(action)) {
            loadAndDisplayPicker();
        } else if ("finish".equals(action)) {
            // Only a changed visible set is reported back; otherwise the screen closes with no
            // result.
            if (dirty) {
                view.finish("maps:tracks/updated_visible", null);
            } else {
                view.finish();
            }
        } else {
            super.dispatchAction(action, payload, requestCode);
        }
    }

    private void loadAndDisplayPicker() {
        loadAndDisplayPicker(null);
    }

    /**
     * Opens the DAO, runs the optional updateTask in that same session, and only then reads the
     * visible setting. Because of that order, changes made by the task show up in the rebuilt
     * list. The result goes to the view in the callback.
     */
    private void loadAndDisplayPicker(final Consumer<SQLiteDAO> updateTask) {
        onBackgroundThread(new Callable<List<AppMenuItem>>() {
            @Override
            public List<AppMenuItem> call() throws Exception {
                List<AppMenuItem> tracks = new ArrayList<AppMenuItem>();
                SQLiteDAO dao = app.getDAO();
                dao.open();
                if (updateTask != null) {
                    updateTask.accept(dao);
                }
                // Reread from storage on every load, so toggles made through other DAO sessions
                // are picked up here.
                visibleIds = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
                List<UserTrack> userTracks = new ArrayList<UserTrack>();
                // Each listed track's code is removed from this list in the loop below. Whatever
                // is left are visible codes with no matching track in the account.
                List<Object> trackIds = visibleIds.toList();
                UserAccount userAccount = dao.getAccountById(listDetail.getString("id"));
                if (userAccount != null) {
                    userTracks = new ArrayList<UserTrack>(service.getCollection(userAccount));
                }
                // Orders tracks by update with AccountObject.UpdatedComparator. "Unnamed Track" is
                // passed to the comparator.
                Collections.sort(userTracks, new AccountObject.UpdatedComparator("Unnamed Track"));
                for (UserTrack track : userTracks) {
                    boolean visible = visibleIds.contains(track.getCode());
                    trackIds.remove(track.getCode());
                    List<AppMenuItem> children = new ArrayList<AppMenuItem>();
                    children.add(AppMenuItem.createMenuItem(TrackPickerPresenter.Actions.TRACK_DETAILS, "ic_list_info", "Track Detail", track.getCode()));
                    // Tapping the row toggles the track; its icon reflects the current state. The
                    // single child entry opens the track's details.
                    tracks.add(AppMenuItem.createMenuItem(Actions.TOGGLE_TRACK, visible ? "ic_list_visible" : "ic_list_hidden", track.getTitle() == null ? "N/A" : track.getTitle(), track.getCode(), children));
                }
                // drop visible ids that no longer belong to any listed track
                if (trackIds.size() > 0) {
                    // After a removal, i is stepped back so the element shifted into slot i is
                    // checked too. For example, with [a,b,c] where a and b are stale, removing at
                    // 0 leaves [b,c], and i returns to 0 to test b.
                    for (int i = 0; i < visibleIds.size(); i++) {
                        if (trackIds.contains(visibleIds.getString(i))) {
                            visibleIds.remove(i);
                            i--;
                        }
                    }
                    // The setting is written back only when stale codes were found.
                    dao.putSetting(VISIBLE_TRACKS_KEY, visibleIds.toString());
                }
                dao.close();
                return tracks;
            }
        }, new Consumer<List<AppMenuItem>>() {
            @Override
            public void accept(List<AppMenuItem> tracks) {
                // The view may have been detached before the background work finished, so the list
                // is dropped in that case.
                if (view != null) {
                    view.refreshList(tracks);
                }
            }
        });
    }

    /* This method should only be called in a context that has an open db connection */
    private static IJSONArray getVisibleTrackIds(ICommonDAO dao) {
        return RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
    }

    /* Collects the tracks that a user has marked as visible, produces GeoJSON for each. */
    public static IJSONArray getVisibleTracks(ComponentMap components) {
        ICommonDAO dao = components.get(ICommonDAO.class);
        dao.open();
        IJSONArray codes = getVisibleTrackIds(dao);
        String accountId = dao.getOfflineAccount().getId();

        UserTrackService userTrackService = components.get(UserTrackService.class);
        IAPIClientProvider apiClientProvider = components.get(IAPIClientProvider.class);
        IJSONArray tracks = RuntimeProperties.getJSONProvider().getJSONArray();
        List<AccountObject> objectsToSync = new ArrayList<AccountObject>();
        for (int i = 0; i < codes.size(); i++) {
            UserTrack userTrack = userTrackService.get(codes.getString(i));
            if (userTrack != null) {
                if (userTrack.getState() == AccountObject.State.UNSYNCED) {
                    objectsToSync.add(userTrack);
                    userTrack = userTrackService.get(codes.getString(i));
                }
                if (userTrack.getWay() != null) {
                    tracks.add(userTrack.toGeoJSON(true));
                }
            }
        }
        dao.close();
        apiClientProvider.syncAccountObjectsAsync(objectsToSync, accountId);
        return tracks;
    }

    /**
     * Writes null as the stored visible list. The caller is expected to have the DAO open.
     */
    public static void clearVisibleTracks(SQLiteDAO dao) {
        dao.putSetting(VISIBLE_TRACKS_KEY, null);
    }

    /**
     * trackCodesJson is a JSON array of track codes.
     */
    private void toggleTracks(String trackCodesJson, final boolean explicit) {
        IJSONArray trackCodes = RuntimeProperties.getJSONProvider().getJSONArray(trackCodesJson);
        final List<String> codes = new ArrayList<String>();
        for (int i = 0; i < trackCodes.size(); i++) {
            codes.add(trackCodes.getString(i));
        }
        loadAndDisplayPicker(new Consumer<SQLiteDAO>() {
            @Override
            public void accept(SQLiteDAO dao) {
                for (String code : codes) {
                    toggleTrack(dao, code, true, explicit);
                }
            }
        });
    }

    private void toggleTrack(String trackCode) {
        toggleTrack(trackCode, false, false);
    }

    /**
     * @param explicit when true, takes action based on the parameter state rather than just toggling the current state
     * @param desired  the desired state, EG TRUE means SHOW, only honored if explicit is TRUE
     */
    private void toggleTrack(String track, boolean explicit, boolean desired) {
        ICommonDAO dao = app.getComponents().get(ICommonDAO.class);
        dao.open();
        toggleTrack(dao, track, explicit, desired);
        dao.close();
    }

    /**
     * Non-explicit calls flip the state. Explicit calls set it: a desired show returns early if
     * the code is already present and adds it otherwise, and a desired hide removes the code or
     * does nothing. For example, stored ["a"] with a plain toggle of "b" becomes ["a","b"]. Only
     * the first matching entry is removed.
     */
    private void toggleTrack(ICommonDAO dao, String track, boolean explicit, boolean desired) {
        IJSONArray trackIds = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
        for (int i = 0; i < trackIds.size(); i++) {
            if (trackIds.getString(i).equals(track)) {
                if (explicit && desired) return;
                dirty = true;
                trackIds.remove(i);
                dao.putSetting(VISIBLE_TRACKS_KEY, trackIds.toString());
                return;
            }
        }
        if (!explicit || desired) {
            dirty = true;
            trackIds.add(track);
            dao.putSetting(VISIBLE_TRACKS_KEY, trackIds.toString());
        }
    }

    /**
     * Replaces any earlier selection. Duplicate codes in the payload collapse into one entry in
     * the set.
     */
    private void getSelectedExports(String jsonList) {
        IJSONArray trackCodes = RuntimeProperties.getJSONProvider().getJSONArray(jsonList);
        selectedExports = new HashSet<String>();
        for (int i = 0; i < trackCodes.size(); i++) {
            selectedExports.add(trackCodes.getString(i));
        }
        maybeSyncExportTargets();
    }

    private void configureExport() {
        // An empty selection logs a message and shows no dialog, so the flow stops here.
        if (selectedExports.size() == 0) {
            System.out.println("Invalid export configuration");
            return;
        }
        ArrayList<AppMenuItem> options = new ArrayList<AppMenuItem>();
        options.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_GPX, FMT_GPX));
        options.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_KML, FMT_KML));
        options.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_JSON, FMT_JSON));

        view.showListPickerDialog("Export Type", options);
    }

    /* This may sync all the things we are about to try to export. */
    private void maybeSyncExportTargets() {
        ComponentMap components = app.getComponents();
        ICommonDAO dao = components.get(ICommonDAO.class);
        dao.open();
        // The acting account is set before any track lookups.
        RequestProperties.setActingAccount(dao.getOfflineAccount());
        List<AccountObject> objectsToSync = new ArrayList<AccountObject>();
        for (String code : selectedExports) {
            UserTrack track = components.get(UserTrackService.class).get(code);
            if (track == null || track.getState() != AccountObject.State.SYNCED) {
                objectsToSync.add(track);
            }
        }
        if (objectsToSync.size() == 0) {
            dao.close();
            return;
        }
        components.get(IAPIClientProvider.class).syncAccountObjectsAsync(objectsToSync, dao.getOfflineAccount().getId());
        dao.close();
    }

    /**
     * Looks up each selected code on a background thread; a code with no stored track maps to
     * null. The map is then passed to the overload below in the callback.
     */
    private void saveExport() {
        onBackgroundThread(new Callable<Map<String, UserTrack>>() {
            @Override
            public Map<String, UserTrack> call() throws Exception {
                Map<String, UserTrack> tracks = new HashMap<>();
                app.getDAO().open();
                for (String trackCode : selectedExports) {
                    tracks.put(trackCode, service.get(trackCode));
                }
                app.getDAO().close();
                return tracks;
            }
        }, new Consumer<Map<String, UserTrack>>() {
            @Override
            public void accept(Map<String, UserTrack> tracks) throws Exception {
                saveExport(tracks);
            }
        });
    }

    /**
     * The first null track, or, for file formats, the first track that is not SYNCED, raises one
     * alert and aborts the whole export. Link sharing does not need a synced track. HashMap order
     * decides which failure is reported first.
     */
    private void saveExport(Map<String, UserTrack> existingTracks) {
        ArrayList<String> links = new ArrayList<>();
        IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
        for (String trackCode : existingTracks.keySet()) {
            UserTrack track = existingTracks.get(trackCode);

            if (track == null) {
                view.alertSyncFailure(trackCode);
                return;

            } else if (exportFormat.equals(FMT_LINK)) {
                // Each link is the upstream server followed by "/t/" and the track code, and links
                // are shared one per line.
                links.add(RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());

            } else if (track.getState() != AccountObject.State.SYNCED) {
                view.alertSyncFailure(track.getTitle());
                return;
            } else {
                // The track is fetched again from the service for its GeoJSON, rather than reusing
                // the fetched instance.
                features.add(service.get(trackCode).toGeoJSON(true));
            }
        }

        if (exportFormat.equals(FMT_LINK)) {
            view.shareLink("Tracks", StringUtils.join(links, "\n"));
            return;
        }

        // Collected features go under "features". CollaborativeMapHandler turns that into an
        // ExportFile for the chosen format, using the GPXProvider.
        IJSONObject geoJSON = RuntimeProperties.getJSONProvider().getJSONObject();
        geoJSON.put("features", features);
        GPXProvider gpxProvider = app.getComponents().get(GPXProvider.class);
        ExportFile ef = CollaborativeMapHandler.handleExportRequest(exportFormat, "Tracks", geoJSON, gpxProvider);
        view.saveExport(ef);
    }

    /**
     * Tries up to three full account syncs, reopening the DAO and setting the acting account each
     * time, and stops at the first success. The callback ignores the result: it always hides the
     * progress indicator and reloads the list.
     */
    private void syncNow() {
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean success = false;
                for (int i = 0; i < 3; i++) {
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    RequestProperties.setActingAccount(dao.getOfflineAccount());
                    success = app.getComponents().get(IAPIClientProvider.class).syncAccount(dao.getOfflineAccount(), 0l);
                    dao.close();
                    if (success) break;
                }
                return success;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (view != null) {
                    view.indicateSyncProgress(false);
                    loadAndDisplayPicker();
                }
            }
        });

    }

    /**
     * Builds the presenter with a logger taken from the factory under the tag "TrackPickerP".
     */
    public static TrackPickerPresenter create(MobileApp app, View view, Scheduler scheduler, ILogFactory logFactory) {
        return new TrackPickerPresenter(app, view, scheduler, logFactory.getLogger("TrackPickerP"));
    }
}
