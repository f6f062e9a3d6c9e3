/*
 * Shows the details of one collaborative map, named by the map code in the "start" payload, and
 * handles the detail screen's actions: open, share link, QR code, sync and delete. Each data
 * operation runs its DAO or network work in a Callable through onBackgroundThread, then applies
 * the outcome in a Consumer that updates the View. loadDetail fills the owner name, permission,
 * sharing mode and manager flag, and its Consumer sets the local-only flag; renderMapDetail and
 * the share helpers read these later, so "start" must be dispatched before the other actions. When
 * a sync or delete changes the map's code, the original and new codes reach the caller as JSON
 * through finish. Map id change events keep mapCode current.
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class MapDetailsPresenter extends BasePresenter<MapDetailsPresenter.View> {

    /**
     * Bit flags OR-ed together in renderMapDetail into the mask passed to updateMenuActions. Each
     * is a distinct power of two, so any set fits in one int; for example, open, sync and share
     * give 1|4|8 = 13.
     */
    public static int ACTIONS_OPEN = 1;
    public static int ACTIONS_DELETE = 2;
    public static int ACTIONS_SYNC = 4;
    public static int ACTIONS_SHARE = 8;
    public static int ACTIONS_QR = 16;

    /**
     * Action names routed by dispatchAction. QR_GENERATE and SHARE_LINK are also dispatched by the
     * presenter itself as the second step of a share, through getSharingType or
     * SHARE_TYPE_SELECTED. SYNC_CONFIRM is the action given to the sync confirmation dialog.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String OPEN = "map/open";
        public static final String QR_SELECT = "map/qr-select";
        public static final String SHARE_TYPE_SELECTED = "map/share-type-selected";
        public static final String QR_GENERATE = "map/qr-generate";
        public static final String SHARE = "map/share";
        public static final String SHARE_LINK = "map/share-link";
        public static final String SYNC = "map/sync";
        public static final String SYNC_CONFIRM = "map/sync-confirm";
        public static final String DELETE = "map/delete";
    }

    public interface View extends BaseView {
        void gotoMap(String mapId);
        void indicateSyncProgress(boolean inProgress);
        void launchSharing(String title, String url);
        void setMapText(String description, String comments);
        void setPermission(String permission);
        void setLocation(String location);
        void setOwner(String owner);
        void setTimes(Long updated, Long synced);
        void updateMenuActions(int bitmapSelectedActions);
        void showListPickerDialog(String title, List<AppMenuItem> items);
    }

    /**
     * Code of the displayed map. "start" sets it, and it is replaced when a sync returns a
     * different code or a MapIdChangeEvent names it as the old id.
     */
    private String mapCode;
    private String ownerName;
    private String permission;
    private CollaborativeMap.Sharing mapSharing;
    private boolean isLocalOnly;
    private boolean isManager;
    /**
     * Stays null unless a sync changed the map's code; when set, "finish" returns it to the caller
     * as JSON.
     */
    private Map<String, String> result;

    /**
     * Private, so instances come only from create, which also subscribes to map id events.
     */
    private MapDetailsPresenter(MobileApp app, View view, Scheduler mainScheduler, ILogger logger) {
        super(app, view, mainScheduler, logger);
    }

    /**
     * Routes one action; any name not handled here goes to BasePresenter.
     */
    public void dispatchAction(String action, String payload, int requestCode) {
        switch (action) {
            case "start":
                // The start payload must be a JSON object with a "map" string. loadDetail then
                // fills the detail fields asynchronously.
                IJSONObject startArgs = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                mapCode = startArgs.getString("map");
                loadDetail();
                break;
            case Actions.OPEN:
                // Does nothing until "start" has set mapCode.
                if (mapCode != null) view.gotoMap(mapCode);
                break;
            case Actions.QR_SELECT:
                getSharingType(Actions.QR_GENERATE);
                break;
            case Actions.SHARE_TYPE_SELECTED:
                IJSONObject selectedType = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                String nextAction = selectedType.getString("shareAction");
                // A "public" selection skips access-code generation, so the next action runs with
                // a null payload and builds a plain map URL. Any other selection first generates a
                // code whose id becomes that payload.
                if (selectedType.getBoolean("public", false)) {
                    dispatchAction(nextAction, null, 0);
                } else {
                    generateSharingURL(selectedType.getInteger("type"), nextAction);
                }
                break;
            case Actions.QR_GENERATE:
                displayQRCode(payload);
                break;
            case Actions.SHARE:
                getSharingType(Actions.SHARE_LINK);
                break;
            case Actions.SHARE_LINK:
                // With map code "abc" and payload "xyz" the link is the upstream server +
                // "/m/abc/xyz"; a null payload gives "/m/abc".
                sendLink(RuntimeProperties.getUpstreamServer() + "/m/" +
                        mapCode + ((payload == null) ? "" : ("/" + payload)));
                break;
            case Actions.SYNC:
                syncNow(false);
                break;
            case Actions.SYNC_CONFIRM:
                syncNow(true);
                break;
            case Actions.DELETE:
                delete();
                break;
            case "finish":
                if (result != null) {
                    view.finish(null, new Gson().toJson(result));
                } else {
                    view.finish();
                }
                break;
            default:
                super.dispatchAction(action, payload, requestCode);
                break;
        }
    }

    /**
     * Reads the offline account and the map in the background, derives ownerName, permission,
     * mapSharing and isManager there, then sets isLocalOnly in the Consumer and renders.
     */
    private void loadDetail() {
        onBackgroundThread(new Callable<CollaborativeMap>() {
            public CollaborativeMap call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                UserAccount localAccount = dao.getOfflineAccount();
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                UserAccount owner = map.getAccount();
                mapSharing = map.getSharing();
                // ADMIN (30) is the lowest type shown as "Manage" below; managers may create access
                // codes (see canGenerateAccessCode).
                isManager = (map.authUser(localAccount) >= Permission.ADMIN.getLevel());
                // A map with no owner account is never treated as owned by the local account, and
                // its owner is shown as "Other account".
                boolean localAccountIsOwner = owner != null && localAccount.getId().equals(owner.getId());
                ownerName = owner == null ? "Other account" : localAccountIsOwner ? "Your account" : owner.getAlias();
                permission = null;
                // For a map the local account owns, permission stays null, and setPermission
                // receives null.
                if (!localAccountIsOwner) {
                    // the first relation for this map determines the permission shown
                    for (UserAccountMapRel mapRel : localAccount.getMapRels()) {
                        if (mapRel.getMapId().equals(map.getCode())) {
                            // A relation type not listed here leaves permission null; the break
                            // after the switch stops at the first relation for this map, even if
                            // later ones exist.
                            switch (mapRel.getType()) {
                                case 30:
                                case 40:
                                    permission = "Manage";
                                    break;
                                case 20:
                                    permission = "Write";
                                    break;
                                case 16:
                                    permission = "Update but not delete";
                                    break;
                                case 10:
                                    permission = "Read only";
                                    break;
                                case 0:
                                    permission = "No access";
                                    break;
                            }
                            break;
                        }
                    }
                }
                // The DAO is opened at the start of each background task and closed before it
                // returns.
                dao.close();
                return map;
            }
        }, new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                // PENDING marks a map that exists only on this device, as the sendLink alert
                // states. It switches off the location link and share action, and it makes delete
                // available.
                isLocalOnly = map.getState() == AccountObject.State.PENDING;
                renderMapDetail(map);
            }
        });
    }

    /**
     * Pushes every detail field to the view and recomputes the menu. Open and sync are always
     * offered, delete only for local-only maps, share only for synced ones. QR is offered when a
     * code can be generated or a public URL exists. For example, a synced URL-shared map seen by a
     * non-manager gets 1|4|8|16 = 29.
     */
    private void renderMapDetail(CollaborativeMap map) {
        view.setMapText(map.getDescription(), map.getComments());
        // Local-only maps get a null location because no upstream copy exists to link to.
        view.setLocation(isLocalOnly ? null : (RuntimeProperties.getUpstreamServer() + "/m/" + map.getCode()));
        view.setOwner(ownerName);
        view.setPermission(permission);
        view.setTimes(map.getUpdated(), map.getLastSync());
        view.updateMenuActions(ACTIONS_OPEN |
                ACTIONS_SYNC |
                (isLocalOnly ? ACTIONS_DELETE : 0) |
                ((!isLocalOnly) ? ACTIONS_SHARE : 0) |
                ((canGenerateAccessCode() || hasPublicUrl()) ? ACTIONS_QR : 0)
        );
    }

    private void syncNow(boolean confirmed) {
        // Local to this call, so the background task can record an error for the Consumer to read
        // without touching presenter state.
        final Map<String, String> results = new HashMap<String, String>();
        // An unconfirmed sync of a local-only map only asks for confirmation. Accepting dispatches
        // SYNC_CONFIRM, which returns here with confirmed true.
        if (isLocalOnly && !confirmed) {
            view.showConfirm("Sync this local map to your online account?", Actions.SYNC_CONFIRM, null);
            return;
        }
        // Progress is switched on before the background work and switched off again in the
        // Consumer on both the error and success paths.
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<CollaborativeMap>() {
            public CollaborativeMap call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                // Tenant and acting account are set to this map and the offline account before the
                // API client is called.
                RequestProperties.setTenant(mapCode);
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                IAPIClientProvider client = app.getComponents().get(IAPIClientProvider.class);
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                boolean success = false;
                // A pending map is pushed, and the returned map (null on failure) replaces the
                // local one and may carry a new code. A synced map is synced in place, and the
                // future's boolean is the result; an IOException leaves success false.
                if (map.getState() == AccountObject.State.PENDING) {
                    map = client.pushPendingMap(map);
                    success = map != null;
                } else {
                    try {
                        success = client.syncMap(map, true).get();
                    } catch (IOException e) {}
                }
                if (!success) {
                    results.put("error", "unable to sync map");
                }
                dao.close();
                return map;
            }
        }, new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                String error = results.get("error");
                if (error != null) {
                    if (view != null) view.showAlert(error);
                } else if (!map.getCode().equals(mapCode)) {
                    result = new HashMap<String, String>();
                    result.put("originalCode", mapCode);
                    result.put("newCode", map.getCode());
                    mapCode = map.getCode();
                    mapSharing = map.getSharing();
                    isLocalOnly = map.getState() == AccountObject.State.PENDING;
                }
                if (view != null) view.indicateSyncProgress(false);
                if (map != null) renderMapDetail(map);
            }
        });
    }

    /**
     * Removes the map's stored data under its own tenant, then deletes the map through
     * CollaborativeMapService. The Consumer closes the screen, reporting an empty newCode for the
     * original code.
     */
    private void delete() {
        onBackgroundThread(
                new Callable<String>() {
                    public String call() {
                        ICommonDAO dao = app.getDAO();
                        dao.open();
                        DataManager dm = app.getComponents().get(DataManager.class);
                        // The previous tenant is saved and restored around removeAllFromDB, so the
                        // tenant in effect before the call is unchanged afterwards.
                        String oldCode = RequestProperties.getTenant();
                        RequestProperties.setTenant(mapCode);
                        dm.removeAllFromDB();
                        RequestProperties.setTenant(oldCode);
                        app.getComponents().get(CollaborativeMapService.class).delete(mapCode);
                        dao.close();
                        return mapCode;
                    }
                }, new Consumer<String>() {
                    public void accept(String mapId) {
                        Map<String, String> results = new HashMap<String, String>();
                        results.put("originalCode", mapId);
                        results.put("newCode", "");
                        view.finish(null, new Gson().toJson(results));
                    }
                });
    }

    /**
     * Reloads the map to check its current state. It refuses to share a map that exists only on
     * this device and otherwise hands its description and the URL to the platform share sheet.
     */
    private void sendLink(final String url) {
        usingMap(new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                if (map.getState() == AccountObject.State.PENDING) {
                    view.showAlert("This map only exists on this device. To share the map it must be synced first.");
                } else {
                    view.launchSharing(map.getDescription(), url);
                }
            }
        });
    }

    /**
     * Loads the current map for mapCode in the background and passes it to the given handler.
     */
    private void usingMap(Consumer<CollaborativeMap> handler) {
        onBackgroundThread(
                new Callable<CollaborativeMap>() {
                    public CollaborativeMap call() {
                        ICommonDAO dao = app.getDAO();
                        dao.open();
                        CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                        dao.close();
                        return map;
                    }
                }, handler
        );
    }

    /**
     * True only for a manager of a map whose sharing is not PRIVATE. Before loadDetail completes,
     * isManager is false, so this is false.
     */
    private boolean canGenerateAccessCode() {
        return mapSharing != CollaborativeMap.Sharing.PRIVATE && isManager;
    }

    /**
     * URL and PUBLIC sharing both let the map be reached by its plain link without an access code.
     */
    private boolean hasPublicUrl() {
        return mapSharing == CollaborativeMap.Sharing.URL || mapSharing == CollaborativeMap.Sharing.PUBLIC;
    }

    /**
     * Managers get a picker with the three link types, each carrying shareAction and a type
     * number. When a public URL exists, only "Read" also carries public=true. Non-managers with a
     * public URL go straight to the next action with a null payload. Otherwise nothing happens.
     */
    private void getSharingType(String shareAction) {
        if (canGenerateAccessCode()) {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
            payload.put("shareAction", shareAction);
            List<AppMenuItem> options = new ArrayList<AppMenuItem>();
            if (hasPublicUrl()) {
                payload.put("public", true);
            }
            payload.put("type", 10);
            options.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Read", payload));
            // The same payload object is reused for each option; "public" is removed here so only
            // the "Read" entry is marked public.
            payload.remove("public");
            payload.put("type", 16);
            options.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Update", payload));
            payload.put("type", 20);
            options.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Write", payload));
            view.showListPickerDialog("Select Link Type", options);
        } else if (hasPublicUrl()) {
            dispatchAction(shareAction, null, 0);
        }
    }

    /**
     * Sets the acting account, then asks the request dispatcher for an access code of the chosen
     * type. The Pair holds an error message first and the code JSON second. On success, the code's
     * "id" is passed as the payload of shareAction, so SHARE_LINK builds "/m/<map>/<id>" and
     * QR_GENERATE builds "/mapqrcode/<map>/<id>".
     */
    private void generateSharingURL(final int type, final String shareAction) {
        onBackgroundThread(
                new Callable<Pair<String, IJSONObject>>() {
                    public Pair<String, IJSONObject> call() throws Exception {
                        ICommonDAO dao = app.getDAO();
                        dao.open();
                        RequestProperties.setActingAccount(dao.getOfflineAccount());
                        dao.close();
                        return app.getComponents().get(DownstreamAPIV0RequestDispatcher.class)
                                .handleGenerateAccessCode(mapCode, type);
                    }
                }, new Consumer<Pair<String, IJSONObject>>() {
                    public void accept(Pair<String, IJSONObject> result) throws Exception {
                        IJSONObject code = result.getSecond();
                        String codeId = null;
                        if (code != null) {
                            codeId = code.getString("id", null);
                        }
                        // A missing JSON object and a JSON without "id" are both failures. The
                        // dispatcher's message is shown when present, otherwise a default text.
                        if (result.getSecond() == null || codeId == null) {
                            String errorMessage = result.getFirst();
                            if (errorMessage == null) errorMessage = "Unable to generate Access Code";
                            view.showAlert(errorMessage);
                        } else {
                            dispatchAction(shareAction, codeId, 0);
                        }
                    }
                }
        );
    }

    /**
     * Builds the QR image URL from the map code and the optional access code id, then downloads
     * the image bytes in the background.
     */
    private void displayQRCode(String codeId) {
        final String url = RuntimeProperties.getUpstreamServer() + "/mapqrcode/" + mapCode +
                ((codeId == null) ? "" : ("/" + codeId));
        onBackgroundThread(
                new Callable<Pair<Boolean, byte[]>>() {
                    public Pair<Boolean, byte[]> call() throws Exception {
                        try {
                            InputStream in = (InputStream) new URL(url).getContent();
                            try {
                                return new Pair<Boolean, byte[]>(true, IOUtils.toByteArray(in));
                            } finally {
                                // The stream is closed in finally even when reading fails. Any
                                // exception from opening or reading becomes (false, null) and is
                                // shown as an alert.
                                in.close();
                            }
                        } catch (Exception e) {
                            return new Pair<Boolean, byte[]>(false, null);
                        }
                    }
                }, new Consumer<Pair<Boolean, byte[]>>() {
                    public void accept(Pair<Boolean, byte[]> result) throws Exception {
                        if (result.getFirst()) {
                            // The bytes are Base64-encoded into the start payload of the "Image"
                            // screen, with sharing from that screen disabled.
                            IJSONObject image = RuntimeProperties.getJSONProvider().getJSONObject();
                            image.put("title", "QR Code");
                            image.put("filename", "map-qr-code.bmp");
                            image.put("filetype", "image/bmp");
                            image.put("b64Image", Base64.encode(result.getSecond()));
                            image.put("allowShare", false);
                            view.launch("Image", "start", image.toString());
                        } else {
                            view.showAlert("Unable to fetch QR code.");
                        }
                    }
                }
        );
    }

    /**
     * Tracks a subscription to map id changes. When an event's old id matches the shown map, the
     * presenter switches to the new id and reloads the details.
     */
    private void wireEvents() {
        trackSubscription(
                app.getEventObserver(MapIdChangeEvent.class)
                        .subscribe(new Consumer<MapIdChangeEvent>() {
                            public void accept(MapIdChangeEvent event) {
                                if (event.oldId.equals(mapCode)) {
                                    mapCode = event.newId;
                                    loadDetail();
                                }
                            }
                        })
        );
    }

    /**
     * Builds the presenter with a logger named "MapDetailsP" and wires its event subscription
     * before returning it.
     */
    public static MapDetailsPresenter create(MobileApp app, View view, Scheduler mainScheduler, ILogFactory logFactory) {
        MapDetailsPresenter presenter = new MapDetailsPresenter(app, view, mainScheduler, logFactory.getLogger("MapDetailsP"));
        presenter.wireEvents();
        return presenter;
    }
}
