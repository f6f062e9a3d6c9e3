/*
 * The test fills one DownloadUpdate with two download types and checks that each per-type query
 * adds up only that type's triplet, while TYPE_ANY adds up every type.
 */
package org.welvavio.offline.model;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.welvavio.base.util.Triplet;

public class DownloadUpdateTest {

	@Test
	public void countsPerTypeAndForAnyType() {
		Map<String, Triplet<Integer, Long, Integer>> progress = new HashMap<String, Triplet<Integer, Long, Integer>>();
		progress.put(Download.TYPE_OFFLINE_TILES, new Triplet<Integer, Long, Integer>(2, 300L, 1));
		progress.put(Download.TYPE_GEOIMAGE, new Triplet<Integer, Long, Integer>(1, 50L, 0));
		DownloadUpdate update = new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED, progress, "geoimage-abc.mbtiles");

		assertEquals(Download.TYPE_GEOIMAGE, update.getFileType());
		assertEquals(2, update.getFilesRemaining(Download.TYPE_OFFLINE_TILES));
		// TYPE_ANY adds the first values of both triplets: 2 + 1 = 3 files.
		assertEquals(3, update.getFilesRemaining(Download.TYPE_ANY));
		// 300 + 50 = 350 bytes.
		assertEquals(350L, update.getBytesRemaining(Download.TYPE_ANY));
		assertEquals(1, update.getFailureCount(Download.TYPE_ANY));
		// The waiting count is max(0, 3 - 1) = 2.
		assertEquals(2, update.getWaitingCount(Download.TYPE_ANY));
		// A null progress map selects nothing, so every count is 0.
		assertEquals(0, new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS, null, null).getFilesRemaining(Download.TYPE_ANY));
		assertEquals(Download.TYPE_OFFLINE_TILES, new Download("topo/x", "topo-30m-34-118-2.mbtiles", 5, "A1", 0).getType());
	}
}
