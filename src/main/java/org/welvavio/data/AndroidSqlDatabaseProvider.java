/*
 * Opens SQLite files with Android's SQLiteDatabase and wraps each handle in a private SqlDatabase
 * whose query and execute rethrow any RuntimeException from Android as java.sql.SQLException. Both
 * public open methods go through open and differ only in the flag they pass. A file that fails to
 * open is logged and answered with null, not an exception.
 */
package org.welvavio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.ILogger;

/**
 * Opens databases through Android's SQLite.
 */
@Singleton
public class AndroidSqlDatabaseProvider implements SqlDatabaseProvider {

	private static final ILogger logger = AndroidLogFactory.getInstance().getLogger(AndroidSqlDatabaseProvider.class);

	@Inject
	public AndroidSqlDatabaseProvider() {
	}

	@Override
	public SqlDatabase openOrCreateDatabase(String path) {
		return open(path, SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	@Override
	public SqlDatabase openDatabaseReadOnly(String path) {
		return open(path, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Catches the RuntimeException Android throws on a failed open, so callers must check the
	 * returned database for null.
	 */
	private SqlDatabase open(String path, int flags) {
		try {
			return new AndroidSqlDatabase(SQLiteDatabase.openDatabase(path, null, flags));
		} catch (RuntimeException e) {
			logger.e("Unable to open database " + path, e);
			return null;
		}
	}

	/**
	 * Android's errors come back as SQLException, as SqlDatabase declares them.
	 */
	private static class AndroidSqlDatabase implements SqlDatabase {
		private final SQLiteDatabase database;

		AndroidSqlDatabase(SQLiteDatabase database) {
			this.database = database;
		}

		@Override
		public String[][] query(String sql, String[] params) throws SQLException {
			// Bound here rather than as selection arguments, which may not hold null.
			try (Cursor cursor = database.rawQueryWithFactory((db, driver, editTable, query) -> {
				// Each param goes to placeholder i + 1 because SQLite counts placeholders from 1,
				// so params {"a", null} bind "a" to the first ? and NULL to the second.
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						if (params[i] == null) {
							query.bindNull(i + 1);
						} else {
							query.bindString(i + 1, params[i]);
						}
					}
				}
				return new SQLiteCursor(driver, editTable, query);
			}, sql, null, null)) {
				// Every cell is read with getString, so numeric columns come back as their text
				// and an SQL NULL comes back as null.
				int columns = cursor.getColumnCount();
				List<String[]> rows = new ArrayList<>();
				while (cursor.moveToNext()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = cursor.getString(i);
					}
					rows.add(row);
				}
				// A query with no rows gives an empty outer array, not null.
				return rows.toArray(new String[0][]);
			} catch (RuntimeException e) {
				// Keeps Android's exception as the cause, so the original message and stack stay
				// reachable.
				throw new SQLException(e.getMessage(), e);
			}
		}

		@Override
		public void execute(String sql, String[] params) throws SQLException {
			try {
				if (params == null) {
					database.execSQL(sql);
				} else {
					database.execSQL(sql, params);
				}
			} catch (RuntimeException e) {
				throw new SQLException(e.getMessage(), e);
			}
		}

		@Override
		public void close() {
			database.close();
		}
	}
}
