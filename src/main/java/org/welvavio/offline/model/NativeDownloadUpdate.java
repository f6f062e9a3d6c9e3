package org.welvavio.offline.model;

/**
 * A progress report of one native download: type 0 progress, 1 finished (data is the local
 * file's path), 2 failed (data is the reason).
 */
public class NativeDownloadUpdate {
	public final int type;
	public final String url;
	public final long bytesRemaining;
	public final String data;

	public NativeDownloadUpdate(int type, String url, long bytesRemaining, String data) {
		this.type = type;
		this.url = url;
		this.bytesRemaining = bytesRemaining;
		this.data = data;
	}

	@Override
	public String toString() {
		return "NativeDownloadUpdate[" + type + ", " + url + ", " + bytesRemaining + ", " + data + "]";
	}
}
