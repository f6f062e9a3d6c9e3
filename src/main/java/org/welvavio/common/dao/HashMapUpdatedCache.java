package org.welvavio.common.dao;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The updated cache kept in memory by DAOSupport.
 */
@Singleton
public class HashMapUpdatedCache extends DAOSupport<Object> implements UpdatedCache {

	@Inject
	public HashMapUpdatedCache() {
	}
}
