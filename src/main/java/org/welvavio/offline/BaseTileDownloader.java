/*
 * Keeps a persistent queue of tile files to download, gives each a signed URL fetched from the API
 * and passes it to a subclass's native downloader, then handles that downloader's progress, finish
 * and failure events. The queue list and its lowercase-name index are loaded lazily from a DAO
 * setting, guarded by queueLock, and rewritten in full after every change. Progress totals go out
 * through a BehaviorSubject, so late subscribers still see the latest state. Finished downloads
 * leave the queue only when native events reach updateHandler.
 */
package org.welvavio.offline;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.UsageQuota;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.NativeDownloadUpdate;
import org.welvavio.offline.model.TileFileName;

public abstract class BaseTileDownloader implements TileDownloader {
	
	public static final String DOWNLOADS_KEY = "downloads_queue";
	
	/**
	 * Gson needs this captured generic type to rebuild a List<Download> rather than a list of
	 * maps.
	 */
	public static final Type DOWNLOAD_LIST_TYPE = new TypeToken<List<Download>>(){}.getType();

	/**
	 * Takes the account of the last download loaded or queued.
	 */
	protected String accountId;
	
	private LocalTileProvider tileStore;
	
	private final APIClient apiClient;

	private final SQLiteDAO dao;

	protected final ILogger logger;
	
	protected BaseTileDownloader(LocalTileProvider tileStore, APIClient apiClient, SQLiteDAO dao, ILogger logger) {
		this.tileStore = tileStore;
		this.apiClient = apiClient;
		this.dao = dao;
		this.logger = logger;
	}

	/**
	 * Starts with an empty progress map, so subscribers get a state at once, before anything is
	 * queued.
	 */
	protected BehaviorSubject<DownloadUpdate> subject = BehaviorSubject.createDefault(new DownloadUpdate(
		DownloadUpdate.UPDATE_TYPE_PROGRESS,
		new HashMap<>(),
		null
	));

	private List<Download> queue;

	private final Object queueLock = new Object();
	
	/**
	 * Keyed by lowercased file name so duplicate detection ignores case; changed together with
	 * queue under queueLock.
	 */
	private Map<String, Download> fileLookup = new HashMap<String, Download>();
	
	private Gson gson = new Gson();
	
	public  Observable<DownloadUpdate> getUpdates() {
		return subject;
	}

	/**
	 * Sends the bounds as a JSON array to the tile endpoint for the offline account and returns
	 * the response body, or null when the network request fails.
	 */
	@Override
	public IJSONObject getDownloadableTiles(int[] bounds) {
		try {
			dao.open();
			UserAccount account = dao.getOfflineAccount();
			dao.close();

			IJSONArray boundsArray = RuntimeProperties.getJSONProvider().getJSONArray();
			for(int i : bounds) {
				boundsArray.add(i);
			}

			IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
			json.put("bounds", boundsArray);

			return apiClient.request(account,
									 "GET",
									 "/offline/boundedGlobalTiles",
									 json).getSecond();
		} catch (NetworkFailureException e) {
			logger.e("Failed to get downloadable tiles", e);
			return null;
		}
	}
	
	/**
	 * Builds quota, network and storage entries. network is 10 when the quota request succeeded
	 * and 0 when it failed. storage reports the first usage entry in decimal megabytes, so
	 * 64,000,000,000 total bytes become 64000, or zeros when there is no entry.
	 */
	@Override
	public IJSONObject getLimits() {
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		dao.open();
		UserAccount account = dao.getOfflineAccount();
		dao.close();
		try {
			result.put("quota", apiClient.request(account, "GET", "/api/v1/acct/"+ account.getId() + "/mbtiles/quotawarning", null).getSecond());
			result.put("network", 10);
		} catch (NetworkFailureException e) {
			logger.w(e.toString());
			result.put("network", 0);
		}
		
		UsageQuota[] storages = tileStore.getStorageUsage();
		IJSONObject storage = RuntimeProperties.getJSONProvider().getJSONObject();
		if(storages.length > 0) {
			storage.put("total", storages[0].getTotal()/1000/1000);
			storage.put("used", storages[0].getUsed()/1000/1000);
		} else {
			storage.put("total", 0);
			storage.put("used", 0);			
		}
		result.put("storage", storage);
		
		return result;
	}
	
	@Override
	public void queueDownloads(List<DownloadFileSize> fileNames, String accountId) {
		queueDownloads(fileNames, accountId, true);
	}
	
	/**
	 * A file whose lowercased name is already queued is skipped, so queuing the same list twice
	 * adds nothing. Sizes arrive in megabytes and are stored as bytes, so 3 becomes 3,000,000.
	 */
	public void queueDownloads(List<DownloadFileSize> fileNames, String accountId, boolean startInBackground) {
		lazyLoadQueue();
		logger.i("Queuing " + fileNames.size() + " new tile downloads");
		int oldQueueSize;
		int newQueueSize;
		synchronized (queueLock) {
			oldQueueSize = queue.size();

			for(int i = 0; i < fileNames.size(); i++) {
				DownloadFileSize dfs = fileNames.get(i);
				String fileName = dfs.id;
				if (!fileLookup.containsKey(fileName.toLowerCase())) {
					TileFileName name = TileFileName.parse(fileName);
					long sizeBytes = dfs.size * 1000 * 1000;
					Download download = new Download(name.getS3Path(), name.getName(), sizeBytes, accountId, System.currentTimeMillis());
					this.accountId = accountId;

					queue.add(download);
					fileLookup.put(download.fileName.toLowerCase(), download);

					download.bytesRemaining = sizeBytes;
				}
			}

			newQueueSize = queue.size();
			commitQueueNoLock();
		}

		logger.i("Finished queuing " + (newQueueSize - oldQueueSize) + " files");

		// Only the change from an empty to a nonempty queue emits here.
		if(oldQueueSize == 0 && newQueueSize > 0) {
			this.sendUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS);
		}

		if(startInBackground) {
			startDownloadsAsync();
		}
	}
	
	public void startDownloadsAsync() {
		// Start a new thread to queue new files to the OS downloader
		new Thread() {
			public void run() {
				startDownloads();
			}
		}.start();
	}

	/**
	 * Holding startLock lets only one pass run at a time, so the same download is never handed
	 * over twice. queueLock is held only while taking the snapshot, so the network calls below
	 * don't block queue edits.
	 */
	public void startDownloads() {
		lazyLoadQueue();

		synchronized (startLock) {
			// Populate list of downloads to start
			List<Download> pendingQueue = new ArrayList<Download>();

			synchronized (queueLock) {
				for (Download download : queue) {
					if (download.inProgress) {
						continue;
					}

					// Clearing the old failure makes a retried download count as pending again in
					// the sendUpdate totals.
					download.lastFailure = null;
					pendingQueue.add(download);
				}
			}

			for(Download download : pendingQueue) {

				// Step 1: Get/refresh signed url from welvavio
				if(download.signedUrl == null || download.signedExpires < ((System.currentTimeMillis() / 1000L) + 5 * 60)) {
					// The URL is refreshed when it is missing or expires within five minutes. With
					// the clock at 1,000 s and an expiry of 1,200 s, 1,200 < 1,300, so a new URL
					// is fetched.
					logger.i("Getting download URL for " + download.fileName);
					if(!updateDownloadUrl(download)) {
						continue;
					}
					logger.i("Got download URL: " + download.signedUrl);
				}

				// Step 2: Queue file to download using native download manager
				synchronized (queueLock) {
					// Confirm this wasn't removed from the queue while updating download URL
					if (!fileLookup.containsKey(download.fileName.toLowerCase())) {
						logger.i("Download " + download.fileName + " was removed from queue while updating URL");
						continue;
					}
				}

				// Progress restarts from the full size before the native downloader starts
				// reporting.
				download.bytesRemaining = download.size;
				this.addNativeDownload(download.signedUrl, "");
				download.inProgress = true;

				sendUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS);
			}
		}
	}
	/**
	 * All instance field initializers run before the constructor body, so this lock exists before
	 * startDownloads can run even though it is declared after it.
	 */
	private final Object startLock = new Object();

	/**
	 * updateHandler later matches native events back to the download by this signed URL.
	 */
	protected abstract void addNativeDownload(String url, String destination);
	
	/**
	 * Drops every queued download and its stored copy, then publishes an empty progress state; it
	 * does not stop transfers already handed to the native downloader.
	 */
	public void cancel() {
		lazyLoadQueue();
		synchronized (queueLock) {
			queue.clear();
			commitQueueNoLock();
			fileLookup.clear();
			subject.onNext(new DownloadUpdate(
					DownloadUpdate.UPDATE_TYPE_PROGRESS,
					new HashMap<>(),
					null
			));
		}
	}
	
	/**
	 * Deletes each listed file by id, then resets the store once after all the deletions.
	 */
	@Override
	public void deleteTiles(List<DownloadFileSize> fileNames) {
		for(int i = 0; i < fileNames.size(); i++) {
			tileStore.deleteFile(fileNames.get(i).id);
		}
		tileStore.reset();
	}
	
	/**
	 * Matches fileName exactly, so a name that differs only in case returns null here, though
	 * fileLookup would treat it as the same file.
	 */
	@Override
	public Download getQueuedFile(String fileName) {
		synchronized (queueLock) {
			for(Download download : queue) {
				if(download.fileName.equals(fileName)) {
					return download;
				}
			}
			return null;
		}
	}
	
	/**
	 * Asks the sign endpoint for the download's account to sign download.url, and stores the
	 * result with a local 24-hour expiry. A null response or a network failure increments
	 * failures, but only the network case sets lastFailure. The queue is saved either way, and the
	 * method returns true only when a URL was stored.
	 */
	protected boolean updateDownloadUrl(Download download) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("key", download.url);
		
		boolean success = false;
		
		try {
			dao.open();
			UserAccount account = dao.getOfflineAccount();
			dao.close();

			IJSONObject urls = apiClient.request(account,
					"GET",
					"/api/v1/acct/" + download.accountId + "/mbtiles/sign",
					json).getSecond();

			synchronized (queueLock) {
				if(urls != null) {
					download.signedUrl = urls.getString("url");
					download.signedExpires = (System.currentTimeMillis() / 1000) + 24*60*60;
					success = true;
				} else {
					download.failures++;
				}

				commitQueueNoLock();
			}
		} catch (NetworkFailureException e) {
			e.printStackTrace();

			synchronized (queueLock) {
				download.failures++;
				download.lastFailure = "Could not get signed url: " + e.getMessage();
				commitQueueNoLock();
			}
		}
		
		return success;
	}

	public String getQueueJson() {
		lazyLoadQueue();
		synchronized (queueLock) {
			return gson.toJson(queue);
		}
	}

	/**
	 * The download leaves the queue before its file is copied into the tile store, and the
	 * temporary file is deleted afterwards. Exceptions reach updateHandler, which records them as
	 * a failure.
	 */
	private void finalizeDownload(Download download, String localPath) throws Exception {
		logger.i("Finalizing download for " + download.fileName);

		synchronized (queueLock) {
			// Remove from queue
			queue.remove(download);
			fileLookup.remove(download.fileName.toLowerCase());
			commitQueueNoLock();
		}

		// Add to store
		tileStore.copyNewFile(download.fileName, localPath);

		// Delete downloaded file
		new File(localPath).delete();
	}

	/**
	 * Finds the queued download whose signed URL equals the event URL and records its bytes
	 * remaining. It finalizes the download or records a failure, then publishes totals, and adds a
	 * queue-finished event when no pending files remain and the update type is nonzero.
	 */
	protected Consumer<NativeDownloadUpdate> updateHandler = new Consumer<NativeDownloadUpdate>() {

		@Override
		public void accept(final NativeDownloadUpdate update) {
			int updateType = DownloadUpdate.UPDATE_TYPE_PROGRESS;

			logger.d(update.toString());
			Download download = null;

			synchronized (queueLock) {
				for (int j = 0; j < queue.size(); j++) {
					String baseUrl = queue.get(j).signedUrl;
					if (baseUrl != null && baseUrl.equals(update.url)) {
						download = queue.get(j);
						break;
					}
				}
			}

			if (download == null) {
				logger.i("Received update for unknown URL ("+ update.type + "/" + update.data + ") " + update.url);
				return;
			}

			download.bytesRemaining = update.bytesRemaining;

			// 1 = finished, 2 = failed
			if (update.type == 1) {
				try {
					finalizeDownload(download, update.data);
					updateType = DownloadUpdate.UPDATE_TYPE_FILE_FINISHED;
				} catch (Exception e) {
					handleFailedFile(download, e.getMessage());
				}
			} else if (update.type == 2) {
				handleFailedFile(download, update.data);
			}

			// Don't count failures in this total
			Triplet<Integer, Long, Integer> totals = sendUpdate(updateType, download.fileName);

			if (totals.getFirst() == 0 && updateType != 0) {
				sendUpdate(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
			}
		}
	};

	/**
	 * Each failure marks the download as not in progress, so the next startDownloads retries it.
	 * At the fifth failure it is removed from the queue instead.
	 */
	private void handleFailedFile(Download download, String reason) {
		synchronized (queueLock) {
			download.failures++;
			download.lastFailure = reason;
			download.inProgress = false;
			if (download.failures >= 5) {
				queue.remove(download);
			}
			commitQueueNoLock();
		}
	}
	
	private Triplet<Integer, Long, Integer> sendUpdate(int type) {
		return sendUpdate(type, null);
	}

	/**
	 * Groups the queue by download type into (pending, bytes remaining, failed), where a nonempty
	 * lastFailure counts a download as failed rather than pending. Two downloads of one type with
	 * 100 and 50 bytes left, the second failed, give (1, 150, 1). The returned triplet holds the
	 * TYPE_ANY totals of the built update.
	 */
	private Triplet<Integer, Long, Integer> sendUpdate(int type, String updatedFile) {
		HashMap<String, Triplet<Integer, Long, Integer>> progress = new HashMap<String, Triplet<Integer, Long, Integer>>();
		synchronized (queueLock) {
			for (Download download : queue) {
				Triplet<Integer, Long, Integer> cur = progress.get(download.getType());
				if (cur == null) {
					cur = new Triplet<Integer, Long, Integer>(0, 0L, 0);
				}
				int failed = 0;
				if (StringUtils.isNotEmpty(download.lastFailure)) {
					failed = 1;
				}
				progress.put(download.getType(), new Triplet<Integer, Long, Integer>(cur.getFirst() + 1 - failed, cur.getSecond() + download.bytesRemaining, cur.getThird() + failed));
			}
		}
		DownloadUpdate update = new DownloadUpdate(type, progress, updatedFile);
		subject.onNext(update);
		return new Triplet<Integer, Long, Integer>(update.getFilesRemaining(Download.TYPE_ANY), update.getBytesRemaining(Download.TYPE_ANY), update.getFailureCount(Download.TYPE_ANY));
	}
	
	/**
	 * The unlocked check skips queueLock on every call after loading. A missing setting parses as
	 * an empty list.
	 */
	private void lazyLoadQueue() {
		if(queue != null) return;
		
		synchronized (queueLock) {
			// Check again because another thread may have loaded the queue while we were waiting for the lock
			if(queue != null) return;
			
			queue = gson.fromJson(dao.getSetting(DOWNLOADS_KEY, "[]"), DOWNLOAD_LIST_TYPE);
			for(Download download : queue) {
				fileLookup.put(download.fileName.toLowerCase(), download);
				accountId = download.accountId;
			}
		}
	}
	
	/**
	 * The caller must already hold queueLock, because this serializes the live queue; each call
	 * rewrites the whole stored list.
	 */
	private void commitQueueNoLock() {
		dao.open();
		dao.putSetting(DOWNLOADS_KEY, gson.toJson(queue));
		dao.close();
	}
}
