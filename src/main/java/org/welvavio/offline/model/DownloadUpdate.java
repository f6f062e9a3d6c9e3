package org.welvavio.offline.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welvavio.base.WithId;
import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.Triplet;

/**
 * A snapshot of the download queue: per download type, (files remaining, bytes remaining,
 * failed files). Failed files are not counted as remaining but their bytes are. Queries for
 * Download.TYPE_ANY add up every type.
 */
public class DownloadUpdate {
	public static final int UPDATE_TYPE_PROGRESS = 0;
	public static final int UPDATE_TYPE_FILE_FINISHED = 1;
	public static final int UPDATE_TYPE_QUEUE_FINISHED = 2;

	private final int type;
	private final Map<String, Triplet<Integer, Long, Integer>> progress;
	/**
	 * The file this update is about, if any.
	 */
	public final String fileName;
	/**
	 * Downloads to queue again: id and URL.
	 */
	public final List<WithId<String>> retries = new ArrayList<WithId<String>>();

	public DownloadUpdate(int type, Map<String, Triplet<Integer, Long, Integer>> progress, String fileName) {
		this.type = type;
		this.progress = progress;
		this.fileName = fileName;
	}

	public int getType() {
		return type;
	}

	/**
	 * The type of the file this update is about, null without one.
	 */
	public String getFileType() {
		return Download.typeOfFile(fileName);
	}

	public int getFilesRemaining(String type) {
		int total = 0;
		for (Triplet<Integer, Long, Integer> t : select(type)) total += t.getFirst();
		return total;
	}

	public long getBytesRemaining(String type) {
		long total = 0;
		for (Triplet<Integer, Long, Integer> t : select(type)) total += t.getSecond();
		return total;
	}

	public int getFailureCount(String type) {
		int total = 0;
		for (Triplet<Integer, Long, Integer> t : select(type)) total += t.getThird();
		return total;
	}

	/**
	 * Files are downloaded one at a time, so all remaining files but one are waiting.
	 */
	public int getWaitingCount(String type) {
		return Math.max(0, getFilesRemaining(type) - 1);
	}

	/**
	 * For example "2 files (1.5 MB) remaining, 1 failed"; "Downloads complete" when nothing is
	 * left.
	 */
	public String getProgressText(String type) {
		int files = getFilesRemaining(type);
		int failures = getFailureCount(type);
		String text = files == 0 ? "Downloads complete"
				: files + (files == 1 ? " file (" : " files (") + Formatting.humanReadableBytes(getBytesRemaining(type)) + ") remaining";
		if (failures > 0) text += ", " + failures + " failed";
		return text;
	}

	private List<Triplet<Integer, Long, Integer>> select(String type) {
		List<Triplet<Integer, Long, Integer>> selected = new ArrayList<Triplet<Integer, Long, Integer>>();
		if (progress == null) return selected;
		for (Map.Entry<String, Triplet<Integer, Long, Integer>> e : progress.entrySet()) {
			if (Download.TYPE_ANY.equals(type) || e.getKey().equals(type)) selected.add(e.getValue());
		}
		return selected;
	}
}
