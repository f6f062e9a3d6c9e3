package org.welvavio.compatibility;

/**
 * The app's tile store, whose rolling cache has a size limit the settings change.
 */
public interface MobileLocalTileProvider extends LocalTileProvider {
	@Override
	int getMaxTileCount();

	@Override
	void setMaxTileCount(int maxTileCount);
}
