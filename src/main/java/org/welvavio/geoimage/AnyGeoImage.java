/*
 * Wraps one entry of the geoimage list JSON as a FolderItem, reading most fields from a
 * "properties" object. For a user image that object comes from the stored UserGeoImage instead of
 * the JSON. getType, getTimestamp and getState always read the JSON's own properties, where
 * getList records imageType and isLocal.
 */
package org.welvavio.geoimage;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.compatibility.IJSONObject;

public class AnyGeoImage implements FolderItem {

  private final IJSONObject geoImageJson;
  private final IJSONObject properties;

  public AnyGeoImage(IJSONObject geoImageJson) {
    this.geoImageJson = geoImageJson;
    this.properties = geoImageJson.getJSONObject("properties");
  }

  public AnyGeoImage(UserGeoImage userGeoImage, IJSONObject usableJson) {
    this.geoImageJson = usableJson;
    // Fields such as title and folderId then reflect the stored account object, while type and
    // local state still come from usableJson.
    this.properties = userGeoImage.toJSONProperties();
  }

  @Override
  public String getFolderId() {
    return properties.getString("folderId");
  }

  @Override
  public String getTitle() {
    return properties.getString("title");
  }

  @Override
  public String getId() {
    // Orphaned entries carry no backendImageId, because they are built only from coverage sources.
    if (this.getType() == GeoImageService.FrontendGeoImageType.ORPHANED) {
      // For orphaned geoimages, the id is at the top level, not in properties.
      return geoImageJson.getString("id");
    } else {
      return properties.getString("backendImageId");
    }
  }

  public String getFrontendId() {
    return geoImageJson.getString("id");
  }

  @Override
  public String getAccountId() {
    return properties.getString("accountId");
  }

  @Override
  public long getUpdated() {
    // Falls back to "timestamp" and then to -1 when neither key is present.
    return properties.getLong("updated", properties.getLong("timestamp", -1L));
  }

  @Override
  public long getTimestamp() {
    return geoImageJson.getJSONObject("properties").getLong("timestamp", -1L);
  }

  @Override
  public IJSONObject toJSONProperties() {
    return properties;
  }

  public GeoImageService.FrontendGeoImageType getType() {
    return geoImageJson.getJSONObject("properties")
        .getEnum(GeoImageService.FrontendGeoImageType.class, "imageType");
  }

  public IJSONObject getGeoImageJson() {
    return geoImageJson;
  }

  @Override
  public AccountObject.State getState() {
    boolean isLocal = geoImageJson.getJSONObject("properties")
        .getBoolean("isLocal", false);
    // A missing isLocal key counts as false and gives UNSYNCED.
    return (isLocal) ? AccountObject.State.SYNCED : AccountObject.State.UNSYNCED;
  }
}
