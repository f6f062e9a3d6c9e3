package org.welvavio.data;

/**
 * Opens SQLite database files. Both methods answer null when the file can't be opened.
 */
public interface SqlDatabaseProvider {
	SqlDatabase openOrCreateDatabase(String path);

	/**
	 * The file must exist; nothing can be written through the database returned.
	 */
	SqlDatabase openDatabaseReadOnly(String path);
}
