/*
 * Serves a map source's tile from the copy kept on the device when the tile provider finds one,
 * and otherwise hands the base class's fetch to a worker pool. The worker opens the SQLite DAO
 * around that fetch, while the calling thread waits a bounded time for the result. A timeout
 * yields null, and failures in the worker come back as IOException.
 */
package org.welvavio.common.imaging;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * The app's imagery handler: a map source's tile comes from this device's storage when it is
 * there, else from the tile server. The fetch runs on a pool of its own, inside a unit of work on
 * the DAO, and is given up after a while so a slow network can't hold the map page's request.
 */
@Singleton
public class MobileImageryHandler extends ImageryHandler {
	private static final ILogger logger = LogFactory.getLogger(MobileImageryHandler.class);
	/**
	 * Seconds the caller waits for a remote fetch before cancelling it and returning null.
	 */
	private static final int REMOTE_TIMEOUT_SECONDS = 30;

	private final SQLiteDAO dao;
	/**
	 * Pool of 4 threads from the executor provider, shared by every remote fetch this handler
	 * starts.
	 */
	private final ExecutorService executor;

	@Inject
	public MobileImageryHandler(TileProvider tileProvider, IconProvider iconProvider, LayerProvider layerProvider, ImageProvider imageProvider,
			SVGProvider svgProvider, AdminService adminService, MaxZoomTreeProvider maxZoomTreeProvider, CacheProvider cacheProvider,
			SQLiteDAO dao, ExecutorProviderImpl executorProvider) {
		super(tileProvider, iconProvider, layerProvider, imageProvider, svgProvider, adminService, maxZoomTreeProvider, cacheProvider);
		this.dao = dao;
		this.executor = executorProvider.getExecutor(4, "tile-fetch", null);
	}

	@Override
	protected TileImage getMapSourceTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		int scale = hidpi ? 2 : 1;
		TileImage local = tileProvider.getLocallyStoredTile(source, cfg, z, x, y, scale, hidpi, TileProvider.getExternalURL(source, cfg, z, x, y, scale, hidpi));
		if (local != null) {
			local = TileImage.ensureDPI(local, hidpi);
			// A stored tile is night-shaded only when dark mode is asked for and the source allows
			// it.
			return dark && source.isDarkModeEnabled() ? tileProvider.nightify(local) : local;
		}
		Future<TileImage> remote = executor.submit(() -> {
			// The DAO is opened on the worker thread itself and closed in finally, so it is closed
			// even when the fetch throws.
			dao.open();
			try {
				return super.getMapSourceTile(source, cfg, dark, z, x, y, multiplier, hidpi);
			} finally {
				dao.close();
			}
		});
		try {
			return remote.get(REMOTE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// Passing true interrupts the worker thread if the fetch is still running.
			remote.cancel(true);
			logger.w("Tile " + source.getAlias() + " " + z + "/" + x + "/" + y + " timed out");
			return null;
		} catch (ExecutionException e) {
			// The fetch's own IOException is rethrown as is, and any other cause is wrapped in
			// one.
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			throw new IOException(e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared, so callers further up still see
			// it.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
