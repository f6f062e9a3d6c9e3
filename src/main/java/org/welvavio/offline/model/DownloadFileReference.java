package org.welvavio.offline.model;

/**
 * A file to download: its id (the file name, e.g. "topo-30m-34-118-2.mbtiles" or
 * "geoimage-abc") and its size in megabytes. Read from request JSON by Gson.
 */
public class DownloadFileReference {
	public String id;
	public int size;

	public DownloadFileReference() { }

	public DownloadFileReference(String id, int size) {
		this.id = id;
		this.size = size;
	}
}
