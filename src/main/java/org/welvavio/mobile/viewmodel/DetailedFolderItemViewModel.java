package org.welvavio.mobile.viewmodel;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.GeoImage;
import org.welvavio.common.model.Permission;

/**
 * Everything the details screen shows about one folder item. Values that do not apply to the
 * item's type stay at their defaults (null, 0 or false). Only the FolderItemViewModel part goes
 * into a Parcel.
 */
public class DetailedFolderItemViewModel extends FolderItemViewModel {
    String url;
    String mapMode;
    long size;
    long expiresAt;
    long updatedAt;
    long syncedAt;
    long lockTime;
    String description;
    String ownerName;
    String folderName;
    Permission permission;
    CollaborativeMap.Sharing sharingType;
    GeoImage.DownloadState downloadState;
    Boolean shouldSync;
    boolean colorable;
    boolean rotateable;
    boolean manageable;
    boolean editable;
    boolean mapObject;
    byte[] data;
    int downloadableChildCount;
    String geoImageJSON;

    DetailedFolderItemViewModel(FolderItem.Type type, String title, String id, String accountId, String folderId, String referenceId, AccountObject.State syncState) {
        super(type, title, id, accountId, folderId, referenceId, syncState);
    }

    /** The object's address on the upstream site. */
    public String getUrl() {
        return url;
    }

    public String getMapMode() {
        return mapMode;
    }

    /** Pixels for icons, bytes for map sheets. */
    public long getSize() {
        return size;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getSyncedAt() {
        return syncedAt;
    }

    /** 0 when not locked, 1 when locked with no end, else the time the lock ends. */
    public long getLockTime() {
        return lockTime;
    }

    public String getDescription() {
        return description;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getFolderName() {
        return folderName;
    }

    /** A bookmark's access to its map. */
    public Permission getPermission() {
        return permission;
    }

    public CollaborativeMap.Sharing getSharingType() {
        return sharingType;
    }

    public GeoImage.DownloadState getDownloadState() {
        return downloadState;
    }

    public Boolean getShouldSync() {
        return shouldSync;
    }

    public boolean isColorable() {
        return colorable;
    }

    public boolean isRotateable() {
        return rotateable;
    }

    /** Whether this account may manage the map (create access codes). */
    public boolean isManageable() {
        return manageable;
    }

    public boolean isEditable() {
        return editable;
    }

    /** A map sheet that belongs to a map rather than to an account. */
    public boolean isMapObject() {
        return mapObject;
    }

    /** An icon's image. */
    public byte[] getData() {
        return data;
    }

    /** Map sheets on the map that can be saved to the device. */
    public int getDownloadableChildCount() {
        return downloadableChildCount;
    }

    /** A map sheet as the map page's showGeoImage takes it. */
    public String getGeoImageJSON() {
        return geoImageJSON;
    }
}
