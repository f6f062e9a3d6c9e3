/*
 * Builds the screens' view models from model objects and keeps no state of its own. Static helpers
 * convert between NodeType and FolderItem.Type by matching enum names, with UserGeoImage paired to
 * GeoImage. createDetailedFolderItem first fills the fields every item shares, then fills the
 * type-specific ones in an instanceof chain. It finishes with a fallback description read from the
 * item's JSON properties.
 */
package org.welvavio.mobile.viewmodel;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AnyMap;
import org.welvavio.common.folder.NodeType;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.GeoImage;
import org.welvavio.common.model.Icon;
import org.welvavio.common.model.PDFLinkSummary;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrackSummary;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.geoimage.AnyGeoImage;
import org.welvavio.geoimage.GeoImageService;

/**
 * Turns the data model's folder items and media into the view models the screens show.
 */
@Singleton
public class AndroidViewModelFactory {

    /**
     * The injection framework uses this constructor; with no fields, each instance behaves the
     * same.
     */
    @Inject
    public AndroidViewModelFactory() {
    }

    public static FolderItem.Type getType(NodeType nodeType) {
        // valueOf throws IllegalArgumentException for a name with no FolderItem.Type counterpart.
        return nodeType == NodeType.UserGeoImage ? FolderItem.Type.GeoImage : FolderItem.Type.valueOf(nodeType.name());
    }

    public static NodeType getNodeType(FolderItem.Type type) {
        // The reverse of getType, with the same name matching and the same exception for an
        // unmatched name.
        return type == FolderItem.Type.GeoImage ? NodeType.UserGeoImage : NodeType.valueOf(type.name());
    }

    /**
     * A bookmark refers to its map; a map sheet to its image on the backend.
     */
    private static String getReferenceId(FolderItem item) {
        // An owned map yields null here. A bookmark's target map id is read from its JSON
        // properties.
        if (item instanceof AnyMap && !((AnyMap) item).isOwnedMap()) return item.toJSONProperties().getString("mapId");
        if (item instanceof GeoImage) return ((GeoImage) item).getBackendImageId();
        return null;
    }

    /**
     * @param viewer         the signed-in account
     * @param owner          the account the item belongs to, or null when not stored here
     * @param folderName     the title of the folder holding the item
     * @param downloadState  for map sheets, whether it is saved to the device
     * @param downloadableChildCount for maps, how many of its map sheets can be saved
     */
    public DetailedFolderItemViewModel createDetailedFolderItem(FolderItem.Type type, FolderItem item, UserAccount viewer, UserAccount owner,
            String folderName, GeoImage.DownloadState downloadState, int downloadableChildCount) {
        DetailedFolderItemViewModel model = new DetailedFolderItemViewModel(type, item.getTitle(), item.getId(), item.getAccountId(),
                item.getFolderId(), getReferenceId(item), item.getState());
        IJSONObject properties = item.toJSONProperties();
        String upstream = RuntimeProperties.getUpstreamServer();
        model.updatedAt = item.getUpdated();
        model.folderName = folderName;
        // Null owner gives "Other account", a matching id gives "Your account", and otherwise the
        // owner's alias is used, including when viewer is null.
        model.ownerName = owner == null ? "Other account" : viewer != null && owner.getId().equals(viewer.getId()) ? "Your account" : owner.getAlias();
        // A virtual folder is never editable. Otherwise the item is editable when the owner or
        // viewer is unknown, or when the viewer's level on the owner is at least WRITE.
        model.editable = type != FolderItem.Type.VirtualFolder && (owner == null || viewer == null || viewer.auth(owner) >= Permission.WRITE.getLevel());
        model.downloadableChildCount = downloadableChildCount;
        if (item instanceof AnyMap) {
            AnyMap anyMap = (AnyMap) item;
            CollaborativeMap map = anyMap.getMap();
            // An owned map links by its own id, a bookmark by the referenced map id, as upstream +
            // "/m/" + id.
            model.url = upstream + "/m/" + (anyMap.isOwnedMap() ? map.getId() : model.getReferenceId());
            // This permission comes from the item's permission type level, not from the viewer's
            // own rights on the map.
            model.permission = Permission.fromLevel(anyMap.getPermissionType());
            if (map != null) {
                // A missing mode becomes "", so the screen never sees null here.
                model.mapMode = map.getMode() == null ? "" : map.getMode();
                model.sharingType = map.getSharing();
                model.description = map.getDescription();
                // 0 means the map has never been synced.
                model.syncedAt = map.getLastSync() == null ? 0 : map.getLastSync();
                // This only ever sets 0 (unlocked) or 1 (locked); no lock end time is filled in.
                model.lockTime = Boolean.TRUE.equals(map.getLocked()) ? 1 : 0;
                // Needs a signed-in viewer whose level on the map is at least ADMIN.
                model.manageable = viewer != null && map.authUser(viewer) >= Permission.ADMIN.getLevel();
            }
        } else if (item instanceof UserTrackSummary) {
            model.url = upstream + "/t/" + item.getId();
            model.description = ((UserTrackSummary) item).getDescription();
        } else if (item instanceof PDFLinkSummary) {
            model.url = upstream + "/p/" + item.getId();
            Long retain = ((PDFLinkSummary) item).getRetain();
            // 0 when the link has no retain time.
            model.expiresAt = retain == null ? 0 : retain;
        } else if (item instanceof Icon) {
            Icon icon = (Icon) item;
            // A null size becomes 0, and null flags count as false.
            model.size = icon.getSize() == null ? 0 : icon.getSize();
            model.colorable = Boolean.TRUE.equals(icon.getColorable());
            model.rotateable = Boolean.TRUE.equals(icon.getRotateable());
            model.data = icon.getData();
        } else if (item instanceof AnyGeoImage) {
            AnyGeoImage image = (AnyGeoImage) item;
            model.downloadState = downloadState;
            // Only an image with a type other than USER counts as belonging to a map.
            model.mapObject = image.getType() != null && image.getType() != GeoImageService.FrontendGeoImageType.USER;
            IJSONObject imageProperties = image.getGeoImageJson().getJSONObject("properties");
            // Bytes that can be saved to the device, or 0 when the key is absent.
            model.size = imageProperties.getLong("downloadableSize", 0L);
            model.geoImageJSON = image.getGeoImageJson().toString();
            // A map's own sheets are never editable, even when the owner checks above allowed it.
            model.editable = model.editable && !model.mapObject;
        }
        // Applies only when no branch set a description; the result can still be null.
        if (model.description == null && properties != null) model.description = properties.getString("description");
        return model;
    }

    public PhotowaypointsStuckUploadItemViewModel createStuckUploadItem(DownstreamBackendMediaObject media) {
        // The enum name is kept as a string, so a null state stays null.
        return new PhotowaypointsStuckUploadItemViewModel(media.getId(), media.getFilename(), media.getCreated(),
                media.getState() == null ? null : media.getState().name());
    }
}
