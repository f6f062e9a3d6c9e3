/*
 * Drives a picker screen that lists the maps of one account and reports the user's choice back to
 * the caller. The "start" payload is a JSON object read for "id", "title", "addAction" and
 * "addIcon". It is kept in listDetail and every later reload depends on it. Each reload builds a
 * MapPickerData on a background thread, and a consumer then pushes it to the view. Map code
 * changes reported by the details screen build up in changes and are returned as JSON on "finish".
 * A manual sync and the map events each trigger the same reload.
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.model.Permission;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.common.AnyMap;
import org.welvavio.mobile.model.AppMenuItem;

public class MapPickerPresenter extends BasePresenter<MapPickerPresenter.View> {
    private static final String TAG = "MapPickerP";


    /**
     * Carries the result of one background load to the consumer on the main thread. items is
     * always non-null.
     */
    static class MapPickerData {
        public String addAction;
        public String addIcon;
        public List<AppMenuItem> items;
    }

    public interface View extends BaseView {
        void refreshList(List<AppMenuItem> items);
        void setAddButtonAction(String action, String icon);
        void setTitle(CharSequence text);
        void indicateSyncProgress(boolean inflight);
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String MAP_OPEN = "map/open";
        public static final String MAP_DETAILS = "map:details";
        public static final String LIST_REFRESH = "list:refresh";
        public static final String SYNC = "list:sync";
    }

    /**
     * Maps a map's original code to its new code, as reported on LIST_REFRESH. A second report for
     * the same original code overwrites the first. On "finish" the map is serialised to a JSON
     * object.
     */
    Map<String,String> changes = new HashMap();
    private IJSONObject listDetail;

    private MapPickerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger logger) {
        super(app, view, mainThread, logger);
    }

    @Override
    public void dispatchAction(String action, String payload, int requestCode) {
        // This check runs before the switch, so an add action configured by the caller wins over a
        // built-in action with the same name. It finishes with {"id": <account id>}. Before
        // "start", listDetail is null and the check is skipped.
        if (listDetail != null && action.equals(listDetail.getString("addAction"))) {
            IJSONObject outputObject = RuntimeProperties.getJSONProvider().getJSONObject();
            outputObject.put("id", listDetail.getString("id"));
            view.finish(action, outputObject.toString());
            return;
        }

        switch(action) {
            case "start":
                listDetail = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                view.setTitle(listDetail.getString("title"));
                loadAndDisplayMapPicker();
                break;
            case Actions.MAP_OPEN:
                view.finish(action, payload);
                break;
            case Actions.MAP_DETAILS:
                IJSONObject detailsPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                // Drops the first and last character of the payload, e.g. the JSON string
                // "\"ab12\"" becomes ab12, which is the bare map code.
                detailsPayload.put("map", payload.substring(1,payload.length()-1));
                detailsPayload.put("canOpen", true);
                // The last argument names LIST_REFRESH, whose case below reads the details
                // screen's result payload.
                view.launch("MapDetails", "", detailsPayload.toString(), MapPickerPresenter.Actions.LIST_REFRESH);
                break;
            case Actions.LIST_REFRESH:
                // A null or literal "null" payload means nothing changed, but the list is still
                // reloaded.
                if (payload != null && !"null".equals(payload)) {
                    IJSONObject detailsObject = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    String originalCode = detailsObject.getString("originalCode");
                    // A change is recorded only when originalCode is present, e.g.
                    // {"originalCode":"a","newCode":"b"} stores a -> b.
                    if (originalCode != null) {
                        changes.put(originalCode, detailsObject.getString("newCode"));
                    }
                }
                loadAndDisplayMapPicker();
                break;
            case "finish":
                // Without recorded changes the screen closes with no result.
                if (changes.size() > 0) {
                    view.finish("maps:updated", new Gson().toJson(changes));
                } else {
                    view.finish();
                }
                break;
            case Actions.SYNC:
                syncNow();
                break;
            default:
                super.dispatchAction(action, payload, requestCode);
        }
    }

    private void loadAndDisplayMapPicker() {
        // Nothing to load until "start" has set listDetail; "start" loads the list itself.
        if (listDetail == null) return;
        // do this on async thread, and refresh the UI when completed
        onBackgroundThread(new Callable<MapPickerData>() {
            @Override
            public MapPickerData call() {
                MapPickerData data = new MapPickerData();
                data.items = new ArrayList();
                ICommonDAO dao = app.getDAO();
                dao.open();
                // The finally block closes the DAO even if the account lookup throws. The return
                // inside try still runs that close.
                try {

                List<AnyMap> anyMaps = AnyMap.getAllMaps(dao.getAccountById(listDetail.getString("id")));

                data.addAction = listDetail.getString("addAction");
                data.addIcon = listDetail.getString("addIcon");

                for(AnyMap map : anyMaps) {
                    List<AppMenuItem> detailActions = new ArrayList();
                    // Each row carries its own detail action whose payload is that map's code,
                    // which MAP_DETAILS later unwraps.
                    detailActions.add(AppMenuItem.createMenuItem(Actions.MAP_DETAILS, "ic_list_info", "Map Detail", map.getMap().getCode()));

                    String icon = null;
                    // For any state not listed here, icon stays null.
                    switch(map.getMap().getState()) {
                        case PENDING: icon = "ic_list_syncstate_local"; break;
                        case UNSYNCED: icon = "ic_list_syncstate_remote"; break;
                        case SYNCED: icon = map.isOwnedMap() ? "ic_list_map" : "ic_list_bookmark"; break;
                    }

                    String title = map.getMap().getDescription() != null ? map.getMap().getDescription() : "N/A";
                    // For a map the account does not own, the lower-cased access text is appended,
                    // giving "<updated time>; <access>".
                    String message = Formatting.fullTimeAutoYearNoSeconds(map.getUpdated());
                    if (!map.isOwnedMap()) {
                        message += "; " + Permission.getAccessText(map.getPermissionType()).toLowerCase();
                    }

                    data.items.add(AppMenuItem.createMenuItem(Actions.MAP_OPEN, icon, title, message, map.getMap().getCode(), detailActions));
                }

                return data;
                } finally {
                    dao.close();
                }
            }
        }, new Consumer<MapPickerData>() {
            @Override
            public void accept(MapPickerData data) {
                // The UI is updated only if the view is still set when the background work
                // completes.
                if (view != null) {
                    // The add button is configured only when both the action and the icon are
                    // present.
                    if (data.addAction != null && data.addIcon != null) {
                        view.setAddButtonAction(data.addAction, data.addIcon);
                    }
                    view.refreshList(data.items);
                }
            }
        });

    }

    /**
     * Any change to map ids or to the map list reloads the picker. Both subscriptions go through
     * trackSubscription.
     */
    private void wireEvents() {
        trackSubscription(app.getEventObserver(MapIdChangeEvent.class).subscribe(new Consumer<MapIdChangeEvent>() {
            @Override
            public void accept(MapIdChangeEvent event) {
                loadAndDisplayMapPicker();
            }
        }));
        trackSubscription(app.getEventObserver(MapListChangedEvent.class).subscribe(new Consumer<MapListChangedEvent>() {
            @Override
            public void accept(MapListChangedEvent event) {
                loadAndDisplayMapPicker();
            }
        }));
    }

    /**
     * The constructor is private, so this factory is the only way to wire the event subscriptions,
     * and it does so once per instance.
     */
    public static MapPickerPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        MapPickerPresenter presenter = new MapPickerPresenter(app, view, mainThread, logFactory.getLogger(TAG));
        presenter.wireEvents();
        return presenter;
    }

    private void syncNow() {
        // Progress is shown before the work starts and is cleared in the consumer below.
        view.indicateSyncProgress(true);
        // do this on async thread, and refresh the UI when completed
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean done = false;
                int count = 0;
                // Makes up to three attempts and stops at the first success, e.g. fail then
                // succeed gives two calls and returns true. Three failures return false.
                while(count < 3) {
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    // The acting account is set before each sync call, using the offline account
                    // from the freshly opened DAO.
                    RequestProperties.setActingAccount(dao.getOfflineAccount());
                    done = app.getComponents().get(IAPIClientProvider.class).syncAccount(dao.getOfflineAccount(), 0l);
                    dao.close();
                    if (done) break;
                    count++;
                }
                return done;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean done) {
                if (view != null) {
                    view.indicateSyncProgress(false);
                    // The list is reloaded whether or not the sync succeeded.
                    loadAndDisplayMapPicker();
                }
            }
        });
    }
}
