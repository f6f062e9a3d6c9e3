package org.welvavio.compatibility;

/**
 * A SQLite database. Values are bound to "?" placeholders as strings, and rows come back as
 * strings (SQL NULL as null).
 */
public interface ISQLiteSource {
	void execute(String statement, String[] params);

	String[][] query(String statement, String[] params);

	/** Runs the writes together: all or none. */
	void executeInTransaction(Runnable runnable);

	/** Runs reads that must see one state of the database; a write inside would deadlock. */
	void combinedQuery(Runnable runnable);
}
