package org.welvavio.compatibility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's database on Android's SQLite, in the app's database folder. It behaves as
 * SQLiteJDBCSource does: parameters are bound as strings (null as SQL NULL), rows come back as
 * strings, writes take the write lock and reads share the read lock, and errors are printed and
 * passed over unless strict mode is on.
 */
@Singleton
public class AndroidSQLiteSource implements ISQLiteSource {
	public static final String DATABASE_NAME = "topo.sqlite";

	boolean strictMode = false;
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final SQLiteDatabase database;

	@Inject
	public AndroidSQLiteSource(Context context) {
		context.getDatabasePath(DATABASE_NAME).getParentFile().mkdirs();
		this.database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), null);
	}

	@Override
	public void execute(String statement, String[] params) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			if (params == null) {
				database.execSQL(statement);
			} else {
				database.execSQL(statement, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (strictMode) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void executeInTransaction(Runnable runnable) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			database.beginTransaction();
			try {
				runnable.run();
				database.setTransactionSuccessful();
			} finally {
				// Without setTransactionSuccessful the transaction rolls back here.
				database.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void combinedQuery(Runnable runnable) {
		Lock lock = readWriteLock.readLock();
		lock.lock();
		try {
			runnable.run();
		} catch (Exception e) {
			throw new RuntimeException("Error in combinedQuery", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String[][] query(String statement, final String[] params) {
		List<String[]> results = new ArrayList<String[]>();
		Lock lock = readWriteLock.readLock();
		lock.lock();
		Cursor cursor = null;
		try {
			// Bound here rather than as selection arguments, which may not hold null.
			cursor = database.rawQueryWithFactory((db, driver, editTable, query) -> {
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
			}, statement, null, null);
			int columnCount = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				String[] current = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					current[i] = cursor.getString(i);
				}
				results.add(current);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (strictMode) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			lock.unlock();
			if (cursor != null) cursor.close();
		}
		return results.toArray(new String[results.size()][]);
	}

	public boolean isStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}
}
