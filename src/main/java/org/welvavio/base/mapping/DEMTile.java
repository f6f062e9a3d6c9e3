/*
 * Loads elevation tiles from the udem map source as pixel matrices and caches each under a key
 * built from its coordinates, storing null when no tile exists. Pixel channels are decoded as
 * signed 16-bit elevation in feet from channels 0 and 1, slope from channel 2, and aspect from
 * channel 3 scaled by 1.5.
 */
package org.welvavio.base.mapping;

import java.io.IOException;
import java.io.Serializable;

import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.GeoUtil;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.PixelMatrix;

public class DEMTile extends BaseDataTile implements Serializable {
	  static final long serialVersionUID = 1l;
	  /**
	   * Static and shared; it must be set through setCacheProvider before getGoogle is called.
	   */
	  static CacheProvider cache;
	  private PixelMatrix pixels;
	  
	  public static void setCacheProvider(CacheProvider cache) {
	    DEMTile.cache = cache;
	  }

	  public static DEMTile getTMS(int z, int x, int y) throws IOException {
		    return getGoogle(z, x, WebMercator.GoogleY(y, z));
	  }

	  public static DEMTile getGoogle(int z, int x, int y) throws IOException {
		    String tileId = "demtile-" + z + "-" + x + "-" + y;
		    // Any non-null holder counts as a hit, even when it holds null.
		    Nullable<Serializable> cached = cache.get(tileId);
		    if (cached != null) {
		      return (DEMTile)cached.get();
		    }

		    try {
		      // While another caller builds the same tile, this waits and then checks the cache
		      // again; finally always clears the render mark.
		      if (waitForTileRender(tileId)) {
		        Nullable<Serializable> outcome = cache.get(tileId);
		        if (outcome != null) {
		          return (DEMTile)outcome.get();
		        }
		      }

		      String mapid = "udem";
		      TileImage pixels = TileProvider.getInstance().getTile(RuntimeProperties.getMapSourceByAlias(mapid), null, z, x, y, false);
		      if (pixels == null) {
		        cache.set("DEMTile", tileId, null);
		        return null;
		      }
		      DEMTile ret = new DEMTile(pixels);
		      if (ret.pixels == null) {
		        cache.set("DEMTile", tileId, null);
		        return null;
		      }
		      cache.set("DEMTile", tileId, ret);
		      return ret;
		    } finally {
		      clearTileRender(tileId);
		    }
	  }

	  private DEMTile(TileImage tile) {
	    if(tile == null) return;
	    this.pixels = tile.getMatrix();
	  }

	  /**
	   * Reads pixel information for DEM tile
	   * 
	   * @param x location of pixel in tile
	   * @param y location of pixel in tile
	   * @return Returns int array [ elevation (meters), slope, aspect ]
	   */
	  public int[] readMeters(int x, int y) {
	    int[] out = new int[3];
	    int[] adem = pixels.getPixel(x, y);
	    // Channels 0 and 1 form a 16-bit value cast to signed short, e.g. 255 and 156 give 65436,
	    // which is -100 feet and rounds to -30 m.
	    out[0] = (int)Math.round((double)((short)(adem[0] * 256 + adem[1])) / GeoUtil.FEET_PER_METER);
	    out[1] = adem[2];
	    // Aspect is stored in one byte, so scaling by 1.5 maps 0..240 onto 0..360.
	    out[2] = (int)(adem[3] * 1.5);
	    return out;
	  }

	  /**
	   * Reads pixel information for DEM tile
	   * 
	   * @param x location of pixel in tile
	   * @param y location of pixel in tile
	   * @return Returns int array [ elevation (feet), slope, aspect ]
	   */
	  public int[] readFeet(int x, int y) {
	    int[] out = new int[3];
	    int[] adem = pixels.getPixel(x, y);
	    out[0] = (short)(adem[0] * 256 + adem[1]);
	    out[1] = adem[2];
	    out[2] = (int)(adem[3] * 1.5);
	    return out;
	  }

	  public int getElevationFeet(int x, int y) {
	    int[] adem = pixels.getPixel(x, y);
	    return (short)(adem[0] * 256 + adem[1]);
	  }

	  public int getSlope(int x, int y) {
	    return pixels.getPixel(x, y, 2);
	  }

	  public int getAspect(int x, int y) {
	    return (int)(pixels.getPixel(x, y, 3) * 1.5);
	  }

	  public int getCompressedAspect(int x, int y) {
		  return pixels.getPixel(x, y, 3);
	  }

	  public PixelMatrix getPixels() {
	    return pixels;
	  }
	}
