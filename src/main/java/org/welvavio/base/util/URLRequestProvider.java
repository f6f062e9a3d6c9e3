package org.welvavio.base.util;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;

/**
 * Fetches remote resources for the tile and icon services, keeping answers in the cache.
 */
@Singleton
public class URLRequestProvider {
	private final CacheProvider cacheProvider;

	@Inject
	public URLRequestProvider(CacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	public URLRequestProvider(ComponentMap map) {
		this(map.get(CacheProvider.class));
	}
}
