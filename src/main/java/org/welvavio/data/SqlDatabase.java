package org.welvavio.data;

import java.sql.SQLException;

/**
 * An open SQLite database. Parameters are bound as strings, in order, to the statement's "?"
 * placeholders (null params means none); SQLite converts them where a column is declared INTEGER.
 */
public interface SqlDatabase {
	/**
	 * @return one array per row, one string per column, null for an SQL NULL
	 */
	String[][] query(String sql, String[] params) throws SQLException;

	void execute(String sql, String[] params) throws SQLException;

	void close();
}
