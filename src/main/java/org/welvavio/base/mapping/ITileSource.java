/*
 * Declares one call that renders a tile for a map source alias, taking x, y, z in that order, with
 * grayscale, rotation and interpolation options.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.common.imaging.TileImage;

public interface ITileSource {
	
	public TileImage getTile(String mapSourceAlias, boolean grayscale, int x, int y, int z, float rotation, boolean interpolate) throws IOException;

}
