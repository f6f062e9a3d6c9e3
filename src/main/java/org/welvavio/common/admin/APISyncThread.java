package org.welvavio.common.admin;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.util.AsyncTransactionalEngine;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Background sync loop. About every TICK_INTERVAL (5 s), it syncs active maps and pushes pending
 * items, but only while an offline account exists.
 */
class APISyncThread extends AsyncTransactionalEngine {

	private static final ILogger logger = LogFactory.getLogger(APISyncThread.class);

	public static final long TICK_INTERVAL = TimeUnit.SECONDS.toMillis(5);
	
	public static final long SLEEP_INTERVAL = TimeUnit.MINUTES.toMillis(1);

	public final Object monitor = new Object();
	private final SQLiteDAO sqliteDAO;
	private final APIClientProvider apiClientProvider;
	private final UserTrackService userTrackService;

	public APISyncThread(SQLiteDAO sqliteDAO, APIClientProvider apiClientProvider,
			UserTrackService userTrackService) {
		super("APISyncThread", sqliteDAO);
		// As a daemon, this thread does not keep the JVM alive on shutdown.
		this.setDaemon(true);
		this.sqliteDAO = sqliteDAO;
		this.apiClientProvider = apiClientProvider;
		this.userTrackService = userTrackService;
	}

	@Override
	protected void doRun() {
		while (! this.isInterrupted()) {
			try {
				synchronized (monitor) {
					// Returns after 5 s or as soon as poke() notifies the monitor, whichever comes
					// first.
					monitor.wait(TICK_INTERVAL);
				}
			} catch (InterruptedException e) {
				// It's totally ok to be interrupted, this is expected.
				Thread.currentThread().interrupt();
			}

			try {
				// The whole pass runs in one transaction. closeTransaction in the finally block
				// runs after success and after the error sleep alike.
				beginTransaction();
				// We don't do *any* of this unless the user is fully linked and activated.
				UserAccount u = sqliteDAO.getOfflineAccount();
				if (u != null) {
					apiClientProvider.syncActiveMaps();
					apiClientProvider.pushPendingSyncItems();
					if (RuntimeProperties.isApp()) {
						List<CollaborativeMap> maps = sqliteDAO.getAccountObjectsByState(
								CollaborativeMap.class,
								AccountObject.State.PENDING);
						for (CollaborativeMap map : maps) {
							apiClientProvider.pushPendingMap(map);
						}
						List<UserTrack> userTracks = sqliteDAO.getAccountObjectsByState(
								UserTrack.class,
								AccountObject.State.PENDING);
						for (UserTrack userTrack : userTracks) {
							apiClientProvider.pushPendingAccountObject(
									sqliteDAO.getOfflineAccount(), 
									userTrack, 
									userTrackService);
						}
					}
				}
			} catch (Throwable e) {
				// Eat all exceptions and try again on the next pass,
				// but log them, except NotActivatedException.
				if (! (e instanceof APIClientProvider.NotActivatedException)) {
					logger.e("", e);
				}
				// And then we sleep for LONGER if something went wrong.
				try {
					// This is a plain sleep, not a wait on the monitor, so poke() cannot cut it
					// short. After a failure, the next pass starts about 65 s later (60 s here
					// plus the 5 s tick).
					Thread.sleep(SLEEP_INTERVAL);
				} catch (InterruptedException e2) {
					Thread.currentThread().interrupt();
				}
			} finally {
				closeTransaction();
			}
		}
		logger.i("APISyncThread Exiting");
	}

	/**
	 * Notifies this thread.
	 * Call this when adding/updating objects or changing state, so the next
	 * sync pass starts without waiting for the full tick interval.
	 */
	public void poke() {
		synchronized (monitor) {
			// Wakes one thread waiting on the monitor. If nothing is waiting at that moment, the
			// notification is lost and the next pass starts on the regular tick.
			monitor.notify();
		}
	}

}
