/*
 * Drives a details screen for one user track. It loads the track by code, shows its title, public
 * link and update time, and sets menu flags. It toggles the track's code in a stored "visible
 * tracks" setting and exports or shares the track. The center action and file exports first go
 * through maybeSyncNow. If the track is not synced, maybeSyncNow syncs it in the background and
 * re-dispatches the same action once the reloaded track is synced. The track field is set by
 * loadDetail, and the menu, visibility, export and share steps all read it. dirty tells the caller
 * on "finish" that visibility changed.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class TrackDetailsPresenter extends BasePresenter<TrackDetailsPresenter.View> {
    private static final String VISIBLE_TRACKS_KEY = "visible_tracks";

    private static final String FMT_LINK = "URL";
    private static final String FMT_GPX = "GPX";
    private static final String FMT_KML = "KML";
    private static final String FMT_JSON = "GeoJSON";
    /**
     * Number of sync passes maybeSyncNow makes before checking the track's state.
     */
    private static final int SYNC_RETRY_MAX = 3;

    /**
     * Bit flags combined with OR for updateMenuActions. A visible track gives OPEN|HIDE|SHARE =
     * 1+4+8 = 13, a hidden one OPEN|SHOW|SHARE = 1+2+8 = 11.
     */
    public static final int ACTIONS_OPEN = 1<<0;
    public static final int ACTIONS_SHOW = 1<<1;
    public static final int ACTIONS_HIDE = 1<<2;
    public static final int ACTIONS_SHARE = 1<<3;


    public interface View extends BaseView {
        void setLocation(String location);
        void setTrackText(String title);
        void setTimes(Long updated);
        void updateMenuActions(int selector);
        void launchSharing(String title, String link);
        void saveExport(ExportFile file);
        void showListPickerDialog(String title, List<AppMenuItem> items);
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String CENTER = "track/center";
        public static final String SHARE = "track/share";
        public static final String EXPORT_SAVE = "track/export/save";
        public static final String EXPORT_FINISH = "track/export/finish";
        public static final String SHOW = "track/show";
        public static final String HIDE = "track/hide";
    }

    private UserTrack track;
    /**
     * Set on any SHOW or HIDE, even if two toggles cancel each other out.
     */
    private boolean dirty = false;

    private final UserTrackService service;

    private TrackDetailsPresenter(MobileApp app, View view, Scheduler mainThread, ILogger logger) {
        super(app, view, mainThread, logger);
        service = app.getComponents().get(UserTrackService.class);
    }

    @Override
    public void dispatchAction(String action, String payload, int requestCode) {
        switch (action) {
            case "start":
                loadDetail(unpackJsonString(payload));
                break;
            case Actions.SHARE:
                configureExport();
                break;
            case Actions.CENTER:
                // maybeSyncNow returns true when it has taken over. Centering then happens on the
                // re-dispatch after a successful sync.
                if (!maybeSyncNow(action, "")) {
                    view.finish("tracklist/center", "\"" + track.getCode() + "\"");
                }
                break;
            case Actions.EXPORT_SAVE:
                // Link shares skip the sync entirely through the short-circuit, while file formats
                // save only when the track is already synced.
                if (unpackJsonString(payload).equals(FMT_LINK) || !maybeSyncNow(action, payload)) {
                    saveExport(unpackJsonString(payload));
                }
                break;
            case Actions.SHOW:
            case Actions.HIDE:
                // SHOW and HIDE both call the same toggle. The current setting, not the action
                // name, decides the direction.
                dirty = true;
                toggleVisibility();
                updateMenuActions();
                break;
            case Actions.EXPORT_FINISH:
                renderTrackDetail();
                break;
            case "finish":
                if (dirty) {
                    view.finish("tracklist/visible/dirty", "");
                } else {
                    view.finish();
                }
                break;
            default:
                super.dispatchAction(action, payload, requestCode);
                break;
        }
    }

    private void loadDetail(final String trackCode) {
        onBackgroundThread(new Callable<UserTrack>() {
            @Override
            public UserTrack call() {
                // The DAO is opened around the service lookup and closed before the result reaches
                // the consumer.
                app.getDAO().open();
                UserTrack ret = service.get(trackCode);
                app.getDAO().close();
                return ret;
            }
        }, new Consumer<UserTrack>() {
            @Override
            public void accept(UserTrack userTrack) {
                track = userTrack;
                renderTrackDetail();
            }
        });
    }

    private void renderTrackDetail() {
        // Returns early until loadDetail has set the track.
        if (track == null) return;
        view.setTrackText(track.getTitle());
        // Builds the same server + "/t/" + code link that sendLink shares.
        view.setLocation(RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());
        view.setTimes(track.getUpdated());
        updateMenuActions();
    }

    private void updateMenuActions() {
        view.updateMenuActions(ACTIONS_OPEN | (isVisible() ? ACTIONS_HIDE : ACTIONS_SHOW) | ACTIONS_SHARE);
    }

    /**
     * Re-reads the setting on every call. "[]" is the default when nothing has been stored yet.
     */
    private boolean isVisible() {
        ICommonDAO dao = this.app.getComponents().get(ICommonDAO.class);
        dao.open();
        IJSONArray visibleTracks =RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
        dao.close();

        for(int i = 0; i < visibleTracks.size(); i++) {
            if (visibleTracks.getString(i).equals(track.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first matching code and saves, otherwise appends. For example, ["a","b"] toggled
     * with b becomes ["a"], and ["a"] toggled with b becomes ["a","b"].
     */
    private void toggleVisibility() {
        ICommonDAO dao = this.app.getComponents().get(ICommonDAO.class);
        dao.open();
        IJSONArray visibleTracks =RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
        for(int i = 0; i < visibleTracks.size(); i++) {
            if (visibleTracks.getString(i).equals(track.getCode())) {
                visibleTracks.remove(i);
                dao.putSetting(VISIBLE_TRACKS_KEY, visibleTracks.toString());
                dao.close();
                return;
            }
        }
        visibleTracks.add(track.getCode());
        dao.putSetting(VISIBLE_TRACKS_KEY, visibleTracks.toString());
        dao.close();

    }

    private void configureExport() {
        List<AppMenuItem> items = new ArrayList();
        // Each entry carries its format as payload, so picking one dispatches EXPORT_SAVE with
        // that format.
        items.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Share Link", FMT_LINK));
        items.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export GPX", FMT_GPX));
        items.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export KML", FMT_KML));
        items.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export GeoJSON", FMT_JSON));
        view.showListPickerDialog("Export Type", items);
    }

    private void saveExport(final String format) {
        if (format.equals(FMT_LINK)) {
            sendLink();
            return;
        }

        // Wraps the track as the single entry of a "features" array and passes it to the export
        // handler with the chosen format.
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("features", RuntimeProperties.getJSONProvider().getJSONArray());
        json.getJSONArray("features").add(track.toGeoJSON(true));
        ExportFile file = CollaborativeMapHandler.handleExportRequest(format, "track-export", json, app.getComponents().get(GPXProvider.class));

        view.saveExport(file);
    }

    private void sendLink() {
        view.launchSharing(track.getTitle(), RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());
    }

    private boolean maybeSyncNow(final String action, final String payloadJson) {
        // A null track also takes the background path. That path returns null, the consumer
        // ignores it, and the caller still gets true.
        if (track == null || track.getState() != AccountObject.State.SYNCED) {
            onBackgroundThread(new Callable<UserTrack>() {
                @Override
                public UserTrack call() {
                    if (TrackDetailsPresenter.this.track == null) {
                        return null;
                    }
                    UserTrack newUserTrack = TrackDetailsPresenter.this.track;
                    // Always runs all SYNC_RETRY_MAX passes and re-reads the track from the DAO
                    // after each one. An IOException is ignored, so only the stored state decides
                    // the outcome.
                    for(int count=0; count< SYNC_RETRY_MAX; count++) {
                        ICommonDAO dao = TrackDetailsPresenter.this.app.getDAO();
                        dao.open();

                        RequestProperties.setActingAccount(dao.getOfflineAccount());

                        IAPIClientProvider apiClientProvider = TrackDetailsPresenter.this.app.getComponents().get(IAPIClientProvider.class);
                        try {
                            apiClientProvider.syncAccountObject(TrackDetailsPresenter.this.track).get();
                        } catch (IOException e) {
                            //NOP
                        }
                        newUserTrack = dao.getAccountObject(UserTrack.class, TrackDetailsPresenter.this.track.getCode());
                        dao.close();

                    }
                    return newUserTrack;
                }
            }, new Consumer<UserTrack>() {
                @Override
                public void accept(UserTrack userTrack) {
                    if (userTrack == null) return;
                    TrackDetailsPresenter.this.track = userTrack;
                    TrackDetailsPresenter.this.renderTrackDetail();

                    // After a successful sync the track is SYNCED, so the re-dispatched action
                    // gets false from maybeSyncNow and proceeds instead of syncing again.
                    if (TrackDetailsPresenter.this.track.getState() != AccountObject.State.SYNCED) {
                        TrackDetailsPresenter.this.view.showAlert("Unable to sync track.");
                    } else {
                        if (action != null) {
                            // The re-dispatch passes 0 as the request code, whatever the original
                            // one was.
                            TrackDetailsPresenter.this.dispatchAction(action, payloadJson, 0);
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Factory that builds the presenter with a logger tagged "TrackDetailsP". Unlike the map
     * picker, it wires no event subscriptions.
     */
    public static TrackDetailsPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        return new TrackDetailsPresenter(app, view, mainThread, logFactory.getLogger("TrackDetailsP"));
    }
}
