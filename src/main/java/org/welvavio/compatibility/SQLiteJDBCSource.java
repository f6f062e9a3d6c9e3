/*
 * Wraps a single SQLite JDBC connection, to a file in the app data directory or to an in-memory
 * database, and runs SQL with string parameters under a read-write lock. execute and
 * executeInTransaction hold the write lock, query and combinedQuery the read lock, so reads can
 * overlap each other but never a write. Outside strict mode, execute and query print errors and
 * carry on; in strict mode they throw RuntimeException.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

import org.welvavio.base.util.RuntimePropertiesProvider;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class SQLiteJDBCSource implements ISQLiteSource {

	/**
	 * When false, SQL errors in execute and query are only printed; when true they are rethrown
	 * wrapped.
	 */
	boolean strictMode = false;
	/**
	 * Reentrant, so code run inside executeInTransaction can call execute or query while the write
	 * lock is held.
	 */
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private Connection connection;

	private SQLiteJDBCSource(String url) {
		// On failure construction fails with the error wrapped, so no source without a
		// connection is built.
		try {
			// Loads the SQLite JDBC driver class so DriverManager can find it for jdbc:sqlite
			// URLs.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + url);
			connection.setAutoCommit(true);
		} catch (ClassNotFoundException | SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Inject
	public SQLiteJDBCSource(RuntimePropertiesProvider runtimePropertiesProvider) {
		// Opens or creates topo.sqlite in the app data directory, passing its absolute path in the
		// URL.
		this(new File(runtimePropertiesProvider.getAppDataDirName(), "topo.sqlite").getAbsolutePath());
	}

	public static SQLiteJDBCSource getInMemoryDatabase() {
		SQLiteJDBCSource source = getInMemoryDatabaseNoInit();
		SQLiteDAO dao = new SQLiteDAO(source, new HashMapUpdatedCache());
		// Builds the schema by running the DAO's migrations, so the source returned is ready for
		// use; the DAO is not kept.
		dao.createMigrator().runMigrations(null);
		return source;
	}

	public static SQLiteJDBCSource getInMemoryDatabaseNoInit() {
		// Each call gives a separate empty database, since every SQLite in-memory connection has
		// its own.
		return new SQLiteJDBCSource(":memory:");
	}

	public void execute(String statement, String[] params) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		PreparedStatement prep = null;
		try {
			prep = connection.prepareStatement(statement);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// JDBC parameters are 1-based, so params[0] binds the first placeholder; all
					// values bind as strings.
					prep.setString(i + 1, params[i]);
				}
			}
			prep.execute();
		} catch (Exception e) {
			e.printStackTrace();
			if (strictMode) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			lock.unlock();
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * SneakyThrows lets a checked SQLException from setAutoCommit, commit or rollback leave
	 * without a throws clause.
	 */
	@Override
	@SneakyThrows
	public void executeInTransaction(Runnable runnable) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			connection.setAutoCommit(false);
			// Statements the runnable issues through this source retake the write lock reentrantly
			// and run inside the open transaction, since they share the connection.
			runnable.run();
			connection.commit();
		} catch (Exception e) {
			e.printStackTrace();
			// Undoes every statement since auto-commit went off, then rethrows wrapped whatever
			// strictMode says.
			connection.rollback();
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			try {
				// Restored in finally so later execute calls commit on their own again even after
				// a failure.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			lock.unlock();
		}
	}

	@Override
	public void combinedQuery(Runnable runnable) {
		// Holding the read lock across several queries keeps writes out between them; the runnable
		// must not write, since ReentrantReadWriteLock does not upgrade a held read lock and the
		// write would block.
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

	public String[][] query(String statement, String[] params) {
		List<String[]> results = new ArrayList<String[]>();
		Lock lock = readWriteLock.readLock();
		lock.lock();
		PreparedStatement prep = null;
		try {
			prep = connection.prepareStatement(statement);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					prep.setString(i + 1, params[i]);
				}
			}
			ResultSet rs = prep.executeQuery();
			// Column count is read once and sizes each row array.
			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] current = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					// Every column is read as a string, and SQL NULL becomes null.
					current[i] = rs.getString(i + 1);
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
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// With no rows, or after a printed error, this is an empty or partial array rather than
		// null.
		return results.toArray(new String[results.size()][]);
	}

	public boolean isStrictMode() {
		return strictMode;
	}
	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}
}
