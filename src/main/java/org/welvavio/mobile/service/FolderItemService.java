/*
 * Loads one folder item from the local database by type and id, turns it into the detailed view
 * model, and starts or deletes the tile downloads of map sheets. The constructor builds one
 * GeoImageService, whose coverage lookups go through an anonymous ClientRequestHandler that
 * answers from the local tile provider. Map sheet lookups, download states, default folder names
 * and the download calls all use that instance. getDetailedFolderItem chains findItem,
 * getFolderName and getDownloadState. It answers null both for missing items and for runtime
 * failures, which it logs and reports to metrics.
 */
package org.welvavio.mobile.service;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.DownstreamEventBus;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AnyMap;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.dispatch.ViewAndModel;
import org.welvavio.common.folder.AccountFolderService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.GeoImage;
import org.welvavio.common.model.Icon;
import org.welvavio.common.model.MapGeoImage;
import org.welvavio.common.model.PDFLinkSummary;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.model.UserLayer;
import org.welvavio.common.model.UserTrackSummary;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.mobile.viewmodel.DetailedFolderItemViewModel;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;

/**
 * Details of single folder items, and saving map sheets to the device. Also holds the map sheet
 * list (GeoImageService) the folder trees are built with.
 */
@Singleton
public class FolderItemService extends BaseService {
    private final APIClientProvider api;
    private final NetworkInformation network;
    private final DownstreamEventBus eventBus;
    private final LocalTileProvider localTiles;
    private final AndroidViewModelFactory viewModelFactory;
    private final ILogger logger;
    /**
     * Built once in the constructor; getGeoImageService returns the same instance and every method
     * here uses it.
     */
    private final GeoImageService geoImages;

    /**
     * downloader is not kept in a field; GeoImageService reaches it through a supplier that
     * captures it.
     */
    @Inject
    public FolderItemService(SQLiteDAO dao, MetricReporting metrics, APIClientProvider api, NetworkInformation network, DownstreamEventBus eventBus,
                             DownloaderClient downloader, LocalTileProvider localTiles, AndroidViewModelFactory viewModelFactory, ILogFactory logFactory) {
        super(dao, metrics);
        this.api = api;
        this.network = network;
        this.eventBus = eventBus;
        this.localTiles = localTiles;
        this.viewModelFactory = viewModelFactory;
        this.logger = logFactory.getLogger(FolderItemService.class);
        // The map sheet list reads the device's tile coverage through a client request handler;
        // only that part of the handler is used here.
        ClientRequestHandler coverage = new ClientRequestHandler(api, null, null, dao, logFactory) {
            @Override
            public ViewAndModel handleDataRequest(IJSONObject json, String verification, UserAccount user) {
                IJSONObject js_coverage = localTiles.getCoverage();
                // A null coverage becomes an empty object, and a coverage without a sources entry
                // gets an empty one, so the result always carries a sources object. For example, a
                // null from getCoverage ends up as {"sources": {}}.
                if (js_coverage == null) js_coverage = RuntimeProperties.getJSONProvider().getJSONObject();
                if (js_coverage.getJSONObject("sources") == null) js_coverage.put("sources", RuntimeProperties.getJSONProvider().getJSONObject());
                ViewAndModel vm = new ViewAndModel("/offline-download");
                vm.put("js_coverage", js_coverage);
                return vm;
            }
        };
        // Both suppliers hand back the same captured objects on each call, so GeoImageService
        // shares this handler and downloader for the life of this service.
        this.geoImages = new GeoImageService(() -> coverage, api, dao, () -> downloader, localTiles, metrics, null);
    }

    /** The map sheets of the signed-in account, its groups and its maps. */
    public GeoImageService getGeoImageService() {
        return geoImages;
    }

    /**
     * The item as stored now, with everything the details screen shows; null when it no longer
     * exists (or nobody is signed in).
     */
    public FolderItemViewModel getDetailedFolderItem(FolderItemViewModel folderItem) {
        // Any RuntimeException from the lookups or the view model factory is caught below, so
        // callers get null instead of an exception.
        try {
            UserAccount viewer = dao.getOfflineAccount();
            if (viewer == null || folderItem == null || folderItem.getType() == null) return null;
            FolderItem item = findItem(folderItem.getType(), folderItem.getId(), viewer);
            if (item == null) return null;
            // The owner is null when the item has no account id or that account is not stored
            // locally.
            UserAccount owner = item.getAccountId() == null ? null : dao.getAccountById(item.getAccountId());
            GeoImage.DownloadState downloadState = null;
            int downloadableChildren = 0;
            // Only map sheets get a download state, and only map items whose map was found count
            // their map sheets; all other items keep null and 0. For a map with three MapGeoImage
            // objects stored, downloadableChildren is 3.
            if (folderItem.getType() == FolderItem.Type.GeoImage) {
                downloadState = getDownloadState(item.getId());
            } else if (item instanceof AnyMap && ((AnyMap) item).getMap() != null) {
                downloadableChildren = dao.getMapObjects(MapGeoImage.class, ((AnyMap) item).getMap().getId()).size();
            }
            return viewModelFactory.createDetailedFolderItem(folderItem.getType(), item, viewer, owner, getFolderName(folderItem.getType(), item),
                    downloadState, downloadableChildren);
        } catch (RuntimeException e) {
            logger.e("Unable to load details of " + folderItem.getType() + " " + folderItem.getId(), e);
            metrics.logException(e);
            return null;
        }
    }

    /**
     * Looks up the stored object for the type. Both map types are wrapped in AnyMap so the caller
     * treats them alike. A map relation gets its map from a second lookup by getMapId, and that
     * map may be null. Map sheets go through geoImages with the viewer, and unknown types answer
     * null.
     */
    private FolderItem findItem(FolderItem.Type type, String id, UserAccount viewer) {
        switch (type) {
            case CollaborativeMap: {
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, id);
                return map == null ? null : new AnyMap(map);
            }
            case MapRel: {
                UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
                if (rel == null) return null;
                rel.setMap(dao.getAccountObject(CollaborativeMap.class, rel.getMapId()));
                return new AnyMap(rel);
            }
            case UserTrack:
                return dao.getAccountObject(UserTrackSummary.class, id);
            case PDFLink:
                return dao.getAccountObject(PDFLinkSummary.class, id);
            case Icon:
                return dao.getAccountObject(Icon.class, id);
            case UserLayer:
                return dao.getAccountObject(UserLayer.class, id);
            case UserFolder:
                return dao.getAccountObject(UserFolder.class, id);
            case GeoImage:
                return geoImages.getAnyGeoImage(viewer, id);
            default:
                return null;
        }
    }

    /**
     * Returns the title of the item's folder when that folder is stored, and otherwise the default
     * folder name for the item's account and node type. Items without an account, and folders
     * themselves, get null when their folder is not found. Example: an item whose folderId points
     * to a folder that is gone, but which has an accountId, falls through to the default name.
     */
    private String getFolderName(FolderItem.Type type, FolderItem item) {
        if (item.getFolderId() != null) {
            UserFolder folder = dao.getAccountObject(UserFolder.class, item.getFolderId());
            if (folder != null) return folder.getTitle();
        }
        if (item.getAccountId() == null || type == FolderItem.Type.UserFolder) return null;
        return new AccountFolderService(dao, geoImages).getDefaultFolderName(AndroidViewModelFactory.getNodeType(type), item.getAccountId());
    }

    /**
     * Maps the string status from geoImages onto the enum. Any status other than LOCAL or
     * DOWNLOADING, null included, counts as NonExistent.
     */
    private GeoImage.DownloadState getDownloadState(String geoImageId) {
        String status = geoImages.getLocalDataStatus(geoImageId);
        if (GeoImageService.DownloadState.LOCAL.equals(status)) return GeoImage.DownloadState.Downloaded;
        if (GeoImageService.DownloadState.DOWNLOADING.equals(status)) return GeoImage.DownloadState.InProgress;
        return GeoImage.DownloadState.NonExistent;
    }

    /** Queues the map sheet's tiles for download to the device. */
    public void startGeoImageDownload(DetailedFolderItemViewModel geoImage) {
        // The id goes in as a one-element JSON array, the form queueDownloads takes.
        geoImages.queueDownloads(RuntimeProperties.getJSONProvider().getJSONArray(new String[] {geoImage.getId()}));
    }

    /** Deletes the map sheet's tiles from the device. */
    public void removeGeoImageDownload(DetailedFolderItemViewModel geoImage) {
        geoImages.deleteLocalData(geoImage.getId());
    }
}
