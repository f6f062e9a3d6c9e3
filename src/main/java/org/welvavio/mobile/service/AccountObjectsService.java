/*
 * Serves the signed-in account's objects, and those of its groups, to the app's screens. Most
 * public methods run their body through the inherited wrapBody and report failures as
 * HandlerStatusException codes: 401 when nobody is signed in, 404 for missing items, 400 for
 * unsupported types. Changes go through DownstreamRequestHandler. Each change that can alter a
 * list then calls releaseHierarchy and dispatches MapListChangedEvent, so the cached folder trees
 * are read again and list listeners refresh. Folder pickers share one lazily built
 * AccountFolderService and one cached picker tree. Sharing menus are nested AppMenuItem lists
 * carried as JSON text. Background syncs run one at a time and report through
 * AccountObjectSyncEvent.
 */
package org.welvavio.mobile.service;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.DownstreamEventBus;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.events.AccountObjectSyncEvent;
import org.welvavio.common.events.AccountObjectsSyncEvent;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.folder.AccountFolderHierarchy;
import org.welvavio.common.folder.AccountFolderService;
import org.welvavio.common.folder.FolderSelectService;
import org.welvavio.common.folder.Node;
import org.welvavio.common.folder.NodeType;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.BaseMapObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.AnyGeoImage;
import org.welvavio.mobile.model.AdapterItem;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.DownloadUpdate;

/**
 * The signed-in account's objects and those of its groups: folder trees and pickers, maps and
 * bookmarks, editing, deleting, syncing and sharing single objects, and the events about them.
 * Changes go through DownstreamRequestHandler, as the page's requests do.
 */
@Singleton
public class AccountObjectsService extends BaseService {
    /**
     * Format name for sharing as a link. It is the "Track" menu payload for "Share Link", and
     * maybeSyncTrack skips syncing for it because no file is exported.
     */
    private static final String FMT_LINK = "URL";
    /**
     * Format name handed to mapSharing for the QR code entry; it ends up as the shareAction or the
     * ShareMap text of the nested menu.
     */
    private static final String FMT_QR = "QR";

    private final APIClientProvider api;
    private final NetworkInformation network;
    private final DownstreamEventBus eventBus;
    private final UserTrackService userTrackService;
    private final AccountObjectManager accountObjectManager;
    private final ImporterExporter importerExporter;
    private final DownloaderClient downloader;
    private final DownstreamRequestHandler requestHandler;
    private final CollaborativeMapService collaborativeMapService;
    private final MapObjectService<?> mapObjectService;
    private final FolderItemService folderItemService;
    private final ILogger logger;
    /**
     * A single worker thread, so background syncs started by requestObjectSync run one after
     * another in the order they were asked for.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Made on first use by folders(). releaseHierarchy only clears its cached trees; the instance
     * itself is kept.
     */
    private AccountFolderService folders;
    /**
     * The picker's tree, held for one account at a time; asking for another account replaces it,
     * and releaseHierarchy drops it.
     */
    private AccountFolderHierarchy hierarchy;

    @Inject
    public AccountObjectsService(SQLiteDAO dao, MetricReporting metrics, APIClientProvider api, NetworkInformation network, DownstreamEventBus eventBus,
                                 UserTrackService userTrackService, AccountObjectManager accountObjectManager, ImporterExporter importerExporter,
                                 DownloaderClient downloader, DownstreamRequestHandler requestHandler, CollaborativeMapService collaborativeMapService,
                                 MapObjectService<?> mapObjectService, FolderItemService folderItemService, ILogFactory logFactory) {
        // The DAO and metrics are kept by BaseService; this class reads them as dao and metrics.
        super(dao, metrics);
        this.api = api;
        this.network = network;
        this.eventBus = eventBus;
        this.userTrackService = userTrackService;
        this.accountObjectManager = accountObjectManager;
        this.importerExporter = importerExporter;
        this.downloader = downloader;
        this.requestHandler = requestHandler;
        this.collaborativeMapService = collaborativeMapService;
        this.mapObjectService = mapObjectService;
        this.folderItemService = folderItemService;
        this.logger = logFactory.getLogger(AccountObjectsService.class);
    }

    // Events

    /** {id}: listener hears when the lists of maps or account objects change. */
    public IJSONObject subscribeToListChangedEvents(Consumer<Object> listener) {
        // One subscription covers both kinds of list change, so the listener gets either event
        // object and must not assume one type.
        return subscribe(Observable.merge(eventBus.getEventObserver(MapListChangedEvent.class), eventBus.getEventObserver(AccountObjectsSyncEvent.class)), listener);
    }

    /** {id}: listener gets an AccountObjectIdChangeEvent when a map gets its upstream id. */
    public IJSONObject subscribeToMapIdChangedEvents(Consumer<Object> listener) {
        // Only id changes of maps pass; id changes of tracks, folders and other types are dropped.
        return subscribe(eventBus.getEventObserver(AccountObjectIdChangeEvent.class).filter(e -> e.type == CollaborativeMap.class), listener);
    }

    /** {id}: listener gets an AccountObjectIdChangeEvent when any object gets its upstream id. */
    public IJSONObject subscribeToIdChangedEvents(Consumer<Object> listener) {
        return subscribe(eventBus.getEventObserver(AccountObjectIdChangeEvent.class), listener);
    }

    /** {id}: listener gets the DownloadUpdate of each download that finishes. */
    public IJSONObject subscribeToDownloadFinishedUpdates(Consumer<Object> listener) {
        // Every update whose type is not a progress update counts as finished and reaches the
        // listener.
        return subscribe(downloader.getUpdates().filter(u -> u.getType() != DownloadUpdate.UPDATE_TYPE_PROGRESS), listener);
    }

    /** {id}: listener gets the AccountObjectSyncEvent of the sync of object objectId. */
    public IJSONObject subscribeToSyncEvents(String objectId, Consumer<Object> listener) {
        // objectId must not be null, since equals is called on it; an event with a null id simply
        // does not match.
        return subscribe(eventBus.getEventObserver(AccountObjectSyncEvent.class).filter(e -> objectId.equals(e.id)), listener);
    }

    // Folders

    private UserAccount requireAccount() throws HandlerStatusException {
        // Called at the start of a body, so nothing is read or written for a signed-out user, and
        // the page gets 401 instead.
        UserAccount account = dao.getOfflineAccount();
        if (account == null) throw new HandlerStatusException(401, "Not signed in");
        return account;
    }

    /**
     * Synchronized, so two first calls at once still build a single AccountFolderService and share
     * its cached trees.
     */
    private synchronized AccountFolderService folders() {
        if (folders == null) folders = new AccountFolderService(dao, folderItemService.getGeoImageService());
        return folders;
    }

    /**
     * {folderOptions: [[folder id, title, depth]], initialIndex} for placing an item of the type in
     * account aid (sourceId: the item being placed, if any). When the type's default folder does
     * not exist yet it is offered too, and named as addedDefaultFolderId and defaultFolderId; it
     * stays in the cached tree until removeNode or releaseHierarchy.
     */
    public IJSONObject getFolderOptions(String aid, String sourceId, NodeType type) throws HandlerStatusException {
        // sourceId is looked up in the tree of the same account aid; an id not in that tree gives
        // a null node, which is treated as having no item to place.
        return wrapBody(() -> folderOptions(aid, sourceId == null ? null : folders().getFolderHierarchy(aid).get(sourceId), type));
    }

    public IJSONObject getFolderOptions(String aid, String sourceId, FolderItem.Type type) throws HandlerStatusException {
        // Converts the item type to a node type and goes through the same path as the NodeType
        // overload.
        return getFolderOptions(aid, sourceId, AndroidViewModelFactory.getNodeType(type));
    }

    /**
     * Options for moving item id (now in account accountId, folder folderId) to account
     * destinationAid.
     */
    public IJSONObject getFolderOptions(String destinationAid, String accountId, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        return wrapBody(() -> {
            // The source item is looked up in its current account's tree, which can differ from
            // the destination's when an item moves between accounts.
            Map<String, Node> source = accountId == null ? null : folders().getFolderHierarchy(accountId);
            Node sourceNode = source == null || id == null ? null : source.get(id);
            return folderOptions(destinationAid, sourceNode, AndroidViewModelFactory.getNodeType(type));
        });
    }

    private IJSONObject folderOptions(String aid, Node source, NodeType type) throws HandlerStatusException {
        Map<String, Node> tree = folders().getFolderHierarchy(aid);
        // The tree is fetched before anything else so an unknown account fails with 404 before a
        // FolderSelectService is built.
        if (tree == null) throw new HandlerStatusException(404, "Account not found");
        String defaultFolder = folders().getDefaultFolderName(type, aid);
        // Checked before the adapter rows are made, because making them can add the default folder
        // to the cached tree; comparing before and after tells whether it was added here.
        boolean hadDefaultFolder = findChild(tree.get(aid), defaultFolder) != null;
        FolderSelectService select = new FolderSelectService(folders(), type, source == null ? null : source.getItem());
        Pair<List<AdapterItem>, Integer> items = select.createFolderAdapterItems(aid);
        if (items == null) throw new HandlerStatusException(404, "Account not found");
        IJSONArray options = RuntimeProperties.getJSONProvider().getJSONArray();
        for (AdapterItem item : items.getFirst()) {
            IJSONArray row = RuntimeProperties.getJSONProvider().getJSONArray();
            row.add(item.getData());
            row.add(item.getDisplay());
            // The indent is written as a string, so every row is three strings: folder id, title,
            // depth.
            row.add(String.valueOf(item.getIndent()));
            options.add(row);
        }
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("folderOptions", options);
        result.put("initialIndex", items.getSecond());
        // For example, if the default folder is missing before createFolderAdapterItems and
        // present afterwards, the result names it twice, so the page can remove it again with
        // removeNode if the user picks another folder.
        if (!hadDefaultFolder && findChild(tree.get(aid), defaultFolder) != null) {
            result.put("addedDefaultFolderId", defaultFolder);
            result.put("defaultFolderId", defaultFolder);
        }
        return result;
    }

    /**
     * Looks only at the direct children of parent, not deeper; a null parent gives null, and id
     * must not be null.
     */
    private static Node findChild(Node parent, String id) {
        if (parent == null) return null;
        for (Node child : parent.getChildren()) {
            if (id.equals(child.getId())) return child;
        }
        return null;
    }

    /** Removes a folder that getFolderOptions added to account aid's cached tree. */
    public void removeNode(String aid, String nodeId) throws HandlerStatusException {
        Map<String, Node> tree = folders().getFolderHierarchy(aid);
        // Only top-level folders of the account are found, matching where the default folder is
        // added; anything else gives 404.
        Node node = tree == null ? null : findChild(tree.get(aid), nodeId);
        if (node == null) throw new HandlerStatusException(404, "Folder " + nodeId + " not found");
        folders().removeNode(node);
    }

    /** Drops the cached folder trees, so the next use reads the account objects again. */
    public synchronized void releaseHierarchy() {
        hierarchy = null;
        // The folders service is kept and only its caches are cleared, so the next folders() call
        // reuses it.
        if (folders != null) folders.clearCachedHierarchies();
    }

    /** A fresh folder tree of account aid for the picker, which then works on it. */
    public synchronized AccountFolderHierarchy createHierarchy(String aid) {
        // Replaces the held tree even when it belongs to another account, so any earlier tree
        // handed out is no longer the one the service tracks.
        hierarchy = AccountFolderHierarchy.getAccountFolderHierarchy(aid, dao, folderItemService.getGeoImageService());
        return hierarchy;
    }

    /** The picker's folder tree of account aid, made when there is none for that account. */
    public synchronized AccountFolderHierarchy getHierarchy(String aid) {
        // aid must not be null. A held tree of another account counts as none and is rebuilt.
        if (hierarchy == null || !aid.equals(hierarchy.getAccountId())) return createHierarchy(aid);
        return hierarchy;
    }

    /**
     * The picker's rows for folder folderId of account aid (its root when folderId is unknown),
     * which becomes the tree's current folder. A row's action opens the item ("open/folder",
     * "open/map", "open/track", "open/pdf", "open/geo-image") with its id as payload; its extra
     * action "open/details" carries the item as {type, title, id, accountId, folderId}.
     */
    public List<AppMenuItem> getPickerItems(String aid, String folderId) {
        AccountFolderHierarchy tree = getHierarchy(aid);
        // An unknown or null folderId falls back to the account's root node.
        Node folder = folderId == null ? null : tree.getNode(folderId);
        if (folder == null) folder = tree.getNode(aid);
        // Returns null, not an empty list, when even the root is missing, so callers must tell an
        // unknown account apart from an empty folder.
        if (folder == null) return null;
        // The current node is set before the rows are built, so the tree knows which folder the
        // picker shows.
        tree.setCurrentNode(folder);
        // The children are copied first, so sorting reorders only the copy and leaves the node's
        // own list as it was.
        List<Node> children = new ArrayList<>(folder.getChildren());
        Collections.sort(children, new AccountFolderHierarchy.NodeComparator());
        List<AppMenuItem> items = new ArrayList<>();
        for (Node child : children) items.add(pickerItem(child));
        return items;
    }

    private AppMenuItem pickerItem(Node node) {
        FolderItem item = node.getItem();
        // Objects that only exist on this device are marked "Unsynced" under their title.
        String subText = node.getState() == AccountObject.State.PENDING ? "Unsynced" : null;
        String action;
        String icon;
        // The node's id is the default payload. A bookmark instead carries the id of the map it
        // points to, and a geo image carries its image JSON when the item is an AnyGeoImage.
        Object payload = node.getId();
        switch (node.getType()) {
            case VirtualFolder:
            case UserFolder:
                action = "open/folder";
                icon = "ic_list_folder";
                break;
            case CollaborativeMap:
                action = "open/map";
                icon = "ic_menu_maps";
                break;
            case MapRel:
                action = "open/map";
                icon = "ic_menu_maps";
                payload = item.toJSONProperties().getString("mapId");
                break;
            case UserTrack:
                action = "open/track";
                icon = "ic_list_track";
                break;
            case PDFLink:
                action = "open/pdf";
                icon = "ic_list_pdf";
                break;
            case UserGeoImage:
                action = "open/geo-image";
                icon = "ic_list_geoimage";
                payload = item instanceof AnyGeoImage ? ((AnyGeoImage) item).getGeoImageJson() : node.getId();
                break;
            default:
                // Other node types still get a row, with no action and no icon.
                action = null;
                icon = null;
        }
        List<AppMenuItem> more = null;
        // Virtual folders get no details entry. Every other node must carry an item, since its
        // folder id is read from it.
        if (node.getType() != NodeType.VirtualFolder) {
            IJSONObject details = RuntimeProperties.getJSONProvider().getJSONObject();
            details.put("type", AndroidViewModelFactory.getType(node.getType()));
            details.put("title", node.getTitle());
            details.put("id", node.getId());
            details.put("accountId", node.getAccountId());
            details.put("folderId", item.getFolderId());
            more = new ArrayList<>();
            more.add(AppMenuItem.createMenuItem("open/details", "ic_list_info", "Details", details));
        }
        // A null title is shown as "Unnamed". Because the payload is an Object, a string id is
        // stored as a quoted JSON string by AppMenuItem.
        return AppMenuItem.createMenuItem(action, icon, node.getTitle() == null ? "Unnamed" : node.getTitle(), subText, payload, more);
    }

    /** {canAdd}: whether the signed-in account may add objects to account aid. */
    public IJSONObject canAddObjects(String aid) throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            // Compares the signed-in user's level in account aid with the WRITE level; being
            // signed out gives 401 rather than false.
            result.put("canAdd", requireAccount().authGroup(aid) >= Permission.WRITE.getLevel());
            return result;
        });
    }

    /** A new folder in account aid, inside folder parentId (null: at the top). */
    public IJSONObject createNewUserFolder(String aid, String title, String parentId) throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
            properties.put("title", title);
            properties.put("folderId", parentId);
            IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
            body.put("properties", properties);
            // The parent id goes into properties as folderId; a null parent id is put as is.
            IJSONObject folder = requestHandler.createAccountObject(aid, "UserFolder", body, requireAccount());
            // Drops the cached trees so pickers show the new folder, then tells list listeners.
            releaseHierarchy();
            eventBus.dispatch(new MapListChangedEvent());
            return folder;
        });
    }

    /** {url} of a PDF; payload is its id, also as a JSON string. */
    public IJSONObject getPDFLink(String payload) {
        // Accepts both plain and JSON-quoted ids. A quoted payload is wrapped in brackets and
        // parsed as a one-element array, so "\"abc\"" yields abc, while abc is used unchanged.
        String id = payload.startsWith("\"") ? RuntimeProperties.getJSONProvider().getJSONArray("[" + payload + "]").getString(0) : payload;
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("url", RuntimeProperties.getUpstreamServer() + "/p/" + id);
        return result;
    }

    // Maps and bookmarks

    /**
     * {isPresent, message}: whether map mapId is here with at least access level for the
     * signed-in account (aid null), or is owned or bookmarked with that level by account aid.
     */
    public IJSONObject mapIsPresent(String aid, String mapId, int level) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount user = requireAccount();
            String message = null;
            // A map not stored on this device is always reported as not present.
            CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapId);
            if (map != null) {
                if (aid == null) {
                    // With no aid, only the user's own access level on the map counts.
                    if (map.authUser(user) >= level) message = "This map is already in your collection";
                } else if (aid.equals(map.getAccountId())) {
                    // A map owned by account aid is present whatever level is asked for.
                    message = "This map is already in your collection";
                } else {
                    for (UserAccountMapRel rel : dao.getAccountRels(UserAccountMapRel.class)) {
                        // Otherwise it counts only when a stored bookmark of account aid for this
                        // map has at least the level; ids are compared ignoring case.
                        if (mapId.equalsIgnoreCase(rel.getMapId()) && aid.equalsIgnoreCase(rel.getAccountId()) && rel.getType() >= level) {
                            message = "Map " + mapId.toUpperCase() + " is already bookmarked";
                            break;
                        }
                    }
                }
            }
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("isPresent", message != null);
            result.put("message", message);
            return result;
        });
    }

    /** {permission}: the signed-in account's access level on map mapId as known here (10 if none). */
    public IJSONObject getPermissionOnMap(String mapId) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount user = requireAccount();
            // A null or empty id skips the lookup and starts from 0.
            CollaborativeMap map = mapId == null || mapId.isEmpty() ? null : dao.getAccountObject(CollaborativeMap.class, mapId);
            int permission = map != null ? map.authUser(user) : 0;
            for (UserAccountMapRel rel : user.getMapRels()) {
                // Takes the highest of the map's own authorization and the types of the user's
                // bookmarks of the map, comparing ids ignoring case; a null mapId matches no
                // bookmark.
                if (rel.getMapId() != null && rel.getMapId().equalsIgnoreCase(mapId)) permission = Math.max(permission, rel.getType());
            }
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            // The answer is never below the READ level, even when nothing here grants access.
            result.put("permission", Math.max(permission, Permission.READ.getLevel()));
            return result;
        });
    }

    /**
     * Saves the page's unsaved map ({state, config}) as a new map of account aid, kept on this
     * device until the sync sends it upstream; {mapId}. A map in the signed-in account's own
     * account is shared by URL, one in a group's is secret.
     */
    public IJSONObject createMap(String title, String aid, String mode, String folderId, IJSONObject mapState) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount user = requireAccount();
            IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
            properties.put("title", title);
            properties.put("mode", mode);
            properties.put("folderId", folderId);
            // A map in the user's own account is shared by URL; a map created in any other
            // account, such as a group's, is SECRET.
            properties.put("sharing", user.getId().equals(aid) ? CollaborativeMap.Sharing.URL : CollaborativeMap.Sharing.SECRET);
            IJSONObject state = mapState == null ? null : mapState.getJSONObject("state");
            // The page's config is stored as text under mapConfig.
            if (mapState != null && mapState.getJSONObject("config") != null) properties.put("mapConfig", mapState.getJSONObject("config").toString());
            // Without a state the map starts as an empty FeatureCollection, so the new map always
            // has a state.
            if (state == null) state = RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"FeatureCollection\",\"features\":[]}");
            IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
            body.put("properties", properties);
            body.put("state", state);
            IJSONObject map = requestHandler.createAccountObject(aid, "CollaborativeMap", body, user);
            // The id read here is the one assigned on creation; it is logged and returned as
            // mapId.
            metrics.log("Created map " + map.getString("id"));
            releaseHierarchy();
            eventBus.dispatch(new MapListChangedEvent());
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("mapId", map.getString("id"));
            return result;
        });
    }

    /**
     * Bookmarks map mapId for account aid (with access code auth, and the given permission when
     * bookmarking for a group) upstream, then fetches the map.
     */
    public IJSONObject createBookmark(String aid, String mapId, String folderId, String auth, Integer permission) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount user = requireAccount();
            Pair<String, IJSONObject> response = requestHandler.handleBookmarkMapRequest(aid, mapId, folderId, auth, permission, user);
            // A non-null first element is the handler's error message and is turned into a 500.
            if (response.getFirst() != null) throw new HandlerStatusException(500, response.getFirst());
            CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapId);
            // After bookmarking, the map must be stored here and a forced sync must finish with
            // TRUE. get() waits for that sync, so this call blocks until it ends.
            if (map == null || !Boolean.TRUE.equals(api.forceSyncMap(map, true, user).get())) {
                throw new HandlerStatusException(500, "Failed to sync " + mapId + ", try again later");
            }
            // The trees and listeners are refreshed only after the bookmark and the sync both
            // succeed.
            releaseHierarchy();
            eventBus.dispatch(new MapListChangedEvent());
            return response.getSecond();
        });
    }

    /** Deletes the map's objects from this device; the map syncs them again when next opened. */
    public void unsyncMap(FolderItemViewModel folderItem) throws HandlerStatusException {
        wrapBody(() -> {
            // A bookmark is resolved to the map it points to; any other item's own id is the map
            // id.
            String mapId = folderItem.getType() == FolderItem.Type.MapRel ? folderItem.getReferenceId() : folderItem.getId();
            CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapId);
            if (map == null) throw new HandlerStatusException(404, "Map not found");
            for (Pair<String, String> id : mapObjectService.loadAllIds(mapId)) {
                // Each id pair's second element names the object's type; an instance is made only
                // to learn its class, which selects the stored record to load and delete.
                Class<? extends MapObject> type = MapObjectService.create(id.getSecond()).getClass().asSubclass(MapObject.class);
                MapObject object = dao.getMapObject(mapId, type, id.getFirst(), id.getSecond());
                if (object != null) dao.deleteMapObject(object);
            }
            // Marking the map UNSYNCED with no last sync time makes it look never synced, so its
            // objects are fetched again later.
            map.setState(AccountObject.State.UNSYNCED);
            map.setLastSync(null);
            dao.saveAccountObject(map, false);
            return null;
        });
    }

    // Single objects

    private static String typeName(FolderItem.Type type) {
        // GeoImage is stored under the service name "UserGeoImage"; every other type's enum name
        // is used as is.
        return type == FolderItem.Type.GeoImage ? "UserGeoImage" : type.name();
    }

    private AccountObjectService<AccountObject, AccountObject> service(String typeName) throws HandlerStatusException {
        AccountObjectService<AccountObject, AccountObject> service = accountObjectManager.getService(typeName);
        // A type name with no registered service gives 400, so callers get an error instead of a
        // null service.
        if (service == null) throw new HandlerStatusException(400, "Unknown object type " + typeName);
        return service;
    }

    private AccountObject requireObject(String typeName, String id) throws HandlerStatusException {
        AccountObject object = service(typeName).get(id);
        // A missing object gives 404 with its type and id in the message.
        if (object == null) throw new HandlerStatusException(404, typeName + " " + id + " not found");
        return object;
    }

    /**
     * Syncs the object now: a bookmark by syncing its map, an object only on this device by sending
     * it upstream.
     */
    public void syncDetailScreen(String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        wrapBody(() -> {
            // Refuses with 503 before any lookup when the network can't be used.
            if (!network.canMakeGeneralRequest()) throw new HandlerStatusException(503, "Can only sync while online");
            if (type == FolderItem.Type.MapRel) {
                UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
                if (rel == null) throw new HandlerStatusException(404, "Bookmark not found");
                // A bookmark is synced through the map it points to, by the map's id.
                requestHandler.syncAccountObject("CollaborativeMap", rel.getMapId());
            } else {
                requestHandler.syncAccountObject(typeName(type), id);
            }
            return null;
        });
    }

    /** Before a track is exported as a file (any format but "URL"), brings its points here. */
    public void maybeSyncTrack(String format, String aid, String id) throws HandlerStatusException {
        wrapBody(() -> {
            // Traced: a link needs no points, so it returns at once. A SYNCED track returns too,
            // and a PENDING track only exists here, so it is not synced. A missing track or one in
            // any other state is synced first.
            if (FMT_LINK.equals(format)) return null;
            UserTrack track = dao.getAccountObject(UserTrack.class, id);
            if (track != null && track.getState() == AccountObject.State.SYNCED) return null;
            if (track == null || track.getState() != AccountObject.State.PENDING) requestHandler.syncAccountObject("UserTrack", id);
            return null;
        });
    }

    /** The track as a GPX, KML or GeoJSON file. */
    public ExportFile exportTrack(String format, String id) throws HandlerStatusException {
        return wrapBody(() -> {
            UserTrack track = dao.getAccountObject(UserTrack.class, id);
            if (track == null) throw new HandlerStatusException(404, "Track not found");
            IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject();
            IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
            // The track is written with its full geometry as the single feature of a collection.
            features.add(track.toGeoJSON(true));
            data.put("features", features);
            // A track with no title is exported under the name "track-export".
            return importerExporter.export(format, track.getTitle() == null ? "track-export" : track.getTitle(), data, null, false);
        });
    }

    /**
     * The ways to share the item. For a map or bookmark: "MapPermission" items for a link and a QR
     * code, whose payload is a menu (AppMenuItem.menuToData) of one entry: "ShareMap" (text: the
     * format) for a map anyone with the link may read, "AccessCode" with a menu of
     * "MapShareWithPermission" entries ({shareAction, type, public}) when this account may make
     * access codes, or "Alert" (text: why it can't be shared). For a track: "Track" items with the
     * format as payload; for a PDF: "PDF".
     */
    public List<AppMenuItem> getSharingTypeMenu(String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        return wrapBody(() -> {
            List<AppMenuItem> items = new ArrayList<>();
            switch (type) {
                case CollaborativeMap:
                case MapRel: {
                    CollaborativeMap map = requireMap(type, id);
                    // The nested menu text is parsed into a JSON array, so AppMenuItem stores it
                    // as its JSON text and menuFromData can rebuild it later.
                    items.add(AppMenuItem.createMenuItem("MapPermission", "Share Link", RuntimeProperties.getJSONProvider().getJSONArray(mapSharing(map, FMT_LINK))));
                    items.add(AppMenuItem.createMenuItem("MapPermission", "QR Code", RuntimeProperties.getJSONProvider().getJSONArray(mapSharing(map, FMT_QR))));
                    break;
                }
                case UserTrack:
                    // Each track entry carries its format as payload, and FMT_LINK marks the link
                    // entry.
                    items.add(AppMenuItem.createMenuItem("Track", "Share Link", FMT_LINK));
                    items.add(AppMenuItem.createMenuItem("Track", "Export GPX", "GPX"));
                    items.add(AppMenuItem.createMenuItem("Track", "Export KML", "KML"));
                    items.add(AppMenuItem.createMenuItem("Track", "Export GeoJSON", "GeoJSON"));
                    break;
                case PDFLink:
                    items.add(AppMenuItem.createMenuItem("PDF", "Share Link", id));
                    break;
                default:
                    // Any type other than maps, bookmarks, tracks and PDFs gives 400.
                    throw new HandlerStatusException(400, "A " + type.getTypeTitle() + " can't be shared");
            }
            return items;
        });
    }

    private CollaborativeMap requireMap(FolderItem.Type type, String id) throws HandlerStatusException {
        String mapId = id;
        if (type == FolderItem.Type.MapRel) {
            UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
            // A bookmark that is not found gives a null map id, which ends in the same 404 as a
            // missing map.
            mapId = rel == null ? null : rel.getMapId();
        }
        CollaborativeMap map = mapId == null ? null : dao.getAccountObject(CollaborativeMap.class, mapId);
        if (map == null) throw new HandlerStatusException(404, "Map not found");
        return map;
    }

    private String mapSharing(CollaborativeMap map, String format) throws HandlerStatusException {
        List<AppMenuItem> choice = new ArrayList<>();
        // URL and PUBLIC maps have a link anyone can open. Making access codes needs a map that is
        // not PRIVATE and ADMIN level for the user; requireAccount can throw 401 here.
        boolean hasPublicUrl = map.getSharing() == CollaborativeMap.Sharing.URL || map.getSharing() == CollaborativeMap.Sharing.PUBLIC;
        boolean canMakeCodes = map.getSharing() != CollaborativeMap.Sharing.PRIVATE && map.authUser(requireAccount()) >= Permission.ADMIN.getLevel();
        // The cases are tried in order: a map only on this device can't be shared at all, then
        // access codes, then the plain link, else an alert. For example, a URL map seen by a
        // non-manager gives the single ShareMap entry.
        if (map.getState() == AccountObject.State.PENDING) {
            choice.add(AppMenuItem.createMenuItem("Alert", "This map only exists on this device. To share the map it must be synced first.", null));
        } else if (canMakeCodes) {
            List<AppMenuItem> levels = new ArrayList<>();
            // The numbers are paired by index with the labels and sent as the chosen permission
            // type.
            int[] types = {10, 16, 20};
            String[] labels = {"Read", "Update", "Write"};
            for (int i = 0; i < types.length; i++) {
                IJSONObject share = RuntimeProperties.getJSONProvider().getJSONObject();
                share.put("shareAction", format);
                share.put("type", types[i]);
                // Only the first level is marked public, and only when the map already has a
                // public link.
                if (i == 0 && hasPublicUrl) share.put("public", true);
                levels.add(AppMenuItem.createMenuItem("MapShareWithPermission", labels[i], share));
            }
            // The level choices are themselves a menu, carried as JSON text inside this entry's
            // payload.
            choice.add(AppMenuItem.createMenuItem("AccessCode", "Select Link Type", RuntimeProperties.getJSONProvider().getJSONArray(AppMenuItem.menuToData(levels))));
        } else if (hasPublicUrl) {
            choice.add(AppMenuItem.createMenuItem("ShareMap", format, null));
        } else {
            choice.add(AppMenuItem.createMenuItem("Alert", "Only managers of this map can share it.", null));
        }
        // Always a one-entry menu as JSON text.
        return AppMenuItem.menuToData(choice);
    }

    /**
     * {url} of the item upstream; a map's link opens it with access code code when not null.
     */
    public IJSONObject getSharingUrl(String code, String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        return wrapBody(() -> {
            String upstream = RuntimeProperties.getUpstreamServer();
            String url;
            switch (type) {
                case CollaborativeMap:
                case MapRel: {
                    CollaborativeMap map = requireMap(type, id);
                    // A map that only exists on this device has no upstream page, so asking for
                    // its link fails with 400.
                    if (map.getState() == AccountObject.State.PENDING) {
                        throw new HandlerStatusException(400, "This map only exists on this device. To share the map it must be synced first.");
                    }
                    // A non-null access code is appended as a path segment, e.g.
                    // upstream/m/id/code.
                    url = upstream + "/m/" + map.getId() + (code == null ? "" : "/" + code);
                    break;
                }
                case UserTrack:
                    url = upstream + "/t/" + id;
                    break;
                case PDFLink:
                    // Reuses getPDFLink, so a quoted JSON id works here too.
                    url = getPDFLink(id).getString("url");
                    break;
                default:
                    throw new HandlerStatusException(400, "A " + type.getTypeTitle() + " can't be shared");
            }
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("url", url);
            return result;
        });
    }

    /**
     * The image screen's payload showing the QR code of the map's sharing link (with access code
     * code when not null).
     */
    public IJSONObject getQRCodePayload(String code, FolderItemViewModel folderItem) throws HandlerStatusException {
        // The URL is resolved first, outside the image body, so a failure such as an unsynced map
        // ends the call before any image is made.
        String url = getSharingUrl(code, folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType()).getString("url");
        return wrapBody(() -> {
            IJSONObject image = RuntimeProperties.getJSONProvider().getJSONObject();
            image.put("title", "QR Code");
            image.put("filename", "map-qr-code.png");
            image.put("filetype", "image/png");
            image.put("b64Image", Base64.encode(qrCodePng(url)));
            image.put("allowShare", false);
            return image;
        });
    }

    private static byte[] qrCodePng(String text) throws Exception {
        // The size is requested as 512 by 512, and the row loop below reads the matrix's own width
        // and height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
        // One 8-bit grayscale channel with no alpha and no palette, so each row is one byte per
        // pixel.
        ImageInfo info = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, false, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PngWriter writer = new PngWriter(out, info);
        for (int y = 0; y < matrix.getHeight(); y++) {
            byte[] row = new byte[matrix.getWidth()];
            // Set modules become black (0) and the rest white (255).
            for (int x = 0; x < row.length; x++) row[x] = (byte) (matrix.get(x, y) ? 0 : 255);
            writer.writeRow(new ImageLineByte(info, row));
        }
        // Ends the PNG stream before its bytes are taken; without it the image would be
        // incomplete.
        writer.end();
        return out.toByteArray();
    }

    /**
     * {payload, message}: a new access code of the map with permission permission (payload.id is
     * the code), or the reason there is none.
     */
    public IJSONObject getMapAccessCode(int permission, FolderItemViewModel folderItem) throws HandlerStatusException {
        return wrapBody(() -> {
            CollaborativeMap map = requireMap(folderItem.getType(), folderItem.getId());
            // The handler's message and payload are passed on as they come; a failure shows up as
            // a message and a null or partial payload rather than as an exception.
            Pair<String, IJSONObject> response = requestHandler.handleGenerateAccessCode(map.getId(), permission);
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("payload", response.getSecond());
            result.put("message", response.getFirst());
            return result;
        });
    }

    /**
     * What the edit screen offers for the item: {pageTitle, title, description}, the index of the
     * current choice under accountId, sharing and mode with their choices under selectOptions, the
     * switches (locked, canLock, colorable, rotatable) that apply, and folder (as
     * getFolderOptions).
     */
    public IJSONObject getEditItems(String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount user = requireAccount();
            IJSONObject properties = getObjProperties(aid, folderId, id, type);
            IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject();
            IJSONObject options = RuntimeProperties.getJSONProvider().getJSONObject();
            data.put("selectOptions", options);
            data.put("pageTitle", "Edit " + type.getTypeTitle());
            data.put("title", properties.getString("title"));
            data.put("description", properties.getString("description"));

            List<String[]> accounts = new ArrayList<>();
            // The user's own account always comes first, followed by the groups where the user's
            // membership type is at least WRITE.
            accounts.add(new String[] {user.getId(), "My Account"});
            for (UserAccount group : user.getGroupsSorted((UserAccountGroupRel rel) -> rel.getType() >= Permission.WRITE.getLevel())) {
                accounts.add(new String[] {group.getId(), group.getAlias()});
            }
            // The current owner's index is chosen by its accountId; an owner not in the list
            // selects index 0.
            putSelect(data, options, "accountId", accounts, properties.getString("accountId"));

            if (type == FolderItem.Type.CollaborativeMap) {
                CollaborativeMap map = requireMap(type, id);
                boolean manager = map.authUser(user) >= Permission.ADMIN.getLevel();
                // Only managers get the sharing choice and the lock switch; for others those keys
                // are absent.
                if (manager) {
                    List<String[]> sharing = new ArrayList<>();
                    for (CollaborativeMap.Sharing s : CollaborativeMap.Sharing.values()) {
                        sharing.add(new String[] {s.name(), AccountFolderService.getSharingTitle(s)});
                    }
                    putSelect(data, options, "sharing", sharing, map.getSharing() == null ? null : map.getSharing().name());
                    data.put("locked", Boolean.TRUE.equals(map.getLocked()));
                    data.put("canLock", true);
                }
                // The mode choice appears only when map modes are configured.
                if (RuntimeProperties.getMapModes() != null) {
                    List<String[]> modes = new ArrayList<>();
                    for (Map.Entry<String, String> mode : RuntimeProperties.getMapModes().entrySet()) modes.add(new String[] {mode.getKey(), mode.getValue()});
                    putSelect(data, options, "mode", modes, map.getMode());
                }
            } else if (type == FolderItem.Type.Icon) {
                data.put("colorable", properties.getBoolean("colorable", false));
                // The stored key is spelled "rotateable" and is shown as "rotatable";
                // saveAccountObject turns it back.
                data.put("rotatable", properties.getBoolean("rotateable", false));
            }
            // A bookmark without an account gets no folder section. Otherwise the options are for
            // the object's own account, or aid when none is stored, with aid as the source
            // account.
            if (type != FolderItem.Type.MapRel || properties.getString("accountId") != null) {
                data.put("folder", getFolderOptions(properties.getString("accountId", aid), aid, folderId, id, type));
            }
            return data;
        });
    }

    private static void putSelect(IJSONObject data, IJSONObject options, String key, List<String[]> choices, String current) {
        IJSONArray rows = RuntimeProperties.getJSONProvider().getJSONArray();
        int index = 0;
        for (int i = 0; i < choices.size(); i++) {
            rows.add(RuntimeProperties.getJSONProvider().getJSONArray(choices.get(i)));
            // The selected index starts at 0 and ends on the last choice whose value equals
            // current, so a null or unknown current selects the first row. The choices' values
            // must not be null.
            if (choices.get(i)[0].equals(current)) index = i;
        }
        options.put(key, rows);
        data.put(key, index);
    }

    /** The item's stored properties. */
    public IJSONObject getObjProperties(String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        return wrapBody(() -> {
            if (type == FolderItem.Type.MapRel) {
                UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
                if (rel == null) throw new HandlerStatusException(404, "Bookmark not found");
                // The bookmark is joined with its map (null if not stored here) before its GeoJSON
                // is made, so the properties can include map details.
                rel.setMap(dao.getAccountObject(CollaborativeMap.class, rel.getMapId()));
                return rel.toGeoJSON().getJSONObject("properties");
            }
            // Every other type is read through its account object service, and unknown types and
            // ids fail there.
            return requireObject(typeName(type), id).toJSONProperties();
        });
    }

    /** Saves edited properties (JSON text, as getObjProperties gave them, changed). */
    public void saveAccountObject(String aid, String folderId, String id, FolderItem.Type type, String json) throws HandlerStatusException {
        wrapBody(() -> {
            IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject(json);
            // Turns the page's "rotatable" back into the stored "rotateable", reversing
            // getEditItems.
            if (properties.has("rotatable")) properties.put("rotateable", properties.remove("rotatable"));
            IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
            body.put("id", id);
            body.put("properties", properties);
            // Bookmarks are updated as bookmarks by their own id; every other type goes through
            // its account object service by type name.
            if (type == FolderItem.Type.MapRel) requestHandler.updateBookmark(id, body, requireAccount());
            else requestHandler.updateAccountObject(typeName(type), id, body, requireAccount());
            releaseHierarchy();
            eventBus.dispatch(new MapListChangedEvent());
            return null;
        });
    }

    /** Deletes the item here and, unless it only exists here, upstream. */
    public void deleteAccountObject(String aid, String folderId, String id, FolderItem.Type type) throws HandlerStatusException {
        wrapBody(() -> {
            // A bookmark is deleted without requiring the signed-in account; other objects need it
            // and fail with 401 when signed out.
            if (type == FolderItem.Type.MapRel) requestHandler.deleteBookmark(id, null);
            else requestHandler.deleteAccountObject(typeName(type), id, requireAccount());
            releaseHierarchy();
            eventBus.dispatch(new MapListChangedEvent());
            return null;
        });
    }

    /** The stored object of the type ("UserTrack", ...) as GeoJSON, with its geometry when full. */
    public IJSONObject getAccountObject(String typeName, String id, boolean full) throws HandlerStatusException {
        // Missing objects and unknown types are turned into 404 and 400 by requireObject.
        return wrapBody(() -> requireObject(typeName, id).toGeoJSON(full));
    }

    /**
     * {state, online}: the object's sync state now. An object that is neither SYNCED nor only on
     * this device (PENDING) is synced in the background when online, which ends with an
     * AccountObjectSyncEvent (see subscribeToSyncEvents).
     */
    public IJSONObject requestObjectSync(String typeName, String id) throws HandlerStatusException {
        return wrapBody(() -> {
            AccountObject object = requireObject(typeName, id);
            boolean online = network.canMakeGeneralRequest();
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            // The reported state is the one before any sync, so the page learns the outcome from
            // the later event.
            result.put("state", object.getState());
            result.put("online", online);
            // A background sync starts only when online and the object is neither SYNCED nor
            // PENDING, since a PENDING object exists only here.
            if (online && object.getState() != AccountObject.State.SYNCED && object.getState() != AccountObject.State.PENDING) {
                syncExecutor.execute(() -> {
                    boolean success;
                    try {
                        requestHandler.syncAccountObject(typeName, id);
                        success = true;
                    } catch (Exception e) {
                        logger.e("Sync of " + typeName + " " + id + " failed", e);
                        success = false;
                    }
                    // The event is dispatched after both success and failure, so a listener from
                    // subscribeToSyncEvents always hears the end of a sync that was started.
                    eventBus.dispatch(new AccountObjectSyncEvent(id, success));
                });
            }
            return result;
        });
    }
}
