package org.welvavio.offline.model;

/**
 * The name the older tile downloader uses for a DownloadFileReference.
 */
public class DownloadFileSize extends DownloadFileReference {

	public DownloadFileSize() { }

	public DownloadFileSize(String id, int size) {
		super(id, size);
	}
}
