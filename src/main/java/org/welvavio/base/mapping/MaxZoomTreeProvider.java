/*
 * Declares zoom lookups for one tile or a tile range, keyed by alias and cfg, plus locating,
 * saving and refreshing zoom trees; lookups and saving may throw MaxZoomTreeParseException.
 */
package org.welvavio.base.mapping;

import java.io.OutputStream;

public interface MaxZoomTreeProvider {
    int getMaxZoom(String alias, String cfg, int zoom, int x, int y) throws MaxZoomTreeParseException;

    /**
     * Takes a rectangle from minX, minY to maxX, maxY at one zoom instead of a single x, y.
     */
    int getMaxZoomForRange(String alias, String cfg, int zoom, int minX, int minY, int maxX, int maxY) throws MaxZoomTreeParseException;

    int getActualMaxZoom(String alias, String cfg, int zoom, int x, int y) throws MaxZoomTreeParseException;

    /**
     * Unlike the other methods, alias and cfg come last here, after the three ints and
     * strict.
     */
    boolean allNeighborsPresent(int zoom, int x, int y, boolean strict, String alias, String cfg) throws MaxZoomTreeParseException;

    /**
     * Keyed by account and source rather than alias and cfg, and declares no checked exception.
     */
    String getZoomTreePath(String account, String source, boolean forceReload);

    void saveZoomTreeToStream(String account, String source, OutputStream out) throws MaxZoomTreeParseException;

    void maybeUpdateZoomTrees();
}
