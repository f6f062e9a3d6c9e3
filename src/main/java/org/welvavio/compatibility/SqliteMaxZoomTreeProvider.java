package org.welvavio.compatibility;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.BaseMaxZoomTreeProvider;
import org.welvavio.base.mapping.MaxZoomTreeParseException;
import org.welvavio.base.util.Pair;
import org.welvavio.data.SqlDatabase;
import org.welvavio.data.SqlDatabaseProvider;

/**
 * Reads max zoom trees, SQLite files holding one table:
 *
 * <pre>
 * CREATE TABLE tiles (zoom_level INTEGER NOT NULL, tile_column INTEGER NOT NULL,
 *     tile_row INTEGER NOT NULL, max_zoom INTEGER NOT NULL,
 *     PRIMARY KEY (zoom_level, tile_column, tile_row))
 * </pre>
 *
 * A row gives, for one tile in Google numbering (row 0 at the north), the highest zoom at which the
 * source has data anywhere inside that tile. A tile without a row takes the value of its nearest
 * ancestor that has one, so a tree needs rows only where a tile differs from its parent. A tile
 * that no row covers answers DEFAULT_MAX_ZOOM.
 */
@Singleton
public class SqliteMaxZoomTreeProvider extends BaseMaxZoomTreeProvider {

	/** The answer for a tile that no row covers: no data beyond the zoom 0 tile. */
	public static final int DEFAULT_MAX_ZOOM = 0;

	private final SqlDatabaseProvider sqlDatabaseProvider;
	/** Open trees by path, each with the modification time its file had when it was opened. */
	private final Map<String, Pair<SqlDatabase, Long>> databases = new HashMap<>();

	@Inject
	public SqliteMaxZoomTreeProvider(LocalFileProvider fileProvider, SqlDatabaseProvider sqlDatabaseProvider) {
		super(fileProvider);
		this.sqlDatabaseProvider = sqlDatabaseProvider;
	}

	public SqliteMaxZoomTreeProvider(ComponentMap map) {
		this(map.get(LocalFileProvider.class), map.get(SqlDatabaseProvider.class));
	}

	/**
	 * The zoom to take this tile's data from: the tree's value capped at the zoom asked for. When
	 * it is below that zoom, callers zoom in on the tile's ancestor at the zoom returned.
	 */
	@Override
	public int getMaxZoom(String alias, String cfg, int zoom, int x, int y) throws MaxZoomTreeParseException {
		return Math.min(zoom, getActualMaxZoom(alias, cfg, zoom, x, y));
	}

	/**
	 * The tree's own value for the tile, which may be above zoom.
	 */
	@Override
	public int getActualMaxZoom(String alias, String cfg, int zoom, int x, int y) throws MaxZoomTreeParseException {
		// The rows of the tile and of its ancestors; the deepest one found wins.
		StringBuilder sql = new StringBuilder("SELECT max_zoom FROM tiles WHERE ");
		String[] params = new String[3 * (zoom + 1)];
		for (int up = 0; up <= zoom; up++) {
			if (up > 0) sql.append(" OR ");
			sql.append("(zoom_level = ? AND tile_column = ? AND tile_row = ?)");
			params[3 * up] = String.valueOf(zoom - up);
			params[3 * up + 1] = String.valueOf(x >> up);
			params[3 * up + 2] = String.valueOf(y >> up);
		}
		sql.append(" ORDER BY zoom_level DESC LIMIT 1");
		String[][] rows = query(alias, cfg, sql.toString(), params);
		return rows.length == 0 ? DEFAULT_MAX_ZOOM : parse(rows[0][0]);
	}

	/**
	 * The highest value that any row over the tiles at zoom from column minX to maxX and row minY
	 * to maxY (inclusive, in either order) gives, deeper rows aside; DEFAULT_MAX_ZOOM where none
	 * does. An ancestor's row counts even where rows below it give less.
	 */
	@Override
	public int getMaxZoomForRange(String alias, String cfg, int zoom, int minX, int minY, int maxX, int maxY)
			throws MaxZoomTreeParseException {
		int max = DEFAULT_MAX_ZOOM;
		for (int level = 0; level <= zoom; level++) {
			int shift = zoom - level;
			String[][] rows = query(alias, cfg, "SELECT MAX(max_zoom) FROM tiles WHERE zoom_level = ?"
					+ " AND tile_column BETWEEN ? AND ? AND tile_row BETWEEN ? AND ?", new String[] {
					String.valueOf(level), String.valueOf(Math.min(minX, maxX) >> shift), String.valueOf(Math.max(minX, maxX) >> shift),
					String.valueOf(Math.min(minY, maxY) >> shift), String.valueOf(Math.max(minY, maxY) >> shift)});
			if (rows.length > 0 && rows[0][0] != null) max = Math.max(max, parse(rows[0][0]));
		}
		return max;
	}

	private static int parse(String value) throws MaxZoomTreeParseException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new MaxZoomTreeParseException("Not a zoom tree value: " + value);
		}
	}

	private String[][] query(String alias, String cfg, String sql, String[] params) throws MaxZoomTreeParseException {
		synchronized (databases) {
			SqlDatabase database = getDatabase(alias, cfg);
			try {
				return database.query(sql, params);
			} catch (SQLException e) {
				throw new MaxZoomTreeParseException("Unable to read the zoom tree of " + alias + ": " + e.getMessage());
			}
		}
	}

	/**
	 * The tree stays open between calls, and is opened again once its file has been replaced.
	 */
	private SqlDatabase getDatabase(String alias, String cfg) throws MaxZoomTreeParseException {
		String path = getZoomTreePath(alias, cfg, false);
		if (path == null) {
			throw new MaxZoomTreeParseException("No zoom tree for " + alias + (cfg != null ? " " + cfg : ""));
		}
		long modified = new File(path).lastModified();
		synchronized (databases) {
			Pair<SqlDatabase, Long> open = databases.remove(path);
			if (open != null && open.getSecond() == modified) {
				databases.put(path, open);
				return open.getFirst();
			}
			if (open != null) open.getFirst().close();
			SqlDatabase database = sqlDatabaseProvider.openDatabaseReadOnly(path);
			if (database == null) throw new MaxZoomTreeParseException("Unable to open zoom tree " + path);
			databases.put(path, new Pair<>(database, modified));
			return database;
		}
	}
}
