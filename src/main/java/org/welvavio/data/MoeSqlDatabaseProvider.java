/*
 * Opens SQLite files through the sqlite-jdbc driver, each as one JDBC Connection wrapped in a
 * private SqlDatabase. Both open methods share open, which sets read-only on an SQLiteConfig and
 * builds a jdbc:sqlite: URL from the path; a failure is logged and gives null. query and execute
 * take a fresh statement from prepare and close it through try-with-resources. All three public
 * wrapper methods synchronize on the wrapper, so the connection serves one caller at a time.
 */
package org.welvavio.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;

/**
 * Opens databases on the JVM through sqlite-jdbc.
 */
public class MoeSqlDatabaseProvider implements SqlDatabaseProvider {

	private static final ILogger logger = LogFactory.getLogger(MoeSqlDatabaseProvider.class);

	public MoeSqlDatabaseProvider() {
	}

	@Override
	public SqlDatabase openOrCreateDatabase(String path) {
		return open(path, false);
	}

	@Override
	public SqlDatabase openDatabaseReadOnly(String path) {
		return open(path, true);
	}

	private SqlDatabase open(String path, boolean readOnly) {
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(readOnly);
		try {
			return new JdbcSqlDatabase(config.createConnection("jdbc:sqlite:" + path));
		} catch (SQLException e) {
			logger.e("Unable to open database " + path, e);
			return null;
		}
	}

	/**
	 * One connection; statements run one at a time.
	 */
	private static class JdbcSqlDatabase implements SqlDatabase {
		private final Connection connection;

		JdbcSqlDatabase(Connection connection) {
			this.connection = connection;
		}

		@Override
		public synchronized String[][] query(String sql, String[] params) throws SQLException {
			try (PreparedStatement statement = prepare(sql, params);
					ResultSet resultSet = statement.executeQuery()) {
				int columns = resultSet.getMetaData().getColumnCount();
				List<String[]> rows = new ArrayList<>();
				while (resultSet.next()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++) {
						// JDBC columns count from 1, so column i + 1 fills row slot i.
						row[i] = resultSet.getString(i + 1);
					}
					rows.add(row);
				}
				// No rows gives an empty outer array, not null.
				return rows.toArray(new String[0][]);
			}
		}

		@Override
		public synchronized void execute(String sql, String[] params) throws SQLException {
			try (PreparedStatement statement = prepare(sql, params)) {
				statement.execute();
			}
		}

		private PreparedStatement prepare(String sql, String[] params) throws SQLException {
			PreparedStatement statement = connection.prepareStatement(sql);
			// If binding throws, the statement is closed here, because the caller's
			// try-with-resources never receives it.
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						statement.setString(i + 1, params[i]);
					}
				}
			} catch (SQLException e) {
				statement.close();
				throw e;
			}
			return statement;
		}

		@Override
		public synchronized void close() {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.e("Unable to close database", e);
			}
		}
	}
}
