package org.welvavio.common.dao;

/**
 * Recent update and delete times per account or map, so that "changed since" questions can often
 * be answered without a query. Answers of "unknown" send the caller to the database.
 */
public interface UpdatedCache {
	void setDeleted(String id, long time);

	long getLastDeleted(String id);

	void setUpdated(String id, Class clazz, long time);

	/** @return whether objects of the class changed since the time, or null when unknown */
	Boolean getUpdatedSince(String id, Class clazz, long since);

	long getLastUpdated(String id);
}
