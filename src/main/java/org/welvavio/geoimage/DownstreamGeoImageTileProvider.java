package org.welvavio.geoimage;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * The tiles of geoimages (the "geoimage" tile source): from the image's downloaded file when it
 * is saved to the device, else from the backend's /geoimage/{id}/{z}/{x}/{y}.png for the
 * signed-in account.
 */
@Singleton
public class DownstreamGeoImageTileProvider {
  private final ImageProvider imageProvider;
  private final TileProvider tileProvider;
  private final LocalTileProvider localTiles;
  private final APIClientProvider apiClientProvider;
  private final SQLiteDAO dao;

  @Inject
  public DownstreamGeoImageTileProvider(ImageProvider imageProvider, TileProvider tileProvider, LocalTileProvider localTiles,
                                        APIClientProvider apiClientProvider, SQLiteDAO dao) {
    this.imageProvider = imageProvider;
    this.tileProvider = tileProvider;
    this.localTiles = localTiles;
    this.apiClientProvider = apiClientProvider;
    this.dao = dao;
  }

  public DownstreamGeoImageTileProvider(ComponentMap map) {
    this(map.get(ImageProvider.class), map.get(TileProvider.class), map.get(LocalTileProvider.class),
        (APIClientProvider) map.get(IAPIClientProvider.class), (SQLiteDAO) map.get(ICommonDAO.class));
  }

  /**
   * @param id           the geoimage's backend id
   * @param scale        2 or more for a high-density tile
   * @param showOriginal whether the backend is to send the image as uploaded, not as adjusted
   * @return the tile, or null where there is none
   */
  public TileImage getGeoImageTile(String id, int x, int y, int z, float scale, boolean showOriginal) throws IOException {
    byte[] bytes = localTiles.get(LocalTileProvider.getGeoImageSourceName(id), z, x, y);
    if (bytes == null) {
      dao.open();
      boolean signedIn;
      try {
        signedIn = dao.getOfflineAccount() != null;
      } finally {
        dao.close();
      }
      if (!signedIn) {
        return null;
      }
      try {
        bytes = tileProvider.getRemoteImageBytes("{U}/geoimage/" + id + "/" + z + "/" + x + "/" + y + ".png" + (showOriginal ? "?original=true" : ""), 0, false, true);
      } catch (IOException e) {
        return null;
      }
    }
    TileImage tile = imageProvider.getTile(bytes);
    return tile == null ? null : TileImage.ensureDPI(tile, scale > 1);
  }
}
