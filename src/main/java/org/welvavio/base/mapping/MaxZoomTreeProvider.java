package org.welvavio.base.mapping;

import java.io.OutputStream;

public interface MaxZoomTreeProvider {
    int getMaxZoom(String account, String source, int i, int j, int k) throws MaxZoomTreeParseException;

    int getMaxZoomForRange(String account, String source, int i, int j, int k, int l, int m) throws MaxZoomTreeParseException;

    int getActualMaxZoom(String account, String source, int i, int j, int k) throws MaxZoomTreeParseException;

    /**
     * Unlike the other methods, account and source come last here, after the three ints and
     * forceReload.
     */
    boolean allNeighborsPresent(int i, int j, int k, boolean forceReload, String account, String source) throws MaxZoomTreeParseException;

    String getZoomTreePath(String account, String source, boolean forceReload);

    void saveZoomTreeToStream(String account, String source, OutputStream out) throws MaxZoomTreeParseException;

    /**
     * Declares no checked exception, so implementations cannot throw MaxZoomTreeParseException
     * from it.
     */
    void maybeUpdateZoomTrees();
}
