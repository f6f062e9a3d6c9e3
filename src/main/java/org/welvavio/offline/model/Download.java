package org.welvavio.offline.model;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * One queued file download, kept as JSON (by Gson) in the download queue. Sizes are in bytes;
 * signedExpires is in epoch seconds.
 */
public class Download {
	/**
	 * Matches every type in DownloadUpdate's per-type queries.
	 */
	public static final String TYPE_ANY = "any";
	public static final String TYPE_OFFLINE_TILES = "tiles";
	public static final String TYPE_GEOIMAGE = "geoimage";

	public String id;
	public String type;
	public String url;
	public String fileName;
	public String signedUrl;
	public String accountId;
	public String lastFailure;
	public long size;
	public long bytesRemaining;
	public long signedExpires;
	public long queued;
	public boolean inProgress;
	public int failures;

	public Download() { }

	/**
	 * The id starts as the file name.
	 */
	public Download(String url, String fileName, long size, String accountId, long queued) {
		this.id = fileName;
		this.url = url;
		this.fileName = fileName;
		this.size = size;
		this.bytesRemaining = size;
		this.accountId = accountId;
		this.queued = queued;
	}

	/**
	 * The type given when queued, else the one the file name implies.
	 */
	public String getType() {
		return type != null ? type : typeOfFile(fileName);
	}

	/**
	 * geoimage files are named "geoimage-..."; every other file holds offline tiles.
	 */
	public static String typeOfFile(String fileName) {
		if (fileName == null) return null;
		return fileName.startsWith("geoimage-") ? TYPE_GEOIMAGE : TYPE_OFFLINE_TILES;
	}

	public IJSONObject toJSONProperties() {
		IJSONObject ret = RuntimeProperties.getJSONProvider().getJSONObject();
		ret.put("id", id);
		ret.put("type", getType());
		ret.put("fileName", fileName);
		ret.put("accountId", accountId);
		ret.put("size", size);
		ret.put("bytesRemaining", bytesRemaining);
		ret.put("queued", queued);
		ret.put("inProgress", inProgress);
		ret.put("failures", failures);
		ret.put("lastFailure", lastFailure);
		return ret;
	}
}
