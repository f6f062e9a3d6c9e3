/*
 * Keeps map tiles on the device in two SQLite stores. One is a rolling cache table keyed by tile
 * key: each insert takes the next rolling index, and trim deletes all but the maxTileCount highest
 * indexes. The other is the read-only MBTiles readers handed to the base class through
 * getMBTileReader. The base class's counters rollingIdx, currentTileCount and maxTileCount are
 * kept in step with the table here. If the cache database cannot open, cache reads and writes are
 * skipped.
 */
package org.welvavio.compatibility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.Nullable;
import org.welvavio.offline.BaseLocalTileProvider;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.DownloaderCore;

/**
 * The tiles kept on the device: MBTiles files read with Android's SQLite, and the rolling cache of
 * fetched tiles in tilecache.sqlite in the tile cache folder, keeping the most recent maxTileCount
 * tiles.
 */
@Singleton
public class AndroidLocalTileProvider extends BaseLocalTileProvider implements MobileLocalTileProvider {
	/**
	 * Null until initializePersistentCache succeeds, and set back to null when it fails; each use
	 * checks for null first.
	 */
	private SQLiteDatabase cache;

	@Inject
	public AndroidLocalTileProvider(Context context, DownloaderCore downloaderCore, DownloaderClient downloader,
			AndroidLocalFileProvider fileProvider, ILogFactory logFactory) {
		super(downloaderCore, downloader, fileProvider, logFactory.getLogger(AndroidLocalTileProvider.class));
		init();
	}

	@Override
	protected synchronized void initializePersistentCache() {
		try {
			File folder = fileProvider.getTileCacheFolder();
			folder.mkdirs();
			rollingCache = new File(folder, "tilecache.sqlite");
			cache = SQLiteDatabase.openOrCreateDatabase(rollingCache, null);
			// idx orders rows by insertion; replacing an existing key gives its row a new idx, so
			// a tile stored again counts as newest.
			cache.execSQL("CREATE TABLE IF NOT EXISTS tiles (key TEXT PRIMARY KEY, idx INTEGER NOT NULL, data BLOB)");
			// Restores the counters after a restart. With rows idx 3, 7 and 9 the count is 3 and
			// rollingIdx resumes at 9, so the next put gets 10; an empty table gives 0 and 0.
			try (Cursor cursor = cache.rawQuery("SELECT COUNT(*), COALESCE(MAX(idx), 0) FROM tiles", null)) {
				cursor.moveToFirst();
				currentTileCount = cursor.getInt(0);
				rollingIdx = cursor.getInt(1);
			}
		} catch (RuntimeException e) {
			logger.e("Cannot open the tile cache", e);
			cache = null;
		}
	}

	@Override
	public synchronized void putInCache(String key, byte[] bytes) {
		if (cache == null) return;
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("idx", ++rollingIdx);
			values.put("data", bytes);
			cache.insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// Trimming after each insert keeps the table within maxTileCount rows.
			trim();
		} catch (RuntimeException e) {
			logger.w("Cannot cache " + key, e);
		}
	}

	@Override
	public synchronized Nullable<byte[]> getFromCache(String key) {
		// A plain null means not cached or not readable; a Nullable wrapping null means a row
		// exists whose data is NULL.
		if (cache == null) return null;
		try (Cursor cursor = cache.rawQuery("SELECT data FROM tiles WHERE key = ?", new String[] {key})) {
			return cursor.moveToFirst() ? Nullable.create(cursor.isNull(0) ? null : cursor.getBlob(0)) : null;
		} catch (RuntimeException e) {
			logger.w("Cannot read " + key + " from the cache", e);
			return null;
		}
	}

	@Override
	public synchronized void clearCache() {
		if (cache == null) return;
		try {
			cache.execSQL("DELETE FROM tiles");
			// VACUUM returns the freed pages to the file system. rollingIdx is left as it is, so
			// new tiles keep counting upward.
			cache.execSQL("VACUUM");
			currentTileCount = 0;
		} catch (RuntimeException e) {
			logger.w("Cannot clear the tile cache", e);
		}
	}

	@Override
	public int getMaxTileCount() {
		return maxTileCount;
	}

	@Override
	public synchronized void setMaxTileCount(int maxTileCount) {
		this.maxTileCount = maxTileCount;
		try {
			trim();
		} catch (RuntimeException e) {
			logger.w("Cannot trim the tile cache", e);
		}
	}

	/** Drops the oldest tiles beyond maxTileCount. */
	private void trim() {
		if (cache == null) return;
		// Keeps the maxTileCount rows with the highest idx and deletes the rest: with idx 1 to 5
		// and a limit of 3, rows 1 and 2 go.
		cache.execSQL("DELETE FROM tiles WHERE idx NOT IN (SELECT idx FROM tiles ORDER BY idx DESC LIMIT ?)", new Object[] {maxTileCount});
		// The count is read again rather than adjusted, since an insert may have replaced a row
		// instead of adding one.
		try (Cursor cursor = cache.rawQuery("SELECT COUNT(*) FROM tiles", null)) {
			cursor.moveToFirst();
			currentTileCount = cursor.getInt(0);
		}
	}

	@Override
	protected MBTileReader getMBTileReader(String name) {
		return new AndroidReader(name);
	}

	/**
	 * Reads one MBTiles file, opened read-only; a file that can't be read answers no values.
	 */
	private class AndroidReader extends MBTileReader {
		private SQLiteDatabase database;

		AndroidReader(String name) {
			try {
				// On failure database stays null, and every query then answers null or no rows.
				database = SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.OPEN_READONLY);
			} catch (RuntimeException e) {
				logger.w("Cannot open " + name + ": " + e.getMessage());
			}
		}

		@Override
		protected byte[] queryByteArray(String query) {
			if (database == null) return null;
			try (Cursor cursor = database.rawQuery(query, null)) {
				// Only a BLOB value gives bytes; a NULL, text or number value answers null.
				return cursor.moveToFirst() && cursor.getType(0) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(0) : null;
			} catch (RuntimeException e) {
				logger.w("Query failed (" + query + "): " + e.getMessage());
				return null;
			}
		}

		@Override
		protected String[][] getMetadata() {
			List<String[]> rows = new ArrayList<String[]>();
			if (database != null) {
				try (Cursor cursor = database.rawQuery("SELECT name, value FROM metadata", null)) {
					while (cursor.moveToNext()) rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
				} catch (RuntimeException e) {
					logger.w("Cannot read metadata: " + e.getMessage());
				}
			}
			// An unopened file or a failed query yields an empty array; rows read before a failure
			// are kept.
			return rows.toArray(new String[0][]);
		}

		@Override
		protected String queryString(String query) {
			if (database == null) return null;
			try (Cursor cursor = database.rawQuery(query, null)) {
				return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
			} catch (RuntimeException e) {
				logger.w("Query failed (" + query + "): " + e.getMessage());
				return null;
			}
		}

		@Override
		protected Integer queryInt(String query) {
			if (database == null) return null;
			try (Cursor cursor = database.rawQuery(query, null)) {
				if (!cursor.moveToFirst()) return null;
				int type = cursor.getType(0);
				// Numeric values are read through getInt; text and NULL answer null.
				return type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT ? cursor.getInt(0) : null;
			} catch (RuntimeException e) {
				logger.w("Query failed (" + query + "): " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void close() {
			if (database != null) database.close();
		}
	}
}
