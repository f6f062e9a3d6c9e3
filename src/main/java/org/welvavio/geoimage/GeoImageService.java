/*
 * Builds the geoimage list shown to the user by merging three sources into one map keyed by
 * backend image id: user geoimages from the local DAO, map geoimages attached to stored
 * collaborative maps, and "orphaned" sources in the local map coverage that neither of those
 * represents. The merged entries are sorted by type and then title, flagged isLocal, and returned
 * as {"list": [...]}. getListAnyGeoImage and getAnyGeoImage wrap that list as AnyGeoImage objects.
 * Downloads go through the DownloaderClient: queueDownloads resolves each id to a BackendGeoImage
 * and queues it, and checkDownloads reads the first update from its stream. On the device, an
 * image is named "geoimage-<id>" as a download id and coverage source, and "geoimage-<id>.mbtiles"
 * as a file.
 */
package org.welvavio.geoimage;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapGeoImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;

@Singleton
public class GeoImageService {
  private final Provider<ClientRequestHandler> clientRequestHandlerProvider;
  private final APIClientProvider apiClientProvider;
  private final SQLiteDAO dao;
  private final Provider<DownloaderClient> tileDownloaderProvider;
  private final LocalTileProvider localTiles;
  private final MetricReporting metrics;
  private final UserGeoImageService geoImageService;

  @Inject
  public GeoImageService(Provider<ClientRequestHandler> clientRequestHandlerProvider,
                         APIClientProvider apiClientProvider,
                         SQLiteDAO dao,
                         Provider<DownloaderClient> tileDownloaderProvider,
                         LocalTileProvider localTiles,
                         MetricReporting metrics,
                         UserGeoImageService geoImageService) {
    this.clientRequestHandlerProvider = clientRequestHandlerProvider;
    this.apiClientProvider = apiClientProvider;
    this.dao = dao;
    this.tileDownloaderProvider = tileDownloaderProvider;
    this.localTiles = localTiles;
    this.metrics = metrics;
    this.geoImageService = geoImageService;
  }

  /**
   * A null currentAccount is replaced by the DAO's offline account. With onlyCurrentAccount set,
   * images are kept only when their owner id matches that account.
   */
  public IJSONObject getList(UserAccount currentAccount, boolean onlyCurrentAccount) {
    HashMap<String, IJSONObject> allImages = new HashMap<>();

    if(currentAccount == null) {
      currentAccount = dao.getOfflineAccount();
    }

    // Populate with "user" geoimages.
    List<UserGeoImage> userGeoImages = dao.getAccountObjects(UserGeoImage.class);
    for(UserGeoImage image : userGeoImages) {
      if(!onlyCurrentAccount || image.getAccountId().equals(currentAccount.getId())) {
        // Keying by backend id lets a map image with the same backend id join this entry instead
        // of adding a second one.
        allImages.put(image.getBackendImageId(), jsonFromUserGeoImage(image, currentAccount));
      }
    }

    // Populate with "map" geoimages.
    List<MapGeoImage> mapGeoImages = dao.getAllMapObjects(MapGeoImage.class);
    for(MapGeoImage image : mapGeoImages) {
      String backendId = image.getBackendImageId();
      // Map images without a backend id cannot be keyed and are left out.
      if(backendId == null) {
        continue;
      }
      CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, image.getTenant());
      // The account filter uses the owning map's account. Images whose tenant map is not stored
      // are dropped here.
      if(map != null && (!onlyCurrentAccount || map.getAccountId().equals(currentAccount.getId()))) {
        if(!allImages.containsKey(backendId)) {
          allImages.put(backendId, jsonFromMapGeoImage(image, map.getAccountId(), currentAccount));
        }
        // Each map that references the image adds tenant to map title, so an image used by two
        // maps ends up with "maps" like {"m1": "Trail", "m2": "Survey"}. This also works for user
        // entries, because jsonFromUserGeoImage creates an empty "maps" object.
        allImages.get(backendId).getJSONObject("properties").getJSONObject("maps").put(image.getTenant(), map.getTitle());
      }
    }

    // Sources in the local map coverage that no user or map geoimage represents are orphaned. We build metadata
    // for them so that they can be shown in the list and deleted.
    IJSONObject js_coverage = (IJSONObject) clientRequestHandlerProvider.get()
        .handleDataRequest(null, null, currentAccount).getModel().get("js_coverage");
    // js_coverage holds a "sources" object keyed by source id, plus a top-level number per source
    // id that is read below as the downloadable size.
    IJSONObject js_coverage_sources = js_coverage.getJSONObject("sources");

    for(String sourceId : js_coverage_sources.keySet()) {
      if(!sourceId.contains("-")) {
        continue;
      }
      String[] sourceSplit = sourceId.split("-");
      // The id is the text between the first and second hyphen, so "geoimage-abc" gives "abc".
      String imageId = sourceSplit[1];
      if(!allImages.containsKey(imageId)) {
        // Sources don't have type information, so we check by iterating for association.
        boolean imageIsUserImage = false;
        boolean imageIsMapImage = false;
        // The loops run only when filtering by account. An image stored for another account is
        // then recognised and kept out, instead of showing as orphaned. Without filtering, any
        // source not yet in the map is treated as orphaned, including a map image whose map is not
        // stored.
        if(onlyCurrentAccount) {
          for(UserGeoImage image : userGeoImages) {
            if (imageId.equals(image.getBackendImageId())) {
              imageIsUserImage = true;
              break;
            }
          }
          for(MapGeoImage image : mapGeoImages) {
            if (imageId.equals(image.getBackendImageId())) {
              imageIsMapImage = true;
              break;
            }
          }
        }

        if(!imageIsUserImage && !imageIsMapImage) {
          IJSONObject imageSource = js_coverage_sources.getJSONObject(sourceId);
          // An orphaned entry needs a name and bbox in its source and a top-level size under the
          // same source id. Otherwise the source is logged and skipped.
          if (imageSource == null || !imageSource.has("name", true) || !imageSource.has("bbox", true) ||
              !js_coverage.has(sourceId, true)) {
            // Report sources that are missing the data needed to list them.
            metrics.log("Missing map source data for orphaned geo image: " + imageId);
            continue;
          }

          // Set the image to have placeholder values, so that we are able to see information and delete it.
          allImages.put(
              imageId, jsonFromOrphanedImage(
                  imageId,
                  imageSource.getString("name"),
                  js_coverage.getLong(sourceId),
                  imageSource.getJSONArray("bbox")
              ));
        }
      }
    }

    // Sort the GeoImages to display the user's images first, then the shared map images second, then orphaned images
    // last, with each group sorted by title.
    List<IJSONObject> imageList = new ArrayList<>(allImages.values());
    // Groups follow the declaration order of FrontendGeoImageType: USER, then MAP, then ORPHANED.
    Collections.sort(imageList, new GeoImageJsonDisplayComparator());

    // Update the JSON with whether each image is saved locally, i.e. whether the map coverage has a source for it.
    IJSONArray resultJson = RuntimeProperties.getJSONProvider().getJSONArray();
    for(IJSONObject geoImage : imageList) {
      // Orphaned entries are built from coverage sources, so they are always in the map coverage.
      boolean inMapCoverage = geoImage.getJSONObject("properties")
          .getEnum(FrontendGeoImageType.class, "imageType") == FrontendGeoImageType.ORPHANED
          || js_coverage_sources.has(
          "geoimage-" + geoImage.getJSONObject("properties").getString("backendImageId"), true
      );
      geoImage.getJSONObject("properties").put("isLocal", inMapCoverage);
      resultJson.add(geoImage);
    }
    IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
    result.put("list", resultJson);
    return result;
  }

  public List<AnyGeoImage> getListAnyGeoImage(UserAccount currentAccount, boolean onlyCurrentAccount) {
    // getList and the per-image lookups below use the DAO without opening it themselves, so the
    // open and close bracket them here.
    dao.open();
    IJSONArray jsonList = getList(currentAccount, onlyCurrentAccount).getJSONArray("list");
    ArrayList<AnyGeoImage> usables = new ArrayList<AnyGeoImage>();
    for (int i=0; i<jsonList.size(); i++) {
      IJSONObject geoimageJson = jsonList.getJSONObject(i);
      IJSONObject properties = geoimageJson.getJSONObject("properties");
      if (properties != null && properties.getEnum(FrontendGeoImageType.class, "imageType") == FrontendGeoImageType.USER) {
        // User images take their properties from the stored account object.
        UserGeoImage geoImage = dao.getAccountObject(UserGeoImage.class, geoimageJson.getString("id"));
        usables.add(new AnyGeoImage(geoImage, geoimageJson));
      } else {
        usables.add(new AnyGeoImage(geoimageJson));
      }
    }
    dao.close();
    return usables;
  }

  /**
   * Returns the geoimage whose getId() matches the given id, or null if there is none.
   */
  public AnyGeoImage getAnyGeoImage(UserAccount currentAccount, String id) {
    // Searches the unfiltered list, so images of every account match. The comparison uses getId,
    // which is the backend id for user and map images and the top-level id for orphaned ones.
    for(AnyGeoImage anyGeoImage : getListAnyGeoImage(currentAccount, false)) {
      if (anyGeoImage.getId().equals(id)) {
        return anyGeoImage;
      }
    }
    return null;
  }

  /**
   * data is a JSON array of backend image id strings. Ids that cannot be resolved locally or from
   * the server are skipped.
   */
  public IJSONObject queueDownloads(IJSONArray data) {
    dao.open();
    List<DownloadFileReference> items = new ArrayList<DownloadFileReference>();
    for(int i=0; i<data.size(); i++) {
      String imageId = data.getString(i);
      BackendGeoImage image = dao.getGenericObject(BackendGeoImage.class, imageId);
      if(image == null) {
        // Attempt to retrieve it from the server.
        try {
          IJSONObject geoImageJSON = apiClientProvider.request("GET", "/api/v1/geoimage/" + imageId, null);
          if(geoImageJSON != null) {
            image = new BackendGeoImage();
            image.fromGeoJSON(geoImageJSON);
            image.setId(imageId);
            // The fetched image is saved under the requested id, so the next call finds it locally
            // without a request.
            dao.saveGenericObject(image);
          }
        } catch (NetworkFailureException e) {
          // A network failure is only logged. image stays null, and the id is skipped below.
          metrics.logException(e);
        }
      }
      if(image == null) {
        // The image could not be found locally or fetched from the server.
        continue;
      }
      // The size is narrowed to int with intValue before it is queued.
      int downloadableSize = image.getDownloadableSize().intValue();
      items.add(new DownloadFileSize(getDownloadId(imageId), downloadableSize));
    }
    dao.close();

    // Queuing under TYPE_GEOIMAGE is what lets checkDownloads count these files separately.
    tileDownloaderProvider.get().queueDownloads(items, Download.TYPE_GEOIMAGE);

    return checkDownloads();
  }

  /**
   * These strings are returned as-is by getLocalDataStatus.
   */
  public static class DownloadState {
    public static final String REMOTE = "Not saved to device";
    public static final String DOWNLOADING = "Saving to device";
    public static final String LOCAL = "Saved to device";
  }

  /**
   * Determines whether the geoimage is saved locally.
   */
  public String getLocalDataStatus(String geoImageId) {
    // First check if it is actively trying to download.
    if (tileDownloaderProvider.get().getQueuedFile(getGeoImageFileName(geoImageId)) != null) {
      // A queued file wins over any local data, so an image being re-saved reports DOWNLOADING.
      return DownloadState.DOWNLOADING;
    }

    String mapSourceName = LocalTileProvider.getGeoImageSourceName(geoImageId);
    if(!localTiles.hasGeoImage(mapSourceName)) {
      return DownloadState.REMOTE;
    }

    // The geoimage must be known to the tile provider and also resolve to a map source; failing
    // either gives REMOTE.
    if(localTiles.getMapSourceForGeoImage(mapSourceName) == null) {
      return DownloadState.REMOTE;
    }

    return DownloadState.LOCAL;
  }

  public void deleteLocalData(String geoImageId) {
    List<String> filenames = new ArrayList<String>();
    filenames.add(getGeoImageFileName(geoImageId));
    // Removes only the image's .mbtiles file through the tile provider; stored metadata is
    // untouched.
    localTiles.deleteTiles(filenames);
  }

  public void deleteLocalData(List<String> geoImageIds) {
    List<String> filenames = new ArrayList<String>();
    for(String geoImageId : geoImageIds) {
      filenames.add(getGeoImageFileName(geoImageId));
    }
    // All files are removed in one deleteTiles call.
    localTiles.deleteTiles(filenames);
  }

  public enum FrontendGeoImageType {
    /**
     * Declaration order sets the display order used by GeoImageJsonDisplayComparator.
     */
    USER, MAP, ORPHANED;
  }

  public static class GeoImageJsonDisplayComparator implements Comparator<IJSONObject> {

    @Override
    public int compare(IJSONObject aImage, IJSONObject bImage) {
      IJSONObject aImageProps = aImage.getJSONObject("properties");
      IJSONObject bImageProps = bImage.getJSONObject("properties");
      // Every entry must carry imageType, which each builder in getList sets. Enum compareTo
      // orders by declaration.
      int imageTypeCompare = aImageProps
          .getEnum(FrontendGeoImageType.class, "imageType")
          .compareTo(bImageProps.getEnum(FrontendGeoImageType.class, "imageType"));
      if (imageTypeCompare != 0) {
        return imageTypeCompare;
      }
      // A missing title counts as empty and sorts first in its group. Case is ignored, so "alpha"
      // sorts before "Beta".
      String aTitle = aImageProps.getString("title", "");
      String bTitle = bImageProps.getString("title", "");
      return aTitle.compareToIgnoreCase(bTitle);
    }
  }

  public Observable<DownloadUpdate> getDownloadUpdates() {
    return tileDownloaderProvider.get().getUpdates();
  }

  private IJSONObject jsonFromUserGeoImage(UserGeoImage image, UserAccount currentAccount) {
    // The "properties" object from toGeoJSON is extended in place with the fields the list needs.
    IJSONObject json = image.toGeoJSON(true);
    IJSONObject properties = json.getJSONObject("properties");
    properties.put("accountId", image.getAccountId());
    properties.put("accountTitle", getAccountTitle(currentAccount, image.getAccountId()));
    properties.put("imageType", FrontendGeoImageType.USER);
    properties.put("maps", RuntimeProperties.getJSONProvider().getJSONObject());
    properties.put("timestamp", image.getTimestamp());
    return json;
  }

  private String getAccountTitle(UserAccount currentAccount, String imageAccountId) {
    String title = null;
    // The current account's images are labelled "Your Account". Other accounts use their stored
    // handle, or null when that account is not stored locally.
    if(imageAccountId.equals(currentAccount.getId())) {
      title = "Your Account";
    } else {
      UserAccount otherAccount = dao.getAccountById(imageAccountId);
      title = (otherAccount == null) ? null : otherAccount.getHandle();
    }
    return title;
  }

  private IJSONObject jsonFromMapGeoImage(MapGeoImage image, String accountId, UserAccount currentAccount) {
    IJSONObject json = image.toGeoJSON();
    IJSONObject properties = json.getJSONObject("properties");
    // accountId here is the owning map's account, not one taken from the image itself.
    properties.put("imageType", FrontendGeoImageType.MAP);
    properties.put("accountId", accountId);
    properties.put("accountTitle", getAccountTitle(currentAccount, accountId));
    properties.put("maps", RuntimeProperties.getJSONProvider().getJSONObject());
    properties.put("timestamp", image.getTimestamp());
    return json;
  }

  /**
   * Orphaned entries carry only id, type, title, size and bbox. They have no accountId,
   * backendImageId or maps.
   */
  private IJSONObject jsonFromOrphanedImage(String id, String title, Long downloadableSize, IJSONArray bbox) {
    // This is a little weird... id is a top-level field of geoimages, so it's set outside of properties.
    IJSONObject imageJSON = RuntimeProperties.getJSONProvider().getJSONObject();
    imageJSON.put("id", id);

    IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
    properties.put("imageType", FrontendGeoImageType.ORPHANED);
    properties.put("title", title);

    properties.put("downloadableSize", downloadableSize);
    properties.put("bbox", bbox);

    imageJSON.put("properties", properties);
    return imageJSON;
  }

  private static String getGeoImageFileName(String geoImageId) {
    // Adds ".mbtiles" to the download id, giving the file name checked in the download queue and
    // deleted by deleteLocalData.
    return "geoimage-" + geoImageId + ".mbtiles";
  }

  private static String getDownloadId(String geoImageId) {
    // The same string is the coverage source name that getList checks to set isLocal.
    return "geoimage-" + geoImageId;
  }

  public IJSONObject checkDownloads() {
    IJSONObject info = RuntimeProperties.getJSONProvider().getJSONObject();

    // Blocks until the update stream emits, then reports the remaining files, bytes and failure
    // count for geoimage downloads only.
    DownloadUpdate groupUpdate = tileDownloaderProvider.get().getUpdates().blockingFirst();
    info.put("files", groupUpdate.getFilesRemaining(Download.TYPE_GEOIMAGE));
    info.put("bytes", groupUpdate.getBytesRemaining(Download.TYPE_GEOIMAGE));
    info.put("failures", groupUpdate.getFailureCount(Download.TYPE_GEOIMAGE));

    return info;
  }
}
