/*
 * Runs a background loop that keeps backend media objects in step with the server and deletes
 * those that no map media refers to. Each round of doRun waits on monitor for timeToWait,
 * refreshes the network rule and maybe collects garbage. It then pushes pending metadata and
 * binaries and pulls unsynced metadata and binaries through the APIClientProvider. Other threads
 * steer the loop through shared flags: forceFullSync asks for another pass, backgroundSync stops
 * binary pulls, and foregroundSync wakes the wait at once. setApiClientProvider must be called
 * before a pass or a collection reaches the provider.
 */
package org.welvavio.common.admin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.MapMediaObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.util.AsyncTransactionalEngine;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamSettingsProvider;
import org.welvavio.offline.NetworkInformation;

public class APIMediaSyncThread extends AsyncTransactionalEngine {
  /**
   * Ten minutes in milliseconds, used after a pass with no failures or when there is no offline
   * account; SHORT_INTERVAL is one minute, used after any step fails or reports no update.
   */
  private static final int LONG_INTERVAL = 600000;
  private static final int SHORT_INTERVAL = 60000;
  // At most, check every 7d.
  private static final long GC_INTERVAL = 7L * 24L * 3600L * 1000L;

  /**
   * The last collection time is stored under this key as a decimal string of epoch milliseconds.
   */
  private static final String MAP_MEDIA_LAST_GC_KEY = "map_media_last_gc_ms";

  private final DownstreamSettingsProvider settingsProvider;
  private final NetworkInformation network;
  private final ILogger logger;
  private final SQLiteDAO sqLiteDAO;
  private APIClientProvider apiClientProvider;
  private final DownstreamBackendMediaService backendMediaService;

  /**
   * Lock and wait target for doRun; it is public so callers can notify it to cut the wait short,
   * as foregroundSync does.
   */
  public final Object monitor = new Object();
  private final AtomicBoolean isBackgrounded = new AtomicBoolean(false);

  // Next time the main loop runs, run a full sync.
  private AtomicBoolean runFullSync = new AtomicBoolean(false);
  /**
   * Set at the end of each pass and read by the next wait; it starts short so the first pass comes
   * after one minute.
   */
  private long timeToWait = SHORT_INTERVAL;

  /**
   * Cached result of the last maybeUpdateDataSyncState call; it stays true until the first pass
   * computes it.
   */
  private boolean shouldSyncData = true;

  public APIMediaSyncThread(DownstreamSettingsProvider settingsProvider, NetworkInformation network,
      SQLiteDAO sqLiteDAO, DownstreamBackendMediaService backendMediaService) {
    super("APIMediaSyncThread", sqLiteDAO);
    this.settingsProvider = settingsProvider;
    this.network = network;
    this.sqLiteDAO = sqLiteDAO;
    this.backendMediaService = backendMediaService;
    logger = LogFactory.getLogger(APIMediaSyncThread.class);
  }

  public void setApiClientProvider(APIClientProvider apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  public void forceFullSync() {
    runFullSync.set(true);
  }

  /**
   * Data sync is allowed on any network when the setting is exactly "any", and otherwise only when
   * the network is not cellular.
   */
  private boolean maybeUpdateDataSyncState() {
    boolean shouldSyncData =
        "any".equals(settingsProvider.getMediaSyncAllowedNetworks()) || !network.isCellular();
    this.shouldSyncData = shouldSyncData;
    return shouldSyncData;
  }

  public boolean shouldSyncAllData() {
    return shouldSyncData;
  }

  /**
   * Runs inside its own transaction. A missing setting counts as time 0, so the first call always
   * collects. A parse or delete failure is logged, and the transaction still closes in finally.
   */
  private void maybeCollectGarbage() {
    beginTransaction();
    try {
      String existingGC = sqLiteDAO.getSetting(MAP_MEDIA_LAST_GC_KEY);
      long lastGCTime = existingGC == null ? 0L : Long.parseLong(existingGC);
      long now = System.currentTimeMillis();
      if (now - lastGCTime > GC_INTERVAL) {
        collectGarbage();
        // The timestamp is written only after collection returns, so a failed run is tried again
        // on the next pass.
        sqLiteDAO.putSetting(MAP_MEDIA_LAST_GC_KEY, Long.toString(now));
      }
    } catch (Exception e) {
      logger.e("Error collecting media garbage", e);
    } finally {
      closeTransaction();
    }
  }

  // Forcefully collect garbage.
  public void forceCollectGarbage() {
    // Unlike maybeCollectGarbage, this ignores the interval and opens no transaction; the time
    // taken before collecting becomes the new last-collection time.
    final long now = System.currentTimeMillis();
    collectGarbage();
    sqLiteDAO.putSetting(MAP_MEDIA_LAST_GC_KEY, Long.toString(now));
  }

  /**
   * Every id is loaded into a map, each id referenced by a MapMediaObject is removed, and the rest
   * are deleted. Example: backend ids A, B and C, with map media pointing at A and C, leave only B
   * to delete.
   */
  private void collectGarbage() {
    List<DownstreamBackendMediaObject> listMedia =
        dao.getGenericObjects(DownstreamBackendMediaObject.class);
    Map<String, DownstreamBackendMediaObject> backendMediaMap = new HashMap<>();
    for (DownstreamBackendMediaObject media : listMedia) {
      backendMediaMap.put(media.getId(), media);
    }

    for (MapMediaObject media : sqLiteDAO.getAllMapObjects(MapMediaObject.class)) {
      String backendMediaId = media.getBackendMediaId();
      if (backendMediaMap.containsKey(backendMediaId)) {
        backendMediaMap.remove(backendMediaId);
      }
    }

    for (String backendMediaId : backendMediaMap.keySet()) {
      // The delete runs under the provider's per-id lock, so it cannot overlap other code holding
      // the lock for the same id.
      synchronized (apiClientProvider.getBackendMediaLock(backendMediaId)) {
        backendMediaService.deleteMedia(backendMediaId);
      }
    }
  }

  @Override
  protected void doRun() {
    // The loop ends when the thread is interrupted while waiting.
    while (true) {
      try {
        synchronized (monitor) {
          monitor.wait(timeToWait);
          // Set after every wait, whether it timed out or was notified, so each wake runs at least
          // one pass.
          runFullSync.set(true);
        }
      } catch (InterruptedException e) {
        System.out.println("APIMediaSyncThread Exiting");
        break;
      }
      maybeUpdateDataSyncState();
      maybeCollectGarbage();
      // Repeats while forceFullSync was called during the previous pass; clearing the flag first
      // lets a request that arrives mid-pass trigger another round.
      while (runFullSync.get()) {
        runFullSync.set(false);
        beginTransaction();
        UserAccount ua = sqLiteDAO.getOfflineAccount();
        // With no offline account the pass ends early with the long wait; the flag is already
        // cleared, so the inner loop exits unless a new request came in.
        if (ua == null) {
          timeToWait = LONG_INTERVAL;
          closeTransaction();
          continue;
        }
        boolean skipped = false;
        List<DownstreamBackendMediaObject> list =
            sqLiteDAO.getGenericObjects(DownstreamBackendMediaObject.class);
        // Shuffled so that objects are visited in a different order on each pass.
        Collections.shuffle(list);
        // Phase one pushes metadata for PENDING objects; a false result or an exception marks the
        // pass as skipped but does not stop the remaining objects.
        for (DownstreamBackendMediaObject mediaObject : list) {
          String id = mediaObject.getId();
          try {
            if (mediaObject.getState() == DownstreamBackendMediaObject.State.PENDING) {
              boolean updated = apiClientProvider.pushMediaMetadata(mediaObject);
              skipped = skipped || !updated;
            }
          } catch (Exception e) {
            logger.e("Error pushing media metadata" + id, e);
            skipped = true;
          }
        }

        // Phase two pushes binaries for PENDING_BINARY objects from the same list.
        for (DownstreamBackendMediaObject media : list) {
          String id = media.getId();
          try {
            if (media.getState() == DownstreamBackendMediaObject.State.PENDING_BINARY) {
              boolean updated = apiClientProvider.pushMediaBinary(media);
              skipped = skipped || !updated;
            }
          } catch (Exception e) {
            logger.e("Error pushing media binary" + id, e);
            skipped = true;
          }
        }

        for (DownstreamBackendMediaObject media : list) {
          String id = media.getId();
          try {
            if (media.getState() == DownstreamBackendMediaObject.State.UNSYNCED) {
              boolean updated = apiClientProvider.pullMediaMetadata(media);
              skipped = skipped || !updated;
            }
            // While backgrounded, metadata pulls still run, but binary pulls for SYNCED objects
            // are passed over without marking the pass as skipped.
            if (isBackgrounded.get()) {
              // Don't try to pull binary content in the background.
              continue;
            }
            if (media.getState() == DownstreamBackendMediaObject.State.SYNCED) {
              boolean updated = apiClientProvider.pullMediaBinary(media);
              skipped = skipped || !updated;
            }
          } catch (Exception e) {
            logger.e("Error pulling media " + id, e);
            skipped = true;
          }
        }
        // Any failure shortens the next wait to one minute; a pass with no failures waits ten
        // minutes.
        timeToWait = skipped ? SHORT_INTERVAL : LONG_INTERVAL;
        closeTransaction();
      }
    }
  }

  // Don't do binary pulls while in the background.
  public void backgroundSync() {
    // Only sets the flag; a wait already in progress is not woken.
    isBackgrounded.set(true);
  }

  // Run immediately on foregrounding.
  public void foregroundSync() {
    // The notify wakes the waiting loop, which then sets runFullSync and starts a pass with binary
    // pulls enabled.
    isBackgrounded.set(false);
    synchronized (monitor) {
      monitor.notify();
    }
  }
}
