package org.welvavio.compatibility;

import java.util.List;

import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

/**
 * The tiles kept on the device: downloaded map files, geo-images and the rolling tile cache.
 */
public interface LocalTileProvider {

	/** The map-source name of a downloaded geo-image. */
	static String getGeoImageSourceName(String geoImageId) {
		return "geoimage-" + geoImageId;
	}

	int getTileCount();

	IJSONObject getCoverage();

	long getCoverageTime();

	double[] getBounds();

	List<MapSource> getMapSources();

	MapSource getMapSourceForGeoImage(String name);

	boolean hasGeoImage(String name);

	/**
	 * @return the tile's bytes, or null when it is not stored here
	 */
	byte[] get(String layer, int zoom, int x, int y);

	void clearCache();

	void queueDownloads(List<DownloadFileReference> downloads, String callbackURL);

	QueueStatus getDownloadQueue();

	DownloadUpdate getLatestDownloadUpdate();

	UsageQuota[] getDownloadStorage();

	void putInCache(String key, byte[] bytes);

	Nullable<byte[]> getFromCache(String key);

	void deleteTiles(List<String> tileIDs);

	long getFileSize();

	void reset();

	void cancelDownloads();

	void retryDownloads(String callbackURL);

	/** The most tiles the rolling cache keeps; unlimited unless the store has a limit. */
	default int getMaxTileCount() {
		return Integer.MAX_VALUE;
	}

	/** Sets the rolling cache's limit, where the store has one. */
	default void setMaxTileCount(int maxTileCount) {
	}

	default UsageQuota[] getStorageUsage() {
		return getDownloadStorage();
	}
}
