/*
 * Loads map tiles as pixel data, caches them, and builds overzoomed tiles by bilinear
 * interpolation from a lower-zoom tile. getGoogle is the one fetch path: it checks the shared
 * cache, waits on or marks a render in progress for the same key, then asks TileProvider and
 * caches the result. getAveragedOverzoomMatrix fetches a parent tile and up to three neighbours in
 * parallel, then enlarges one sub-square of the parent into a 256x256 matrix. A scaling function
 * sets how the four corner samples are blended. setCacheProvider must be called before any fetch,
 * since every fetch goes through the static cache.
 */
package org.welvavio.base.mapping;

import io.reactivex.Single;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Function4;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.concurrent.Callable;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.common.imaging.ByteMatrix;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.PixelMatrix;

/**
 * Holds pixels in one of two forms: a full four-byte-per-pixel matrix, or a one-byte-per-pixel
 * grayscale matrix. When the tile image was null, both stay null and every read returns zeros.
 */
class RGBTile extends BaseDataTile implements Serializable {
    /**
     * Static and shared by all fetches; it stays null until setCacheProvider is called.
     */
    static CacheProvider cache;

    public static void setCacheProvider(CacheProvider cacheProvider) {
        cache = cacheProvider;
    }

    static final long serialVersionUID = 1L;
    private ByteMatrix grayscale = null;
    private PixelMatrix argb = null;

    private RGBTile(PixelMatrix matrix) {
        this.argb = matrix;
    }

    /**
     * For grayscale sources only the byte at offset 3 of each four-byte pixel is kept. For
     * example, pixel j is read from index 4*j+3.
     */
    private RGBTile(TileImage tileImage, boolean grayscale) {
        if (tileImage == null) return;
        if (grayscale) {
            PixelMatrix pixelMatrix = tileImage.getMatrix();
            this.grayscale = new ByteMatrix(pixelMatrix.getWidth(), pixelMatrix.getHeight());
            byte[] rgb = pixelMatrix.getArray();
            byte[] g = this.grayscale.getArray();
            for (int i = 3, j = 0; j < pixelMatrix.getWidth() * pixelMatrix.getHeight(); i+=4, j++)
                g[j] = rgb[i];
        } else {
            this.argb = tileImage.getMatrix();
        }
    }

    /**
     * Converts the TMS row numbering to the Google row numbering at the same zoom, then fetches as
     * usual.
     */
    public static RGBTile getTMS(MapSource source, String pattern, int zoom, int tileX, int tileY) throws IOException {
        return getGoogle(source, pattern, zoom, tileX, WebMercator.GoogleY(tileY,zoom));
    }

    public static RGBTile getGoogle(MapSource source, String pattern, int zoom, int tileX, int tileY) throws IOException {
        return getGoogle(source, pattern, false, zoom, tileX, tileY);
    }

    public static RGBTile getGoogle(MapSource source, String pattern, boolean retina, int zoom, int tileX, int tileY) throws IOException {
        // The key covers every parameter that changes the image, so retina and non-retina tiles of
        // the same cell are cached apart.
        String key = "rgbtile-" + source.getAlias() + "-" + pattern + "-" + retina + "-" + zoom + "-" + tileX + "-" + tileY;
        // A non-null wrapper means the key was cached, even if it holds a null tile. A tile that
        // could not be loaded is therefore not fetched again.
        Nullable<Serializable> tile = cache.get(key);
        if (tile != null) return (RGBTile) tile.get();
        try {
            // If another request was rendering this key, the cache is read again after waiting, so
            // the same tile is not fetched twice.
            if (waitForTileRender(key)) {
                tile = cache.get(key);
                if (tile != null) return (RGBTile) tile.get();
            }
            TileImage tileImage = TileProvider.getInstance().getTile(source, pattern, retina, zoom, tileX, tileY, false);
            RGBTile ty = (tileImage == null) ? null : new RGBTile(tileImage, source.isGrayscale());
            // A null result is stored too, which is why the cache lookups above test the wrapper
            // rather than its contents.
            cache.set("RGBTile", key, ty);
            return ty;
        } finally {
            // Runs even when the fetch throws, so waiters on this key are not left blocked.
            clearTileRender(key);
        }
    }

    public static RGBTile getAveragedOverzoomTile(final MapSource source, final String pattern, final int zoom, final int tileX, final int tileY) throws IOException {
        PixelMatrix pixelMatrix = getAveragedOverzoomMatrix(source, pattern, false, zoom, tileX, tileY);
        return pixelMatrix == null ? null : new RGBTile(pixelMatrix);
    }

    public static PixelMatrix getAveragedOverzoomMatrix(final MapSource source, final String pattern, final boolean hidpi, final int zoom, final int tileX, final int tileY) throws IOException {
        // Bilinear blend. b[0] is the sample, b[1] the one to its right, b[2] the one below and
        // b[3] the diagonal. With dx=0.5 and dy=0 the result is the average of b[0] and b[1]. For
        // grayscale sources only element 0 is blended, then copied into all four outputs.
        return getAveragedOverzoomMatrix(source, pattern, hidpi, zoom, tileX, tileY, source.getMaxZoom(zoom, tileY), (b, dx, dy) -> {
            if (source.isGrayscale()) {
                int g = (int) ((((1 - dx) * b[0][0] + dx * b[1][0]) * (1 - dy)) + (((1 - dx) * b[2][0] + dx * b[3][0]) * dy));
                return new int[]{g, g, g, g};
            } else {
                int[] argb = new int[4];
                for (int i = 0; i < 4; i++) {
                    argb[i] = (int) ((((1 - dx) * b[0][i] + dx * b[1][i]) * (1 - dy)) + (((1 - dx) * b[2][i] + dx * b[3][i]) * dy));
                }
                return argb;
            }
        });
    }

    /**
     * Packs elements 1 to 3 of each corner into one 24-bit integer and interpolates that, not each
     * channel. For example, elements (x,1,2,3) give 1<<16|2<<8|3 = 66051. The result is unpacked
     * into elements 1 to 3, with 255 in element 0.
     */
    public static PixelMatrix getAveragedOverzoomMBoxDEMMatrix(final MapSource source, final String pattern, final boolean hidpi, final int zoom, final int tileX, final int tileY, final int srcZoom) throws IOException {
        return getAveragedOverzoomMatrix(source, pattern, hidpi, zoom, tileX, tileY, srcZoom, (rgb, xx, yy) -> {
            int[] b = new int[4];
            for (int i=0; i<4; i++) {
                b[i] = rgb[i][3] | rgb[i][2] << 8 | rgb[i][1] << 16;
            }
            int z = (int) ((((1 - xx) * b[0] + xx * b[1]) * (1 - yy)) + (((1 - xx) * b[2] + xx * b[3]) * yy));
            int r = (z >> 16) & 0xFF;
            int g = (z >> 8) & 0xFF;
            int bl = z & 0xFF;
            return new int[] {255, r, g, bl};
        });
    }

    public static PixelMatrix getAveragedOverzoomMatrix(final MapSource source, final String pattern, final boolean hidpi, final int zoom, final int tileX, final int tileY, final int srcZoom, Function3<int[][], Double, Double, int[]> scalingFunction) throws IOException {
        // n is the scale factor between srcZoom and zoom, and zoom must be at least srcZoom. For
        // zoom 15 and srcZoom 13, n = 4, so tileX 10 maps to parent column 2 at sub-square offset
        // 2.
        int n = (int) Math.pow(2, zoom - srcZoom);
        final int zAdjTileX = tileX / n, zAdjTileY = tileY / n;

        // The four fetches are subscribed on the io scheduler, so they run at the same time. A
        // failure of the base fetch becomes an IOException.
        Single<IOExceptionable<RGBTile>> base = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
            @Override
            public IOExceptionable<RGBTile> call() {
                try {
                    return new IOExceptionable<>(getGoogle(source, pattern, hidpi, srcZoom, zAdjTileX, zAdjTileY));
                } catch (IOException ioException) {
                    return new IOExceptionable<>(ioException);
                }
            }
        }).onErrorReturnItem(new IOExceptionable<>(new IOException("Error fetching overzoom component"))).subscribeOn(Schedulers.io());
        // A neighbour is needed only when the requested tile lies in the last column of its
        // parent. Only then does interpolation reach pixel 255 and need the next tile's first
        // column. Otherwise the wrapper holds null.
        Single<IOExceptionable<RGBTile>> east = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
            @Override
            public IOExceptionable<RGBTile> call() {
                try {
                    return new IOExceptionable<>(tileX % n == n - 1 ? getGoogle(source, pattern, hidpi, srcZoom, zAdjTileX + 1, zAdjTileY) : null);
                } catch (IOException ioException) {
                    return new IOExceptionable<>(ioException);
                }
            }
        }).onErrorReturnItem(new IOExceptionable<>()).subscribeOn(Schedulers.io());
        Single<IOExceptionable<RGBTile>> south = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
            @Override
            public IOExceptionable<RGBTile> call() {
                try {
                    return new IOExceptionable<>(tileY % n == n - 1 ? getGoogle(source, pattern, hidpi, srcZoom, zAdjTileX, zAdjTileY + 1) : null);
                } catch (IOException ioException) {
                    return new IOExceptionable<>(ioException);
                }
            }
        }).onErrorReturnItem(new IOExceptionable<>()).subscribeOn(Schedulers.io());
        Single<IOExceptionable<RGBTile>> southeast = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
            @Override
            public IOExceptionable<RGBTile> call() {
                try {
                    return new IOExceptionable<>((tileX % n == n - 1 && tileY % n == n - 1) ? getGoogle(source, pattern, hidpi, srcZoom, zAdjTileX + 1, zAdjTileY + 1) : null);
                } catch (IOException ioException) {
                    return new IOExceptionable<>(ioException);
                }
            }
        }).onErrorReturnItem(new IOExceptionable<>()).subscribeOn(Schedulers.io());

        // zip waits for all four fetches. blockingGet then blocks the caller until the enlarged
        // matrix is built.
        IOExceptionable<PixelMatrix> result = Single.zip(base, east, south, southeast, new Function4<IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<PixelMatrix>>() {
            @Override
            public IOExceptionable<PixelMatrix> apply(IOExceptionable<RGBTile> baseW, IOExceptionable<RGBTile> eastW, IOExceptionable<RGBTile> southW, IOExceptionable<RGBTile> southeastW) {
                try {
                    RGBTile base = baseW.get();
                    RGBTile east = eastW.get();
                    RGBTile south = southW.get();
                    RGBTile southeast = southeastW.get();

                    // With no parent tile, the result is a blank 256x256 matrix rather than an
                    // error.
                    if (base == null) return new IOExceptionable<>(new PixelMatrix(256, 256));
                    PixelMatrix pixelMatrix = new PixelMatrix(256, 256);
                    // Each of the d source pixels in the sub-square becomes an n by n block. For
                    // example, n = 4 gives d = 64, and offset 2 starts at source pixel 128.
                    int d = 256 / n;
                    int tx = tileX % n * d;
                    int ty = tileY % n * d;
                    int[][] b = new int[4][4];
                    for (int i = 0; i < d; i++) {
                        for (int j = 0; j < d; j++) {
                            int x = tx + i;
                            int y = ty + j;
                            base.read(x, y, b[0]);
                            // x+1 reaches 256 only in the last column of the parent, which is
                            // exactly when east was fetched.
                            if (x + 1 < 256) {
                                base.read(x + 1, y, b[1]);
                            } else if (east != null) {
                                east.read(0, y, b[1]);
                            }
                            if (y + 1 < 256) {
                                base.read(x, y + 1, b[2]);
                            } else if (south != null) {
                                south.read(x, 0, b[2]);
                            }
                            // Picks the diagonal sample from base, south, east or southeast,
                            // depending on which edges the pixel touches.
                            if (x + 1 < 256 && y + 1 < 256) {
                                base.read(x + 1, y + 1, b[3]);
                            } else if (x + 1 < 256) {
                                if (south != null) south.read(x + 1, 0, b[3]);
                            } else if (y + 1 < 256) {
                                if (east != null) east.read(0, y + 1, b[3]);
                            } else {
                                if (southeast != null) southeast.read(0, 0, b[3]);
                            }
                            for (int k = 0; k < n; k++) {
                                for (int l = 0; l < n; l++) {
                                    // Fractions step by 1/n and stay below 1. For n = 4 they are
                                    // 0, 0.25, 0.5 and 0.75, so the next source pixel starts its
                                    // own block.
                                    double dx = Math.min(1, Math.max(0, k / (double) n));
                                    double dy = Math.min(1, Math.max(0, l / (double) n));
                                    try {
                                        int[] argb = scalingFunction.apply(b, dx, dy);
                                        pixelMatrix.setPixel(i * n + k, j * n + l, argb[0], argb[1], argb[2], argb[3]);
                                    } catch (Exception e) {
                                        // Function3.apply declares Exception. Wrapping it lets the
                                        // zip's onErrorReturnItem turn it into the "Error
                                        // generating overzoom tile" IOException.
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        }
                    }
                    return new IOExceptionable<>(pixelMatrix);
                } catch (IOException ioException) {
                    return new IOExceptionable<>(ioException);
                }
            }
        }).onErrorReturnItem(new IOExceptionable<>(new IOException("Error generating overzoom tile"))).blockingGet();
        // Returns the matrix, or throws the IOException stored in the wrapper.
        return result.get();
    }

    /**
     * Allocates a new array per call. A grayscale value is repeated in all four elements.
     */
    int[] read(int x, int y) {
        if (argb != null) {
            return argb.getPixel(x, y);
        } else if (grayscale != null){
            int g = grayscale.getValue(x, y);
            return new int[] {g,g,g,g};
        } else {
            return new int[4];
        }
    }

    /**
     * Fills the caller's array instead of allocating, which the overzoom loop depends on since it
     * reuses one 4x4 buffer. A tile with no data writes zeros.
     */
    public void read(int x, int y, int[] argb) {
        if (this.argb != null) {
            this.argb.getPixel(x, y, argb);
        } else {
            int g = (this.grayscale != null) ? this.grayscale.getValue(x, y) : 0;
            argb[0] = argb[1] = argb[2] = argb[3] = g;
        }
    }

    /**
     * Returns element i of the pixel. Grayscale tiles ignore i and return their single value.
     */
    public int read(int x, int y, int i) {
        if (argb != null) {
            return argb.getPixel(x, y, i);
        } else if (grayscale != null){
            return grayscale.getValue(x, y);
        } else {
            return 0;
        }
    }

    /**
     * A four-byte tile returns its stored matrix itself. A grayscale tile is expanded into a new
     * matrix on each call, with each byte copied into all four positions.
     */
    public PixelMatrix getMatrix() {
        if (argb != null) return argb;
        if (grayscale == null) return null;
        byte[] b = grayscale.getArray();
        PixelMatrix matrix = new PixelMatrix(grayscale.getWidth(), grayscale.getHeight());
        byte[] imgb = matrix.getArray();
        for(int i = 0, j = 0; i < b.length; i++, j+=4) {
            imgb[j] = b[i];
            imgb[j+1] = b[i];
            imgb[j+2] = b[i];
            imgb[j+3] = b[i];
        }
        return matrix;
    }
}
