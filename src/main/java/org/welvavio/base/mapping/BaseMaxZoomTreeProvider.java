/*
 * Finds out whether map tiles exist at a zoom level by asking getMaxZoom, and keeps local copies
 * of zoom-tree files per map alias and subsource. getZoomTreePath looks in an in-memory map, then
 * on disk, then downloads. Downloads go to a .tmp file first, and the file's MD5 is sent as an
 * ETag so an unchanged tree gives a 304 and is not fetched again. The static map and its lock are
 * shared by all instances, and maybeUpdateZoomTrees forces a refresh for every offline source.
 */
package org.welvavio.base.mapping;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.common.util.CommonMath;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LogFactory;

public abstract class BaseMaxZoomTreeProvider implements MaxZoomTreeProvider {

  protected static final ILogger logger = LogFactory.getLogger(BaseMaxZoomTreeProvider.class);

  public static final int BUFFER_SIZE = 8192;
  private static final String ZOOM_TREE_FILENAME = "zoom_tree.sqlite";

  /**
   * Maps (alias, subsource) to (canonical file path, MD5 hex of that file); it is static, so it is
   * shared by all subclasses, and it is only touched inside synchronized blocks.
   */
  private static final Map<Pair<String, String>, Pair<String, String>> zoomTreeDataMap = new HashMap<>();

  private final LocalFileProvider fileProvider;

  public BaseMaxZoomTreeProvider(LocalFileProvider fileProvider) {
    this.fileProvider = fileProvider;
  }

  @Override
  public boolean allNeighborsPresent(int zoom, int x, int y, boolean strict, String alias, String cfg)
      throws MaxZoomTreeParseException {
    x = WebMercator.wrapTileIndex(x, zoom);
    y = WebMercator.wrapTileIndex(y, zoom);

    // If data here stops below the requested zoom, the test moves to that zoom; for example zoom
    // 12 with max zoom 10 gives upscale 2, so x 1000 becomes 250.
    int upscale = zoom - getMaxZoom(alias, cfg, zoom, x, y);
    if (upscale > 0) {
      zoom = zoom - upscale;
      x = x >> upscale;
      y = y >> upscale;
    }

    int required;
    int found = 0;
    int running_out = 0;

    int max = 1 << zoom;
    if (strict) {
      max = max << 1;
      // Check the 4x4 block of child tiles around this tile at the next zoom level
      for (int idx = -1; idx <= 2; idx++) {
        for (int idy = -1; idy <= 2; idy++) {
          // Strict mode scans the 4x4 block at zoom+1 around children 2x..2x+1; the inner 2x2 are
          // this tile's own children and set found, while the 12 ring cells count in running_out,
          // so all 12 must exist.
          if (getMaxZoom(alias, cfg, zoom + 1, CommonMath.positiveModulo((2 * x + idx), max),
              CommonMath.positiveModulo((2 * y + idy), max)) >= zoom + 1) {
            if (idx != -1 && idx != 2 && idy != -1 && idy != 2) {
              found = 1;
            } else {
              running_out++;
            }
          }
        }
      }
      required = 12;
    } else {
      required = 0;
    }

    // Fall back to the 8 direct neighbors at the current zoom level
    if (!strict || found == 0) {
      max = 1 << zoom;
      for (int idx = -1; idx <= 1; idx++) {
        for (int idy = -1; idy <= 1; idy++) {
          // Indices are wrapped with positiveModulo, so at x 0 the left neighbour is max-1.
          if ((idx != 0 || idy != 0) && getMaxZoom(alias, cfg, zoom, CommonMath.positiveModulo((x + idx), max),
              CommonMath.positiveModulo((y + idy), max)) >= zoom) {
            running_out++;
          }
        }
      }
      required = 8;
    }

    // Non-strict mode passes only when all 8 neighbours exist; strict mode passes when running_out
    // reaches the required count.
    if (running_out < required) {
      return false;
    } else {
      return true;
    }
  }

  private String getZoomTreeUrl(String base, String subsource) {
    return getZoomTreeUrl(RuntimeProperties.getMapSourceByAlias(base), subsource);
  }

  private String getZoomTreeUrl(MapSource base, String subsource) {
    if (base == null) return null;
    String zoomTreeURL;
    // A downstream node fetches from the upstream server with slashes in subsource turned into
    // underscores, e.g. alias topo and subsource a/b give /zoomtree/topo/a_b; the upstream node
    // asks LayerManager instead.
    if (!RuntimeProperties.isUpstream()) {
      zoomTreeURL = RuntimeProperties.getUpstreamServer() + "/zoomtree/" + base.getAlias();
      if (subsource != null) {
        zoomTreeURL = zoomTreeURL + "/" + subsource.replaceAll("/", "_");
      }
    } else {
      zoomTreeURL = LayerManager.getZoomTreeURL(base, subsource, ZOOM_TREE_FILENAME);
    }
    return zoomTreeURL;
  }

  @Override
  public String getZoomTreePath(String alias, String subsource, boolean forceUpdate) {
    Pair<String, String> key = new Pair<>(alias, subsource);
    synchronized (zoomTreeDataMap) {
      Pair<String, String> fileData = zoomTreeDataMap.get(key);
      // A cached entry whose file has been deleted is dropped so it is looked up again.
      if (fileData != null && !new File(fileData.getFirst()).exists()) {
        zoomTreeDataMap.remove(key);
        fileData = null;
      }
      if (fileData == null || forceUpdate) {
        MapSource mapSource = RuntimeProperties.getMapSourceByAlias(alias);
        if (mapSource == null) return null;
        String zoomTreeFilename;
        if (subsource == null) {
          zoomTreeFilename = alias + "_" + ZOOM_TREE_FILENAME;
        } else {
          // For example alias topo and subsource a/b give topo_a_b_zoom_tree.sqlite.
          zoomTreeFilename = alias + "_" + subsource.replace("/", "_") + "_" + ZOOM_TREE_FILENAME;
        }

        if (fileData == null) {
          fileData = getZoomTreeDataFromFileSystem(zoomTreeFilename);
        }
        // A forced update still downloads when a disk copy exists, so that copy's hash can serve
        // as the ETag.
        if (forceUpdate || fileData == null) {
          String zoomTreeUrl  = getZoomTreeUrl(mapSource, subsource);
          if(zoomTreeUrl != null) fileData = saveZoomTree(zoomTreeUrl, zoomTreeFilename, fileData);
        }
        // On failure nothing is cached, so the next call tries again.
        if (fileData == null) return null;
        zoomTreeDataMap.put(key, fileData);

      }
      return fileData.getFirst();
    }
  }

  private String getFileMD5(File file) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] bytes = new byte[BUFFER_SIZE];
      // Reading to end of stream through DigestInputStream feeds every byte into the digest; the
      // read data itself is discarded.
      try (InputStream inputStream = new FileInputStream(file);
          DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest)) {
        while (-1 != digestInputStream.read(bytes, 0, BUFFER_SIZE)) ;
      }

      byte[] md5 = digest.digest();
      return Hash.hexEncode(md5, false);
    } catch (IOException | NoSuchAlgorithmException ioe) {
      logger.e("Exception getting file MD5" , ioe);
      return null;
    }
  }

  private Pair<String, String> getZoomTreeDataFromFileSystem(String zoomTreeFilename) {
    // Only the first tile storage folder is used; the returned hash is null if hashing failed.
    File toDir = fileProvider.getTileStorageFolders().get(0);
    if (toDir == null) return null;
    File zoomTreeFile = new File (toDir, zoomTreeFilename);
    if(!zoomTreeFile.exists()) return null;

    String zoomTreePath;
    try  {
      zoomTreePath =zoomTreeFile.getCanonicalPath();
      String fileHash = getFileMD5(zoomTreeFile);
      return new Pair<>(zoomTreePath, fileHash);
    } catch (IOException ioe) {
      return null;
    }

  }

  private Pair<String, String> saveZoomTree(String zoomTreeUrl, String zoomTreeFilename, Pair<String, String> currentFileData) {
    File tmpFile = null;
    try {
      boolean isNewVersion;
      File toDir = fileProvider.getTileStorageFolders().get(0);
      String filePath = new File(toDir, zoomTreeFilename).getCanonicalPath();
      tmpFile = new File(filePath + ".tmp");
      // Make certain that we erase partial zoom trees if the JVM exits abnormally
      tmpFile.deleteOnExit();
      try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
        // The current hash, if any, becomes the ETag, so an unchanged tree returns false and
        // nothing is copied.
        isNewVersion = maybeUpdateZoomTree(zoomTreeUrl, outputStream, currentFileData != null ?
            currentFileData.getSecond() :
            null);
      } catch (Exception e) {
        // If an exception is thrown, make sure the temp file is cleaned up and keep the current data
        if (tmpFile.exists()) tmpFile.delete();
        // On a failed download the old file data is kept and returned unchanged.
        return currentFileData;
      }
      if (!isNewVersion) {
        if (tmpFile.exists()) tmpFile.delete();
        return currentFileData;
      }

      if (tmpFile.exists()) {
        tmpFile = new File(tmpFile.getCanonicalPath());
        File targetFile = new File(toDir, zoomTreeFilename);
        if (!targetFile.equals(tmpFile)) {
          if (targetFile.exists()) targetFile.delete();
          // The target is deleted and replaced by a copy of the temp file, and the pair is rebuilt
          // with the new hash.
          FileUtils.copyFile(tmpFile, targetFile);
          currentFileData = new Pair<>(targetFile.getCanonicalPath(), getFileMD5(targetFile));
        }
      }
    } catch (IOException ioe) {
      logger.e("Exception saving zoom tree", ioe);
      return currentFileData;
    } finally {
      // guarantee the tmp file is removed whether we succeeded in saving it or not
      if (tmpFile != null && tmpFile.exists()) tmpFile.delete();
    }
    return currentFileData;
  }

  private boolean maybeUpdateZoomTree(String zoomTreeUrl, OutputStream outputStream, String eTag) throws IOException {
    byte[] buffer;
    int bytesRead;

    if (zoomTreeUrl == null) throw new IOException("null zoom tree url");

    HttpURLConnection connection = RequestUtil.open(zoomTreeUrl);
    if (eTag != null) {
      // The ETag is sent in double quotes, as the If-None-Match header requires.
      connection.addRequestProperty("If-None-Match", "\"" + eTag + "\"");
    }
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    // A 304 returns false before anything is written; other error codes make getInputStream throw,
    // which is rethrown as IOException.
    if (connection.getResponseCode() == 304) return false;

    try (InputStream inputStream = connection.getInputStream(); BufferedInputStream bis = new BufferedInputStream(inputStream)) {
      buffer = new byte[BUFFER_SIZE];
      while ((bytesRead = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    return true;
  }

  @Override
  public void saveZoomTreeToStream(String alias, String subsource, OutputStream outputStream) throws MaxZoomTreeParseException {
    // No ETag is passed, so the full tree is always written to the stream.
    String zoomTreeUrl = getZoomTreeUrl(alias, subsource);
    try {
      maybeUpdateZoomTree(zoomTreeUrl, outputStream, null);
    } catch (IOException io ) {
      throw new MaxZoomTreeParseException(io.getMessage());
    }
  }

  @Override
  public void maybeUpdateZoomTrees() {
    for (MapSource mapSource : RuntimeProperties.getMapSources()) {
      OfflineMapSource offlineMapSource = OfflineMapSource.getOfflineMapSourceForAlias(mapSource.getAlias());
      // Sources without an offline entry or zoom-tree alias are skipped.
      if (offlineMapSource == null|| offlineMapSource.getZoomTreeAlias() == null) continue;
      getZoomTreePath(offlineMapSource.getZoomTreeAlias(), offlineMapSource.getZoomTreeCfg(), true);
    }
  }
}
