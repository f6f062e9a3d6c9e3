/*
 * Renders map tiles for many layers: it fetches source tiles through the tile provider, recolors
 * or composites their pixels, and wraps the result with the image provider. Imagery requests pick
 * a source from the zoom, a latitude-adjusted nominal zoom and max zoom tree coverage. DEM tiles
 * feed a cached hillshade lookup table, custom elevation and slope shading, and relief blending
 * over other tiles. Several renderers start two fetches as RxJava Singles on the io scheduler and
 * carry failures as IOExceptionable values, then join them with zip and blockingGet. Hillshade and
 * composite results go through the cache provider, and the canopy color tables are built lazily
 * once under a shared mutex.
 */
package org.welvavio.base.mapping;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.GeoUtil;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.model.ICustomLayer;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.imaging.ByteMatrix;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.stereotype.Component;

/**
 * The only mutable instance state is the two lazily built canopy color tables, which are published
 * through volatile fields, so one shared instance can serve concurrent tile requests.
 */
@Singleton
@Component
public class LayerProvider {

	/**
	 * Chooses the imagery variant a request targets; STANDARD is ordinary display, while PRINT and
	 * EXPORT change imagery source choice and layer id translation.
	 */
	public static enum LayerOutputType {
		STANDARD, PRINT, EXPORT;
		/**
		 * Parsing is case-insensitive, so "print" gives PRINT; null gives STANDARD, and an unknown
		 * string is logged and also gives STANDARD rather than failing.
		 */
		public static LayerOutputType fromString(String str) {
			if(str == null) return LayerOutputType.STANDARD;
			for(LayerOutputType lot : LayerOutputType.values()) {
				if(lot.name().equalsIgnoreCase(str)) return lot;
			}
			// The new exception is only logged, never thrown, so the log carries the caller's
			// stack trace.
			logger.e("Unknown layer output type: "+str, new RuntimeException());
			return LayerOutputType.STANDARD;
		}
	};

	/**
	 * Static so that the nested enum's static parser can log through it as well.
	 */
	private static ILogger logger = LogFactory.getLogger(LayerProvider.class);

	/**
	 * Used by getImagerySource as the highest zoom served by the low resolution source, lowered by
	 * how far the zoom exceeds the nominal zoom and by one more for hidpi.
	 */
	public static final int EOX_MAX_ZOOM = 14;

	/**
	 * Three rows (plain, land cover 43, land cover 41) of 101 RGB entries indexed by tree cover
	 * percent; built once in canopyshade under double-checked locking, and volatile so other
	 * threads see only a fully filled table.
	 */
	private volatile byte[][][] canopyColors = null;
	/**
	 * Single-row night variant of the canopy table, built the same way in nightCanopyShade.
	 */
	private volatile byte[][][] nightCanopyColors = null;
	/**
	 * Guards the creation of both canopy tables.
	 */
	private Object canopyColorMutex = new Object();
	private ImageProvider imageProvider;
	private TileProvider tileProvider;
	private CacheProvider cacheProvider;
	private MaxZoomTreeProvider maxZoomTreeProvider;

	private String mapboxToken;

	/**
	 * Besides storing the collaborators, hands the cache provider to DEMTile and RGBTile, whose
	 * static loaders this class uses for DEM and canopy tiles.
	 */
	@Inject
	public LayerProvider(ImageProvider imageProvider, TileProvider tileProvider, CacheProvider cacheProvider, MaxZoomTreeProvider maxZoomTreeProvider) {
		this.imageProvider = imageProvider;
		this.tileProvider = tileProvider;
		this.cacheProvider = cacheProvider;
		this.maxZoomTreeProvider = maxZoomTreeProvider;
		DEMTile.setCacheProvider(cacheProvider);
		RGBTile.setCacheProvider(cacheProvider);

		// Read once here and appended to every URL that getMapboxTile builds.
		mapboxToken = RuntimeProperties.getProperty("mapbox.token");
	}

	/**
	 * Resolves the four collaborators from a component map and delegates to the injected
	 * constructor.
	 */
	public LayerProvider(ComponentMap map) {
		this(map.get(ImageProvider.class), map.get(TileProvider.class), map.get(CacheProvider.class), map.get(MaxZoomTreeProvider.class));
	}

	// Maps NAIP aliases to their NAIP configurations; returns null for unknown aliases
	public static String getNAIPCfg(String cfg) {
		// cfg must not be null, since a switch on a null String throws NullPointerException; "n4"
		// and the naipimagery alias share one configuration.
		switch(cfg)
		{
			case "n1":
				return "rgb/2011-2013";
			case "n2":
				return "rgb/2016-2018";
			case "n3":
				return "rgb/2019-2021";
			case "n4":
			case IMAGERY_NAIP_LAYER:
				return "rgb/2021-2023";
			case "n":
				return "rgb/2013-2015";
			case "ir":
				return "ir/2021-2023";
		}
		return null;
	}

	/**
	 * Only PRINT and EXPORT translate, and only ids present in their table; for example
	 * ("imagery", EXPORT) gives "exportimagery", while ("mbh", PRINT) and any STANDARD request
	 * return the id unchanged.
	 */
	public static String maybeTranslateLayerForOutput(String id, LayerOutputType lot) {
		if(lot != LayerProvider.LayerOutputType.STANDARD && id != null && LAYER_OUTPUT_TRANSLATIONS.containsKey(lot) && LAYER_OUTPUT_TRANSLATIONS.get(lot).get(id) != null) {
			return LAYER_OUTPUT_TRANSLATIONS.get(lot).get(id);
		}
		return id;
	} 

	/*
	 * Convenience method for naive alpha interpolation using ARGB. Does not account for
	 * incompatible color spaces or cap the interpolation value at 1, but will round.
	 * @param c1 as pxl channels ARGB
	 * @param c2 as pxl channels ARGB
	 * @param ratio 0<=ratio<=1.0 to interpolate from c1 to c2
	 */
	private int[] combineARGB(int[] c1, int[] c2, float ratio) {
		// Each channel is interpolated on its own, e.g. 255 and 158 at ratio 0.5 give round(206.5)
		// = 207; ratio 0 returns c1's values and ratio 1 returns c2's.
		int[] ret = new int[4];
		ret[0] = Math.round(c1[0] * (1 - ratio) + c2[0] * ratio);
		ret[1] = Math.round(c1[1] * (1 - ratio) + c2[1] * ratio);
		ret[2] = Math.round(c1[2] * (1 - ratio) + c2[2] * ratio);
		ret[3] = Math.round(c1[3] * (1 - ratio) + c2[3] * ratio);
		return ret;
	}

	/* single channel variant of combineARGB */
	private int combineSingleChannel(int c1, int c2, float ratio) {
		// Example: c1 255, c2 90, ratio 0.4 gives round(153 + 36) = 189.
		return Math.round(c1 * (1 - ratio) + c2 * ratio);
	}

	/**
	 * Searches back from NAIP_END_YEAR_2, so the years 2015, 2014 and 2013 are tried in turn.
	 */
	public TileImage getLegacyNAIPTile(boolean ir, int z, int x, int y) throws IOException {
		return getLegacyNAIPTile(NAIP_END_YEAR_2, ir, z, x, y);
	}

	/**
	 * Probes one ancestor tile and reports coverage when the tile provider returns a tile for it.
	 * Zoom 5 and below counts as covered without a fetch; zooms 6-9 probe zoom 5, 10-13 probe zoom
	 * 8, and 14 and up probe zoom 12. Example: zoom 11, x 1000 gives delta 3 and ancestor x
	 * floor(1000 / 8) = 125.
	 */
	private boolean checkCoverage(MapSource mapSource, String cfg, int zoom, int x, int y) throws IOException {
		// If tileProvider doesn't return a tile for a min zoom ancestor, config has no coverage at current zoom
		int minAncestorZoom = 5;
		int zoomDelta;
		if(zoom <= minAncestorZoom) return true;
		else if (zoom <= 9) { minAncestorZoom = 5; zoomDelta = zoom - minAncestorZoom; }
		else if (zoom <= 13) { minAncestorZoom = 8; zoomDelta = zoom - minAncestorZoom; }
		else { minAncestorZoom = 12; zoomDelta = zoom - minAncestorZoom; }
		// For non-negative tile indexes this floor division equals shifting right by zoomDelta.
		int aX = (int)Math.floor(x / Math.pow(2, zoomDelta));
		int aY = (int)Math.floor(y / Math.pow(2, zoomDelta));
		TileImage check = tileProvider.getTile(mapSource, cfg, minAncestorZoom, aX, aY, false);
		return !(check == null);

	}

	private static final String IMAGERY_LOW_RES_ALIAS = "globalimagery";
	public static final String IMAGERY_MAPBOX_ALIAS = "mboximagery";
	public static final String IMAGERY_NAIP_LAYER = "naipimagery";
	public static final String IMAGERY_MAPBOX_CONFIG = "mapbox.satellite";
	/**
	 * Baseline lowest zoom for high resolution imagery; getHighResMinZoom lowers it by at most
	 * IMAGERY_MAX_ZOOM_ADJUST.
	 */
	private static final int IMAGERY_HIGH_RES_MIN_ZOOM = 11;
	private static final int IMAGERY_MAX_ZOOM_ADJUST = 2;

	public static final int NAIP_START_YEAR = 2011;
	public static final int NAIP_END_YEAR_1 = 2013;
	public static final int NAIP_END_YEAR_2 = 2015;
	private static final int VANTOR_ZOOM_ALIGNMENT = 9;

	// Copies opaque pixels of highResImage into resultMatrix, everywhere when overwrite is set, otherwise only where
	// resultMatrix is still unset. Returns whether every visited pixel was filled.
	private boolean compositeLegacyNAIPTile(PixelMatrix resultMatrix, TileImage highResImage, boolean overwrite) {
		// A pixel counts as data when its alpha is above 0 in a 4-channel tile, or when any color
		// channel is above 1 in a 3-channel tile, so near-black pixels are treated as gaps.
		int channels = highResImage.getChannels();
		PixelMatrix pixelMatrix = highResImage.getMatrix();

		int[] pxl = new int[4];
		boolean covered = true;
		for(int i = 0; i < highResImage.getWidth(); i++)
			for(int j = 0; j < highResImage.getHeight(); j++) {
				// resultMatrix starts fully cleared, so alpha 0 marks a pixel that no earlier year
				// has filled.
				if(overwrite || resultMatrix.getPixel(i, j, 0) == 0) {
					pixelMatrix.getPixel(i, j, pxl);
					if(channels == 4 && pxl[0] > 0 || channels == 3 && (pxl[1] > 1 || pxl[2] > 1 || pxl[3] > 1)) {
						// Alpha is forced to 255, which also keeps later, older years from
						// overwriting this pixel.
						resultMatrix.setPixel(i, j, 255, pxl[1], pxl[2], pxl[3]);
					} else {
						// One gap anywhere is enough to keep the caller searching older years.
						covered = false;
					}
				}
			}
		return covered;
	}

	/**
	 * Fills a tile by layering years from startWithYear down to minYear, newest first, until a
	 * composite leaves no gaps. The uncached path reads the locally stored copy for the external
	 * URL; the cached path fetches only after an ancestor coverage check. It returns (false, null)
	 * when no year produced a tile, and throws only in that case, with the last IOException seen.
	 */
	private Pair<Boolean, PixelMatrix> getLegacyNAIPTilePixels(int startWithYear, int minYear, boolean ir, int z, int x, int y, boolean uncached) throws IOException {

		MapSource mapSource = RuntimeProperties.getMapSourceByAlias("naip");
		PixelMatrix resultMatrix = new PixelMatrix(256, 256);
		resultMatrix.clear(0, 0, 0, 0);
		IOException suppressedException = null;
		boolean 
		covered = false,
		clearTile = true;
		// Example: startWithYear 2015 and minYear 2013 try ir/ or rgb/ 2015, then 2014, then 2013,
		// stopping early once covered.
		for(int i = startWithYear; !covered && i >= minYear; i--) {
			String naipId = (ir ? "ir/" : "rgb/") + i;
			TileImage highResTile = null;
			try {
				if(uncached) {
					String tileURL = TileProvider.getExternalURL(mapSource, naipId, z, x, y, 1, false);
					highResTile = tileProvider.getLocallyStoredTile(mapSource, naipId, z, x, y, 1, false, tileURL);
				} else
					if(checkCoverage(mapSource, "rgb/" + i, z, x, y))
						highResTile = tileProvider.getTile(mapSource, naipId, z, x, y, false);
			} catch (IOException e) {
				// A failing year does not stop the search; only the last exception is kept for
				// rethrowing.
				suppressedException = e;
			}
			if(highResTile != null) {
				covered = compositeLegacyNAIPTile(resultMatrix, highResTile, clearTile);
				// only the first composited tile overwrites the whole result
				clearTile = false;
			}
		}

		// clearTile is still true only when no year returned a tile.
		if(clearTile) {
			if(suppressedException != null) {
				throw suppressedException;
			}
			return new Pair<Boolean, PixelMatrix>(false, null);
		}

		return new Pair<Boolean, PixelMatrix>(covered, resultMatrix);
	}

	public TileImage getLegacyNAIPTile(int startWithYear, boolean ir, int z, int x, int y) throws IOException {

		// Searches three years, startWithYear down to startWithYear - 2.
		Pair<Boolean, PixelMatrix> p = getLegacyNAIPTilePixels(startWithYear, startWithYear - 2, ir, z, x, y, false);
		PixelMatrix pixelMatrix = p.getSecond();

		return imageProvider.getTile(pixelMatrix);
	}

	/**
	 * Builds a false color tile per pixel: alpha comes from the rgb tile, red from the infrared
	 * tile's channel 1, green from the rgb red, and blue from the rgb green.
	 */
	public TileImage getLegacyNAIPFCIRTile(int z, int x, int y) throws IOException {
		TileImage rgbTile = tileProvider.getTile("n", null, z, x, y, false);
		TileImage irTile = getLegacyNAIPTile(true, z, x, y);

		PixelMatrix rgbPixelMatrix = rgbTile.getMatrix();
		PixelMatrix irPixelMatrix = irTile.getMatrix();

		PixelMatrix fcirMatrix = new PixelMatrix(256, 256);
		int[] pxl = new int[4];
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				rgbPixelMatrix.getPixel(i, j, pxl);
				fcirMatrix.setPixel(i, j, pxl[0], irPixelMatrix.getPixel(i,j,1), pxl[1], pxl[2]);
			}
		}

		return imageProvider.getTile(fcirMatrix);
	}

	/**
	 * Shades each pixel by how much the infrared tile's channel 1 exceeds the rgb tile's channel
	 * 1, clamped at 0, used as the interpolation ratio between the two fixed ARGB arrays; for
	 * example a difference of 102 gives ratio 0.4.
	 */
	private TileImage getLegacyNAIPNIRTile(int z, int x, int y) throws IOException {
		TileImage rgbTile = tileProvider.getTile("n", null, z, x, y, false);
		TileImage irTile = getLegacyNAIPTile(true, z, x, y);

		PixelMatrix rgbPixelMatrix = rgbTile.getMatrix();
		PixelMatrix irPixelMatrix = irTile.getMatrix();

		PixelMatrix nirMatrix = new PixelMatrix(256, 256);
		int irDiff;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				irDiff = Math.max(0, irPixelMatrix.getPixel(i,j,1) - rgbPixelMatrix.getPixel(i,j,1));
				nirMatrix.setPixel(i, j, combineARGB(new int[]{255,255,255,255},new int[]{98,158,63,255}, irDiff/255f));
			}
		}

		return imageProvider.getTile(nirMatrix);
	}

	public TileImage getNAIPTile(boolean infrared, int zoom, int x, int y) throws IOException {
		return getNAIPTile((infrared ? "ir" : "n"), null, zoom, x, y);
	}

	/**
	 * Resolves the alias first, so an unknown alias fails with IOException before any fetch; the
	 * tile comes from the max zoom tree and is zoomed from an ancestor above coverage. Black
	 * pixels are then replaced with blue for the "imagery" basemap and with transparency
	 * otherwise.
	 */
	public TileImage getNAIPTile(String type, String basemap, int zoom, int x, int y) throws IOException {

		String naipcfg = getNAIPCfg(type);
		if(naipcfg == null) throw new IOException("Invalid NAIP alias: "+type);

		TileImage tile = getZoomTreeBackedTile("naip", naipcfg, zoom, x, y, true);
		if(tile != null) {
			int overwriteLimit = 1;
			try {
				// The overwrite limit rises from 1 to 32 when a neighboring tile is missing at
				// this zoom; a tree parse error keeps it at 1.
				if(!maxZoomTreeProvider.allNeighborsPresent(zoom, x, y, false, "naip", naipcfg)) overwriteLimit = 32;
			} catch(MaxZoomTreeParseException e) {
			}
			tile.overwriteBlackPixels("imagery".equals(basemap) ? BLUE_ARGB : TRANSPARENT_ARGB, overwriteLimit);
		}
		return tile;
	}

	/**
	 * Same shading as the legacy variant, but both inputs come from max-zoom-tree backed tiles.
	 */
	private TileImage getNAIPNIRTile(int z, int x, int y) throws IOException {
		TileImage rgbTile = getNAIPTile(false, z, x, y);
		TileImage irTile = getNAIPTile(true, z, x, y);

		PixelMatrix rgbPixelMatrix = rgbTile.getMatrix();
		PixelMatrix irPixelMatrix = irTile.getMatrix();

		PixelMatrix nirMatrix = new PixelMatrix(256, 256);
		int irDiff;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				irDiff = Math.max(0, irPixelMatrix.getPixel(i,j,1) - rgbPixelMatrix.getPixel(i,j,1));
				nirMatrix.setPixel(i, j, combineARGB(new int[]{255,255,255,255},new int[]{98,158,63,255}, irDiff/255f));
			}
		}

		return imageProvider.getTile(nirMatrix);
	}

	private PixelMatrix toFeet(PixelMatrix mbElevationMatrix) {
		PixelMatrix feetMatrix = new PixelMatrix(256, 256);

		double demPxl;
		int[] pxl = new int[4];
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				mbElevationMatrix.getPixel(i, j, pxl);
				// elevation is a signed 16 bit value in the first two channels
				demPxl = ((short) (pxl[0] * 256 + pxl[1]));
				// now convert to feet
				demPxl = demPxl * GeoUtil.FEET_PER_METER;
				demPxl = Math.round(demPxl);
				feetMatrix.setPixel(i, j, (int)Math.floor(((int)demPxl) >> 8), ((int)demPxl) % 256, pxl[2], pxl[3]);
			}
		}
		return feetMatrix;
	}

	/**
	 * Allows overzoom, so zooms above the unified DEM coverage are served by zooming an ancestor
	 * tile.
	 */
	public TileImage getUnifiedDEMTile(int zoom, int x, int y) throws IOException {
		return getZoomTreeBackedTile("udemaws", zoom, x, y, true);
	}

/**
 * Renders from the internal DEM grid where the udemaws tree reaches this zoom; elsewhere it
 * averages an overzoomed mldem tile from the covered max zoom. A tree parse error is logged and
 * null is returned.
 */
public TileImage getMapLibreDEMTile(int zoom, int x, int y) throws IOException {
		MapSource mapSource = RuntimeProperties.getMapSourceByAlias("udemaws");
		try {
			int maxZoom = maxZoomTreeProvider.getMaxZoom(mapSource.getAlias(), null, zoom, x, y);
			if(maxZoom >= zoom) {
				return getInternalMapLibreDEMTile(zoom, x, y);
			} else {
				mapSource = RuntimeProperties.getMapSourceByAlias("mldem");
				PixelMatrix demMatrix = RGBTile.getAveragedOverzoomMBoxDEMMatrix(mapSource, null, false, zoom, x, y, maxZoom);
				TileImage tile = imageProvider.getTile(demMatrix);
				return tile;
			}
		} catch(MaxZoomTreeParseException e) {
			logger.e("Error rendering mapbox DEM", e);
		}
		return null;
	}
	
	/**
	 * Starts from the tile's north-west corner in pixel space and converts each output pixel back
	 * to meters, then interpolates elevation in feet. Rows move south, which is why i is
	 * subtracted from the corner's y.
	 */
	public TileImage getInternalMapLibreDEMTile(int z, int x, int y) {
		TileImage tile = imageProvider.getTile(256);
		double[] pxl = WebMercator.MetersToPixels(WebMercator.TileBounds(x, WebMercator.GoogleY(y, z), z).getNW(), z);

		DEMTileGrid demGrid = new DEMTileGrid();
		double[] meters;
		double[] demPxl;
		long demInt;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				meters = WebMercator.PixelsToMeters(pxl[0]+j, pxl[1]-i, z);
				demPxl = demGrid.interpolate(z, meters, DEMTileGrid.Units.FEET);
				// Elevation is offset by 32768 and spread over three bytes, e.g. 1000.4 ft becomes
				// 33768 = 131 * 256 + 232, so R 0, G 131, B 232.
				demInt = Math.round(demPxl[0])+32768;
				tile.getMatrix().setPixel(j, i, 0xff, (int)((demInt>>16)&0xff), (int)((demInt>>8)&0xff), (int)(demInt&0xff));
			}
		}
		tile.write(false);
		return tile;
	}


	public TileImage getBrowserDEMTile(int z, int googleX, int googleY) throws IOException {
		DEMTile dt = DEMTile.getGoogle(z, googleX, googleY);
		// No DEM tile for the location yields null rather than an empty image.
		if(dt == null) return null;
		TileImage tile = imageProvider.getTile(dt.getPixels());
		tile.write(false);
		return tile;
	}

	/**
	 * Between the source's min and max zoom, renders the hillshade of the parent tile at z - 1 and
	 * zooms in one level, e.g. x 1235 uses parent x 617; outside that range it shades directly.
	 */
	private ByteMatrix getOffsetHillshade(String cfg, int z, int googleX, int googleY) throws IOException {
		MapSource mapSource = RuntimeProperties.getMapSourceByAlias("udem");
		if(z > mapSource.getMaxZoom(z, googleY) || z <= mapSource.getMinZoom()) return getHillshade(cfg, z, googleX, googleY);
		
		ByteMatrix smallerTile = getHillshade(cfg, z - 1, googleX / 2, googleY / 2);
		return smallerTile.zoom(1, googleX, googleY);
	}

   // Precalculate shades for every aspect (in 1.5 degree steps) and slope (in degrees)
   private byte[][] generateHillshadeLookupTable(String cfg) {
      // The leading m is only a marker and is dropped before parsing.
      if(cfg.startsWith("m")) cfg = cfg.substring(1);
      String[] hs = cfg.split("-");
      
      int numBands = hs.length;
      
      float[] azim = new float[numBands];
      float[] alti = new float[numBands];
      float[] acrs = new float[numBands];
      int applyToSlope = 0;

      for(int i = 0; i < numBands; i++) {
         String[] cfgset = hs[i].split("z|s");
         try {
            // Turns a compass bearing into a math angle and wraps it into [0, 2pi), e.g. azimuth
            // 315 gives 450 - 315 = 135 degrees.
            azim[i] = (5 * (float)Math.PI / 2)
                  - Integer.parseInt(cfgset[0]) * (float)Math.PI / 180;
            while(azim[i] >= 2 * (float)Math.PI) azim[i] -= 2 * (float)Math.PI;
            while(azim[i] < 0) azim[i] += 2 * (float)Math.PI;
            // Without a z value the zenith defaults to 45 degrees; a z value is an altitude, so
            // the zenith is 90 minus it.
            alti[i] = (float)Math.PI / 4;
            if(cfgset.length > 1) alti[i] = (90 - Integer.parseInt(cfgset[1])) * (float)Math.PI / 180;
            if(cfgset.length > 2) {
               acrs[i] = Float.parseFloat(cfgset[2]);
               // Any band with a slope factor turns on scaling for every band, but bands without
               // one use factor 1, which leaves their slope unchanged.
               applyToSlope = 1;
            } else {
               acrs[i] = 1;
            }
         } catch (NumberFormatException ex) { }
      }

      double[] cosal = new double[numBands];
      double[] sinal = new double[numBands];
      for(int i = 0; i < numBands; i++) {
         cosal[i] = Math.cos(alti[i]);
         sinal[i] = Math.sin(alti[i]);
      }

      float flat = (float) Math.PI / 2;
      byte[][] hillshadeOptions = new byte[256][91];
      float rScalar = (float) Math.PI / 180;
      for(int a = 0; a < 256; a++) {
         for(int s = 0; s < 91; s++) {
            // Converts aspect step a into the same angular convention as the light azimuth, then
            // wraps into [0, 2pi).
            float aRad = (2 * (float)Math.PI) - a * 1.5f * (float)Math.PI / 180 + flat;
            while(aRad >= 2 * (float)Math.PI) aRad -= 2 * (float)Math.PI;
            while(aRad < 0) aRad += 2 * (float)Math.PI;
            float rad;
            float hillshade = 0;
            for(int i = 0; i < numBands; i++) {
               rad = (s * rScalar);
               // A zero slope has no aspect, so the aspect is aligned with the light, and the sine
               // term is zero there anyway.
               if(rad == 0) aRad = azim[i];
               // Exaggerates or flattens the slope by scaling its tangent, e.g. factor 2 turns 30
               // degrees into about 49.
               if(applyToSlope == 1) rad = (float) Math.atan(Math.tan(rad) * acrs[i]);
               hillshade += cosal[i] * Math.cos(rad) + sinal[i] * Math.sin(rad) * Math.cos(azim[i] - aRad);
            }
            // Example: one band with zenith 45 on flat ground gives cos 45 = 0.707, stored as 180;
            // values above 127 wrap negative in the byte, so readers must mask.
            hillshadeOptions[a][s] = (byte) Math.min(255, Math.max(0, (Math.round((hillshade / numBands) * 255))));
         }
      }
      return hillshadeOptions;
   }

	// Generates a hillshade matrix for the given tile. cfg is "terrain", "darkrotatableterrain" or an optional m prefix
	// followed by "-" separated bands of azimuth[z altitude[s slope factor]] in degrees. Results are cached.
	private ByteMatrix getHillshade(String cfg, int zoom, int x, int y) throws IOException {

		// Aliases are resolved before the cache key is built, so "terrain" and its explicit
		// configuration share cache entries.
		if("terrain".equals(cfg)) cfg = TERRAIN_RELIEF_CFG;
		if ("darkrotatableterrain".equals(cfg)) cfg = DARK_ROTATABLE_TERRAIN_RELIEF_CFG;
		String cacheKey = "hillshade-"+cfg+"-"+zoom+"-"+x+"-"+y;
		Nullable<Serializable> result = cacheProvider.get(cacheKey);
		if(result != null) return (ByteMatrix) result.get();

		MapSource mapSource = RuntimeProperties.getMapSourceByAlias("udem");
		int maxZoom = mapSource.getMaxZoom(zoom, y);
		// Above the DEM's max zoom, the hillshade is computed at max zoom for the covering
		// ancestor and zoomed in, e.g. zoom 16 with max 13 uses x / 8.
		if(zoom > maxZoom) {
			int zoomDelta = (zoom - maxZoom);
			int multiplier = (int) Math.pow(2, zoomDelta);
			ByteMatrix bm = (getHillshade(cfg, maxZoom, x / multiplier, y / multiplier));
			bm = bm.zoom(zoomDelta, x, y);
			cacheProvider.set("hillshade", cacheKey, bm);
			return bm;
		}
		
		DEMTile dt = DEMTile.getGoogle(zoom, x, y);
		// A missing DEM tile gives uniform mid gray 146, which is not cached.
		if(dt == null) {
			ByteMatrix fm = new ByteMatrix(256, 256);
			fm.clear(146);
			return fm;
		}

		// The lookup table depends only on cfg and is cached separately, so it is built once per
		// configuration rather than once per tile.
		String lookupKey = "hillshadelookup-"+cfg;
		result = cacheProvider.get(lookupKey);
		byte[][] hillshadeOptions = result == null ? null : (byte[][]) result.get();
		if(hillshadeOptions == null) {
			hillshadeOptions = generateHillshadeLookupTable(cfg);
			cacheProvider.set("hillshade", lookupKey, hillshadeOptions);
		}

		// Create hillshade matrix for demtile and return the shaded matrix
		ByteMatrix fm = new ByteMatrix(256, 256);

		// DEM pixels are four bytes each and laid out row by row, which is why i is the column in
		// px = j * 256 + i.
		byte[] dtpxls = dt.getPixels().getArray();

		int a; 
		int s;
		int px;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				px = j * 256 + i;
				s = (int)dtpxls[px * 4 + 1] & 0xff;
				// Slope byte 255 is shaded as flat; slopes 91 to 254 are left unset in the output
				// matrix.
				if(s == 255) fm.setValue(i, j, hillshadeOptions[0][0]);
				else if (s <= 90) {
					a = (int)dtpxls[px * 4 + 2] & 0xff;
					fm.setValue(i, j, hillshadeOptions[a][s]);
				}
			}
		}

		cacheProvider.set("hillshade", cacheKey, fm);
		return fm;

	}

	/**
	 * Compares the local unified DEM against a remotely fetched DEM tile; channels 0 and 1 hold a
	 * signed 16-bit elevation, and channel 2 value 255 in either tile marks no data, giving a
	 * transparent pixel.
	 */
	public TileImage getElevationDiffTile(int zoom, int x, int y) throws IOException {
		TileImage i1 = getUnifiedDEMTile(zoom,  x, y);
		String url = "https://tiles.example/tile/udem/"+zoom+"/"+x+"/"+y+".png";
		TileImage i2 = imageProvider.getTile(tileProvider.getRemoteImageBytes(url, 0, true, false));
		PixelMatrix pxl = new PixelMatrix(i1.getWidth(), i1.getHeight());
		int maxDiff = 999;
		int minDiff = -999;

		for(int i=0; i < i1.getWidth(); i++) {
			for(int j=0; j < i1.getHeight(); j++) {
				int c1 = i1.getMatrix().getPixel(i, j, 2);
				int c2 = i2.getMatrix().getPixel(i, j, 2);
				if(c1 != 255 && c2 != 255) {
					int d = (short)(i1.getMatrix().getPixel(i, j, 0) * 256 + i1.getMatrix().getPixel(i, j, 1)) -
							(short)(i2.getMatrix().getPixel(i, j, 0) * 256 + i2.getMatrix().getPixel(i, j, 1));
					minDiff = Math.min(d, minDiff);
					maxDiff = Math.max(d, maxDiff);
					// Differences are clamped to plus or minus 275. Example: d = 30 gives g =
					// (int)(12.75 * 10) = 127 and r = 245; within 20, r is 255 and g is 0, and at
					// 275 r is 0 and g is 255. Positive and negative differences put g in opposite
					// color channels.
					d = Math.min(275, Math.max(-275, d));
					int g = Math.max(0, Math.min(255, (int)((255f/20)*(Math.abs(d) - 20))));
					int r = Math.max(0, Math.abs(d) <= 20 ? 255 : 275 - Math.abs(d));
					if(d >= 0) pxl.setPixel(i,j,255,0,r,Math.min(255,g));
					else pxl.setPixel(i,j,255,Math.min(255,g),r,0);
				} else {
					pxl.setPixel(i, j, 0,0,0,0);
				}
			}
		}
		return imageProvider.getTile(pxl);
	}

	/**
	 * Six light sources 60 degrees apart at altitude 60, averaged, which gives direction-neutral
	 * relief; the dark variant uses altitude 20.
	 */
	public static final String TERRAIN_RELIEF_CFG = "m0z60-60z60-120z60-180z60-240z60-300z60";
	public static final String DARK_ROTATABLE_TERRAIN_RELIEF_CFG = "m0z20-60z20-120z20-180z20-240z20-300z20";

	// Custom terrain shading. cfg is "fixed", "gradient" or a "p" separated list of rules, each with optional
	// e (elevation, meters or feet with an f suffix), s (slope), a (aspect), t (tree cover) and i (infrared minus
	// visible) min-max ranges and a c hex color or hex color-hex color gradient. The first matching rule with a
	// color colors each pixel.
	public TileImage getShadedDEM(String colorcfg, int z, int x, int y) throws IOException {
		MapSource mapSource = RuntimeProperties.getMapSourceByAlias("udem");

		// Shading is not overzoomed: above the DEM's max zoom, null is returned.
		if(z > mapSource.getMaxZoom(z, y)) return null;
		String cfg = colorcfg;
		if("fixed".equals(cfg)) cfg = DEFAULT_SHADING_RELIEF_CFG;
		if("gradient".equals(cfg)) cfg = DEFAULT_SHADING_GRADIENT_CFG;

		DEMTile dt = DEMTile.getGoogle(z, x, y);
		int maxElevationTokens = 10;
		// Slots per rule: 0-1 elevation in feet, 2-3 slope, 4-5 aspect, 6-7 tree cover, 8-9
		// infrared difference; colorBase holds the start color in 0-2 and the gradient end color
		// in 4-6. A null slot means that criterion or color is not used.
		Integer[][] cfgElevChk = new Integer[cfg.split("p").length][maxElevationTokens]; // min/max pairs for elevation, slope, aspect, tree cover and infrared difference
		Integer[][] colorBase = new Integer[cfg.split("p").length][8];
		TileImage naip = null;
		RGBTile tc = null;
		TileImage rgb = null;
		boolean elevation = false, slope = false, aspect = false;
		String[] c = cfg.split("p");
		try {
			for(int i = 0; i < c.length; i++) {
				String layer = c[i];
				int p1 = layer.indexOf("e");
				if(p1 >= 0) {
					elevation = true;
					// The value is the text after the key letter up to the next key letter, split
					// on "-".
					String[] params = layer.substring(p1+1).split("e|s|a|c|t|i")[0].split("-");
					boolean fFlag = false;
					// an empty token before a value marks that value as negative
					int minIdx = 0, maxIdx = 1, eMinDelta = 1, eMaxDelta = -1;
					// Example: "e-100-200" splits into "", "100", "200", so the minimum is -100 m
					// and the maximum 200 m; "e-200--100" also makes the maximum negative.
					if(params[0].length() == 0) {
						minIdx = 1;
						maxIdx = 2;
						eMinDelta = -1;
					}
					if(params[maxIdx].length() == 0) {
						maxIdx++;
					} else {
						eMaxDelta = 1;
					}
					// values ending in f are feet, otherwise meters
					if(params[minIdx].endsWith("f") || params[maxIdx].endsWith("f")) { fFlag = true; params[minIdx].replaceAll("f", ""); }
					
					Integer[] clv = cfgElevChk[i];
					// Meter values are converted to feet and rounded, so they compare directly
					// with getElevationFeet; f values are taken as whole feet.
					clv[0] = eMinDelta * (int)(fFlag ? Integer.parseInt(params[minIdx].replaceAll("f", "")) : Math.round(Double.parseDouble(params[minIdx]) * GeoUtil.FEET_PER_METER));
					if(params.length > 0) clv[1] = eMaxDelta * (int)(fFlag ? Integer.parseInt(params[maxIdx].replaceAll("f", "")) : Math.round(Double.parseDouble(params[maxIdx]) * GeoUtil.FEET_PER_METER));
				}
				p1 = layer.indexOf("s");
				if(p1 >= 0) {
					slope = true;
					String[] params = layer.substring(p1+1).split("e|s|a|c|t|i")[0].split("-");
					Integer[] clv = cfgElevChk[i];
					clv[2] = Integer.parseInt(params[0]);
					if(params.length > 0) clv[3] = Integer.parseInt(params[1]);
				}
				p1 = layer.indexOf("a");
				if(p1 >= 0) {
					aspect = true;
					String[] params = layer.substring(p1+1).split("e|s|a|c|t|i")[0].split("-");
					Integer[] clv = cfgElevChk[i];
					clv[4] = Integer.parseInt(params[0]);
					if(params.length > 0) clv[5] = Integer.parseInt(params[1]);
				}
				p1 = layer.indexOf("t");
				if(p1 >= 0) {
					if(tc == null) {
						MapSource csMapSource = RuntimeProperties.getMapSourceByAlias("canopy");
						// The tree cover tile is loaded once for all rules; above the canopy max
						// zoom an averaged overzoomed tile is used.
						tc = z <= csMapSource.getMaxZoom(z, y) ? RGBTile.getGoogle(csMapSource, null, z, x, y) :
							RGBTile.getAveragedOverzoomTile(csMapSource, null, z, x, y);
					}
					String[] params = layer.substring(p1+1).split("e|s|a|c|t|i")[0].split("-");
					Integer[] clv = cfgElevChk[i];
					clv[6] = Integer.parseInt(params[0]);
					if(params.length > 0) clv[7] = Integer.parseInt(params[1]);
				}
				p1 = layer.indexOf("i");
				if(p1 >= 0) {
					// Both tiles needed for the infrared difference are loaded once, however many
					// rules use it.
					if(rgb == null) rgb = tileProvider.getTile("n", null, z, x, y, false);
					if(naip == null) naip = getNAIPTile(true, z, x, y);
					String[] params = layer.substring(p1+1).split("e|s|a|c|t|i")[0].split("-");
					Integer[] clv = cfgElevChk[i];
					clv[8] = Integer.parseInt(params[0]);
					if(params.length > 0) clv[9] = Integer.parseInt(params[1]);
				}
				p1 = layer.indexOf("c");
				if(p1 >= 0) {
					String[] colors = layer.substring(p1+1).split("-");
					Integer[] cb = colorBase[i];
					cb[0] = Integer.parseInt(colors[0].substring(0, 2), 16);
					cb[1] = Integer.parseInt(colors[0].substring(2, 4), 16);
					cb[2] = Integer.parseInt(colors[0].substring(4, 6), 16);
					if(colors.length > 1) {
						cb[4] = Integer.parseInt(colors[1].substring(0, 2), 16);
						cb[5] = Integer.parseInt(colors[1].substring(2, 4), 16);
						cb[6] = Integer.parseInt(colors[1].substring(4, 6), 16);
					}
				}
			}
		} catch (Exception ex) {
			// Any parse failure, including a missing range end or short hex color, becomes this
			// one IOException.
			throw new IOException("invalid Terrain Shading configuration");
		}

		PixelMatrix naipm = naip == null ? null : naip.getMatrix();
		PixelMatrix imm = rgb == null ? null : rgb.getMatrix();
		PixelMatrix dm = new PixelMatrix(256, 256);

		int e = 0;
		int s = 0;
		int a = 0;
		int tcpxl = 0;
		int irdiff = 0;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				// Without a DEM tile, elevation, slope and aspect read as 0 for every pixel.
				e = elevation && dt != null ? dt.getElevationFeet(i, j) : 0;
				s = slope && dt != null ? dt.getSlope(i, j) : 0;
				a = aspect && dt != null ? dt.getAspect(i, j) : 0;
				tcpxl = tc == null ? 0 : tc.read(i, j, 3);
				// The value is 1 where the infrared channel 1 is at least the visible channel 1
				// and 0 otherwise, since the sum lies between 1 and 511 before dividing by 256.
				irdiff = naipm != null && imm != null ? (int)(naipm.getPixel(i, j, 1) - imm.getPixel(i, j, 1) + 256) / 256 : 0;
				for(int k = 0; k < c.length; k++) {
					// A rule matches only if every range it sets contains the pixel's value and it
					// has a color; a slope range also requires non-negative elevation. An aspect
					// range whose max is not above its min wraps through north, so a330-30 matches
					// 350 and 10.
					if((cfgElevChk[k][0] == null || (cfgElevChk[k][0] <= e && e <= cfgElevChk[k][1])) &&
							(cfgElevChk[k][2] == null || (cfgElevChk[k][2] <= s && s <= cfgElevChk[k][3]) && e >= 0) &&
							(cfgElevChk[k][4] == null || ((cfgElevChk[k][5] <= cfgElevChk[k][4] || cfgElevChk[k][4] <= a && a <= cfgElevChk[k][5]) &&
														  (cfgElevChk[k][5] > cfgElevChk[k][4] || cfgElevChk[k][4] <= a || cfgElevChk[k][5] >= a))) &&
							(cfgElevChk[k][6] == null || cfgElevChk[k][6] <= tcpxl && tcpxl <= cfgElevChk[k][7]) &&
							(cfgElevChk[k][8] == null || cfgElevChk[k][8] <= irdiff && irdiff <= cfgElevChk[k][9]) &&
							colorBase[k][0] != null) {
						if(colorBase[k][4] == null) {
							dm.setPixel(i, j, 255, colorBase[k][0], colorBase[k][1], colorBase[k][2]);
						} else {
							// Only one criterion sets the gradient position; later lines override
							// earlier ones, so elevation wins over slope, aspect, tree cover and
							// infrared. lt is 1 at the range minimum (start color) and 0 at the
							// maximum, e.g. s20-28 at slope 24 gives 0.5, and with no range set lt
							// stays 0.
							double lt = 0;
							if(cfgElevChk[k][8] != null) lt = (double)(cfgElevChk[k][9] - irdiff) / (cfgElevChk[k][9] - cfgElevChk[k][8]);
							if(cfgElevChk[k][6] != null) lt = (double)(cfgElevChk[k][7] - tcpxl) / (cfgElevChk[k][7] - cfgElevChk[k][6]);
							// floorMod keeps wrapped aspect ranges positive, e.g. a330-30 at
							// aspect 0 gives 30 / 60 = 0.5.
							if(cfgElevChk[k][4] != null) lt = (double)(Math.floorMod(cfgElevChk[k][5] - a, 360)) / Math.floorMod(cfgElevChk[k][5] - cfgElevChk[k][4], 360);
							if(cfgElevChk[k][2] != null) lt = (double)(cfgElevChk[k][3] - s) / (cfgElevChk[k][3] - cfgElevChk[k][2]);
							if(cfgElevChk[k][0] != null) lt = (double)(cfgElevChk[k][1] - e) / (cfgElevChk[k][1] - cfgElevChk[k][0]);
							dm.setPixel(i, j, 255,
									(int)(colorBase[k][4] * (1 - lt) + colorBase[k][0] * lt),
									(int)(colorBase[k][5] * (1 - lt) + colorBase[k][1] * lt),
									(int)(colorBase[k][6] * (1 - lt) + colorBase[k][2] * lt));
						}
						// The first matching rule decides the pixel, so rule order sets priority.
						break;
					}
				}
			}
		}

		return imageProvider.getTile(dm);
	}

	/**
	 * Changes the three bytes from offset on: dark moves each toward 255 by factor, otherwise each
	 * is scaled toward 0; e.g. 200 at factor 0.6 becomes 222 or 120.
	 */
	private void darkenAt(byte[] pixels, int offset, boolean dark, float factor) {
		if(dark) {
			pixels[offset] = (byte)(int)(255f - (255 - pixels[offset] & 0xff) * factor);
			pixels[offset + 1] = (byte)(int)(255f - (255 - pixels[offset + 1] & 0xff) * factor);
			pixels[offset + 2] = (byte)(int)(255f - (255 - pixels[offset + 2] & 0xff) * factor);
		} else {
			pixels[offset] = (byte)(int)((pixels[offset] & 0xff) * factor);
			pixels[offset + 1] = (byte)(int)((pixels[offset + 1] & 0xff) * factor);
			pixels[offset + 2] = (byte)(int)((pixels[offset + 2] & 0xff) * factor);
		}
	}

	/**
	 * factor blends full strength with the hillshade: shade * multiplier + (1 - multiplier),
	 * clamped to [0, 1], with shade inverted for dark. Example: hillshade 180 at multiplier 0.5
	 * gives 0.703 * 0.5 + 0.5 = 0.85.
	 */
	private TileImage addEnhancedRelief(TileImage tile, ByteMatrix hillshade, boolean dark, float multiplier) {
		boolean hidpi = tile.getWidth() == 512;
		byte[] pixels = tile.getMatrix().getArray();
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				float shade = hillshade.getValue(i, j) / 256f;
				if(dark) shade = 1 - shade;
				float factor = Math.max(0f, Math.min(1f, shade * multiplier + (1 - multiplier)));
				if(hidpi) {
					// each hillshade value covers a 2x2 block of the hidpi tile
					int offset = (j * 1024 + i * 2) * 4;
					darkenAt(pixels, offset, dark, factor);
					darkenAt(pixels, offset + 4, dark, factor);
					offset = ((j * 2 + 1) * 512 + i * 2) * 4;
					darkenAt(pixels, offset, dark, factor);
					darkenAt(pixels, offset + 4, dark, factor);
				} else {
					darkenAt(pixels, (j * 256 + i) * 4, dark, factor);
				}
			}
		}
		// The pixel array was written directly, so the tile must be told that its matrix changed.
		tile.notifyPixelMatrixUpdated();
		return tile;
	}

	/**
	 * Computes the hillshade on the io scheduler while the given tile Single runs, then zips the
	 * two. Failures at any stage turn into IOExceptionable values, and the final get rethrows them
	 * as IOException after blockingGet waits.
	 */
	public TileImage addEnhancedRelief(Single<IOExceptionable<TileImage>> single, final String cfg, final boolean dark, final float multiplier, final int z, final int x, final int y) throws IOException {
		Single<IOExceptionable<ByteMatrix>> hillshadeSingle = Single.fromCallable(new Callable<IOExceptionable<ByteMatrix>>() {
			@Override
			public IOExceptionable<ByteMatrix> call() {
				try {
					// The app build uses the parent-tile hillshade from getOffsetHillshade;
					// otherwise the hillshade is computed at the requested zoom.
					return new IOExceptionable<ByteMatrix>(RuntimeProperties.isApp() ? getOffsetHillshade(cfg, z, x, y) : getHillshade(cfg, z, x, y));
				} catch (IOException e) { return new IOExceptionable<ByteMatrix>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<ByteMatrix>(new IOException("Error getting hillshade")))
			.subscribeOn(Schedulers.io());

		return Single.zip(single, hillshadeSingle, new BiFunction<IOExceptionable<TileImage>, IOExceptionable<ByteMatrix>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<TileImage> tileIOX, IOExceptionable<ByteMatrix> hillshadeIOX) {
				try {
					return new IOExceptionable<TileImage>(addEnhancedRelief(tileIOX.get(), hillshadeIOX.get(), dark, multiplier));
				} catch (IOException e) { return new IOExceptionable<TileImage>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("error applying shaded relief"))).blockingGet().get();
	}

	public TileImage addEnhancedRelief(TileImage tile, String cfg, boolean dark, float multiplier, int z, int x, int y) throws IOException {
		return addEnhancedRelief(tile, RuntimeProperties.isApp() ? getOffsetHillshade(cfg, z, x, y) : getHillshade(cfg, z, x, y), dark, multiplier);
	}

	/**
	 * Renders the hillshade itself as an opaque gray tile, one shade value copied to R, G and B.
	 */
	public TileImage getCustomRelief(String cfg, int z, int x, int y) throws IOException {
		ByteMatrix fm = getHillshade(cfg, z, x, y);
		PixelMatrix pixelMatrix = new PixelMatrix(256, 256);

		int g;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				g = fm.getValue(i, j);
				pixelMatrix.setPixel(i, j, 255, g, g, g);
			}
		}

		return imageProvider.getTile(pixelMatrix);
	}

	/**
	 * markup is up to four "-" parts: base layer keyword or alias, base opacity percent, relief
	 * percent, then overlay markup, which keeps any further dashes. Base and overlay are built in
	 * parallel and zipped, and relief is added last. Example: "cs-60-150-..." draws canopy shading
	 * at 0.6 and terrain relief at 0.5.
	 */
	public TileImage getCustomTopoTile(String markup, boolean dark, int zoom, int x,
			int y, float multiplier, boolean hidpi, LayerOutputType lot) throws IOException {

		final String[] parts = markup.split("-", 4);

		// Outside upstream, the overlay renderer is capped at the zoom whose resolution matches
		// nominal zoom 16 at this tile's latitude.
		Integer maxMapnikZoom = RuntimeProperties.isUpstream() ? null : WebMercator.getZoomForResolutionAndLatitude(
				(float) WebMercator.NominalResolutionForZoom(16), WebMercator.GoogleTileCenterLat(zoom, y));

		final float baseMultiplier = Integer.parseInt(parts[1]) / 100f;
		final boolean clear = ("clear".equals(parts[0]));
		final int tileZoom = zoom;
		final int tileX = x;
		final int tileY = y;

		Callable<IOExceptionable<TileImage>> baseCallable = new Callable<IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> call() {
				try {
					TileImage base = imageProvider.getTile(256);
					// A clear base stays as created; otherwise it starts opaque white, or gray 90
					// when dark.
					if(!clear) {
						if(dark) {
							base.clear(255, 90, 90, 90);
						} else {
							base.clear(255,255,255,255);
						}
					}
					// w, ws and clear show no base imagery, only the optional label and contour
					// treatment below.
					if(!"w".equals(parts[0]) && !"ws".equals(parts[0]) && !clear) {
						TileImage tile = imageProvider.getTile(256);
						try {
							// cs and hs use canopy shading from the cs source, is uses infrared
							// shading (the legacy version outside upstream), and any other keyword
							// is taken as a map source alias.
							tile = !("cs".equals(parts[0]) || "hs".equals(parts[0])) ?
									("is".equals(parts[0]) ? 
											(!RuntimeProperties.isUpstream() ? getLegacyNAIPNIRTile(tileZoom, tileX, tileY) : getNAIPNIRTile(tileZoom, tileX, tileY)) :
										tileProvider.getTile(RuntimeProperties.getMapSourceByAlias(parts[0]), null, tileZoom, tileX, tileY, false)) :
										imageProvider.getTile(RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("cs"), null, dark, tileZoom, tileX, tileY).getMatrix());
						} catch (IOException e) {
							// Outside upstream the failure is swallowed and the blank tile created
							// above is drawn instead.
							maybeSuppressTopoError(e);
						} catch (RuntimeException e) {
							maybeSuppressTopoError(e);
						}
						if("hs".equals(parts[0])) {
							// hs blends canopy shading at half strength over imagery; STANDARD
							// requests use PRINT imagery here.
							TileImage hsTopo = getImageryTile(lot == LayerOutputType.STANDARD ? LayerOutputType.PRINT : lot, tileZoom, tileX, tileY, false);
							if(hsTopo != null) {
								hsTopo.draw(tile, .5f);
								tile = hsTopo;
							}
						}

						base.draw(tile, baseMultiplier);
					}

					if(parts.length > 3) {
						final boolean nLegend = "n".equals(parts[0]) || "usi".equals(parts[0]) || clear;
						final boolean witLegend = "ws".equals(parts[0]);
						boolean hasContourOverlay = false;
						String[] requestedOverlayLayers = parts[3].split("-");
						for(String s : requestedOverlayLayers) {
							// Contour overlays are detected from overlay tokens that start with a
							// and have p as their fourth character, and only from zoom 12.
							if("a".equals(s.substring(0, 1)) && tileZoom >= 12 && s.length() > 3 && "p".equals(s.substring(3, 4)))
								hasContourOverlay = true;
						}
						final boolean contours = hasContourOverlay;
						// From zoom 10, the labels tile is needed for the ws tinting and for
						// contours.
						if(tileZoom >= 10 && (witLegend || contours)) {
							TileImage labels = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "baseline/wp", false, tileZoom, tileX, tileY, 1.0F, false, maxMapnikZoom);
							if(labels != null) {
								PixelMatrix lbm = labels.getMatrix();
								PixelMatrix obm = base.getMatrix();
								int[] ro = new int[4];
								int[] or = new int[4];
								for(int i = 0; i < 256; i++) {
									for(int j = 0; j < 256; j++) {
										lbm.getPixel(i, j, ro);
										if(witLegend) {
											// ws paints pixels where the labels tile's channels 0
											// and 2 exceed 32 with a fixed color blended over
											// white at the base opacity.
											if(ro[0] > 32 && ro[2] > 32) {
												obm.setPixel(i, j, 255, (int)(255 * (1 - baseMultiplier) + 98 * baseMultiplier), (int)(255 * (1 - baseMultiplier) + 158 * baseMultiplier), (int)(255 * (1 - baseMultiplier) + 63 * baseMultiplier));
											}
										}
										if(tileZoom >= 12) {
											// Contour pixels, where the labels channel 1 is below
											// 100, are darkened 15% for n, usi and clear bases and
											// 10% otherwise; a clear base gets translucent black
											// instead.
											if(contours && lbm.getPixel(i, j, 1) < 100) {
												if(nLegend) {
													if(clear) obm.setPixel(i, j, 32, 0, 0, 0);
													else {
														obm.getPixel(i, j, or);
														obm.setPixel(i, j, 255, (int)(or[1] * .85f), (int)(or[2] * .85f), (int)(or[3] * .85f));
													}
												} else {
													if(clear) obm.setPixel(i, j, 32, 0, 0, 0);
													else {
														obm.getPixel(i, j, or);
														obm.setPixel(i, j, 255, (int)(or[1] * .9f), (int)(or[2] * .9f), (int)(or[3] * .9f));
													}
												}
											}
										}
									}
								}
							}
							base.notifyPixelMatrixUpdated();
						}
					}

					return new IOExceptionable<TileImage>(base);
				} catch (IOException e) { return new IOExceptionable<TileImage>(e); }
			}
		};

		Callable<IOExceptionable<TileImage>> markupCallable = new Callable<IOExceptionable<TileImage>>() {

			@Override
			public IOExceptionable<TileImage> call() {
				try {
					// Without a fourth part there is no overlay, and the combiner then skips
					// drawing it.
					if(parts.length <= 3) return new IOExceptionable<TileImage>((TileImage) null);
					return new IOExceptionable<TileImage>(tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "topo/" + parts[3], dark, tileZoom, tileX, tileY, multiplier, hidpi, maxMapnikZoom));
				} catch (IOException e) { return new IOExceptionable<TileImage>(e); }
			}

		};

		Single<IOExceptionable<TileImage>> baseSingle = Single.fromCallable(baseCallable)
			.onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error generating MapBuilder base")))
			.subscribeOn(Schedulers.io());

		Single<IOExceptionable<TileImage>> markupSingle = Single.fromCallable(markupCallable)
			.onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error generating MapBuilder markup")))
			.subscribeOn(Schedulers.io());

		Single<IOExceptionable<TileImage>> combined = Single.zip(baseSingle, markupSingle, new BiFunction<IOExceptionable<TileImage>, IOExceptionable<TileImage>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<TileImage> baseIOX, IOExceptionable<TileImage> markupIOX) throws Exception {
				try {
					TileImage markupTile = markupIOX.get();
					// The overlay is nightified before drawing when dark.
					if(dark) markupTile = tileProvider.nightify(markupTile);

					// Both layers are brought to the requested density before drawing, so a hidpi
					// request draws a 512-pixel overlay on a 512-pixel base.
					TileImage tile = TileImage.ensureDPI(baseIOX.get(), hidpi);
					if(markupTile != null) {
						markupTile = TileImage.ensureDPI(markupTile, hidpi);
						tile.draw(markupTile, 1);
					}
					return new IOExceptionable<TileImage>(tile);
				} catch (Exception e) {
					logger.e("Error combining MapBuilder tile", e);
					// Logged and rethrown so that onErrorReturnItem turns the failure into an
					// IOExceptionable.
					throw e;
				}
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error combining MapBuilder tile"))).subscribeOn(Schedulers.io());

		int multiplierPercent = Integer.parseInt(parts[2]);
		// Relief percent 1-100 applies single-light relief m315z35 at percent / 100; 101-199
		// applies terrain relief at (percent - 100) / 100. 0, 200 and other multiples of 100
		// except 100 add none, and neither does a non-multiple above 200.
		if(multiplierPercent % 100 != 0 || multiplierPercent == 100) {
			try {
				if(multiplierPercent <= 100)
					return addEnhancedRelief(combined, "m315z35", dark, multiplierPercent / 100f, zoom, x, y);
				else if (multiplierPercent > 100 && multiplierPercent <= 200)
					return addEnhancedRelief(combined, (dark ? "darkrotatableterrain" : "terrain"), dark, (multiplierPercent - 100) / 100f, zoom, x, y);
			} catch (IOException e) {
				// If relief fails outside upstream, the tile is returned without relief.
				maybeSuppressTopoError(e);
			} catch (RuntimeException e) {
				maybeSuppressTopoError(e);
			}
		}

		IOExceptionable<TileImage> iox = combined.blockingGet();
		return iox.get();
	}

	/**
	 * Rethrows only in upstream mode; elsewhere the error is dropped and the caller continues with
	 * what it has.
	 */
	private void maybeSuppressTopoError(IOException e) throws IOException {
		if(RuntimeProperties.isUpstream())
			throw e;
	}
	private void maybeSuppressTopoError(RuntimeException e) throws RuntimeException {
		if(RuntimeProperties.isUpstream())
			throw e;
	}

	public TileImage getParcelCoverageTile(String markup, int zoom, int x, int y, float multiplier, boolean hidpi) throws IOException {
		MapSource mapnikSrc = RuntimeProperties.getMapSourceByAlias("mapnik");
		return tileProvider.getTile(mapnikSrc, "parcel/c", zoom, x, y, multiplier, hidpi);
	}

	/**
	 * indexOf > 0 means a letter in the first position is not counted, e.g. "la" adds the a layer
	 * but "a" alone does not.
	 */
	public TileImage getParcelTile(String markup, int zoom, int x, int y, float multiplier, boolean hidpi) throws IOException {
		MapSource mapnikSrc = RuntimeProperties.getMapSourceByAlias("mapnik");
		TileImage tile = tileProvider.getTile(mapnikSrc, "parcel/l", zoom, x, y, multiplier, hidpi);

		if(markup.indexOf("a") > 0) {
			tile.draw(tileProvider.getTile(mapnikSrc, "parcel/a", zoom, x, y, multiplier, hidpi), 1f);
		}

		if(markup.indexOf("o") > 0) {
			tile.draw(tileProvider.getTile(mapnikSrc, "parcel/o", zoom, x, y, multiplier, hidpi), 1f);
		}

		if(markup.indexOf("n") > 0) {
			tile.draw(tileProvider.getTile(mapnikSrc, "parcel/n", zoom, x, y, multiplier, hidpi), 1f);
		}

		return tile;
	}

	public TileImage getMapboxTile(String basemap, int zoom, int x, int y, boolean hidpi) throws IOException {
		String url;
		boolean permanentURL = true;
		// A basemap with "-" after its first character is read as owner-style and fetched from the
		// styles endpoint, which is not marked permanent; anything else is fetched as a tileset
		// id. Both fetch double-size images that are downscaled unless hidpi.
		if(basemap != null && basemap.indexOf("-") > 0) {
			String[] mbb = basemap.split("-");
			url = "https://api.mapbox.com/styles/v1/"+mbb[0]+"/"+mbb[1]+"/tiles/256/"+zoom+"/"+x+"/"+y+"@2x?tilesize=256&access_token="+mapboxToken;
			permanentURL = false;
		} else {
			url = "https://api.mapbox.com/v4/"+basemap+"/"+zoom+"/"+x+"/"+y+"@2x.png256?access_token="+mapboxToken;
		}
		TileImage tile = imageProvider.getTile(tileProvider.getRemoteImageBytes(url, 0, permanentURL, false));
		if(tile == null) return null;
		tile = hidpi ? tile : tile.toLoDPI();
		return tile;
	}

	public TileImage getImageryTile(String imageryType, int z, int x, int y, boolean hidpi) throws IOException {
		return getImageryTile(LayerOutputType.fromString(imageryType), z, x, y, hidpi);
	}

	/**
	 * When the chosen source fails with IOException, the low resolution source is tried as a
	 * fallback.
	 */
	private TileImage getImageryTile(LayerOutputType imageryType, int z, int x, int y, boolean hidpi) throws IOException {
		try{
			Pair<MapSource, String> imagerySource = getImagerySource(imageryType, z, x, y, hidpi);
			TileImage tile = tileProvider.getTile(imagerySource.getFirst(),imagerySource.getSecond(),z,x,y, hidpi);
			return tile;
		} catch (IOException e){
			logger.e("Exception getting imagery tile", e);
			return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias(IMAGERY_LOW_RES_ALIAS), null, z, x, y, hidpi);

		}
	}

	// Lowest zoom at which high resolution imagery is used, lowered by up to IMAGERY_MAX_ZOOM_ADJUST where the
	// zoom exceeds the nominal zoom for the latitude.
	private int getHighResMinZoom(int zoom, int nominalZoom) {
		return IMAGERY_HIGH_RES_MIN_ZOOM - (Math.min(zoom - nominalZoom, IMAGERY_MAX_ZOOM_ADJUST));
	}

	/**
	 * Tries sources in order: naip where the tree covers the high resolution ancestor, then
	 * vantorimagery unless EXPORT, then the low resolution source, and finally the STANDARD
	 * fallback source with its config. Non-STANDARD requests end with the low resolution source.
	 */
	public Pair<MapSource,String> getImagerySource(LayerOutputType imageryType, int zoom, int x, int y, boolean hidpi) throws IOException {
		boolean
				does_mbox = (imageryType == LayerOutputType.STANDARD),
		        can_use_vantor = !(imageryType == LayerOutputType.EXPORT);

		int nominalVantorZoom = WebMercator.getNominalZoomForLatitude(zoom, WebMercator.GoogleTileCenterLat(zoom, y));

		int minZoom = getHighResMinZoom(zoom, nominalVantorZoom);
		boolean
			is_hires = (zoom >= minZoom);

		if(is_hires) {
			int deltaZoom = zoom - minZoom;
			// The coverage check uses the ancestor tile at minZoom that contains this tile.
			int dx = x >> deltaZoom;
			int dy = y >> deltaZoom;
			// naip is considered only when the threshold has not been lowered by the latitude
			// adjustment.
			if(minZoom == IMAGERY_HIGH_RES_MIN_ZOOM) {
				try {
					if(maxZoomTreeProvider.getMaxZoom("naip", getNAIPCfg(IMAGERY_NAIP_LAYER), minZoom, dx, dy) >= minZoom)
						return new Pair<MapSource,String>(RuntimeProperties.getMapSourceByAlias(IMAGERY_NAIP_LAYER), null);
				} catch (MaxZoomTreeParseException e) { }
			}

			MapSource vantorMapSource = RuntimeProperties.getMapSourceByAlias("vantorimagery");
			if(can_use_vantor) {
				try {
					if(maxZoomTreeProvider.getMaxZoom(vantorMapSource.getAlias(), null, minZoom, dx, dy) >= minZoom)
						return new Pair<MapSource,String>(vantorMapSource, null);
				} catch (MaxZoomTreeParseException e) { }
			}
		}

		MapSource mapSource = RuntimeProperties.getMapSourceByAlias(IMAGERY_LOW_RES_ALIAS);
		// Example: zoom 13 at nominal 13, not hidpi, passes 13 <= 14; zoom 15 at nominal 15 fails
		// and falls through.
		if(zoom <= EOX_MAX_ZOOM - (zoom - nominalVantorZoom) - (hidpi ? 1 : 0)) {
			return new Pair<MapSource,String>(mapSource, null);
		}

		if(does_mbox) return new Pair<MapSource,String>(RuntimeProperties.getMapSourceByAlias(IMAGERY_MAPBOX_ALIAS), IMAGERY_MAPBOX_CONFIG);
		else return new Pair<MapSource,String>(mapSource, null);
	}

	public Set<String> getImageryAttributions(LayerOutputType imageryType, int[] zooms, double[] bounds, boolean hidpi, boolean skipHtml) {
		Set<String> ret = new HashSet<String>();
		for(MapSource source : getImagerySources(imageryType, zooms, bounds, hidpi)) {
			ret.add(skipHtml ? source.getPdfCopyright() : source.getCopyright());
		}
		return ret;
	}

	/**
	 * For each zoom, scans the tiles at minZoom covering the bounds and collects each tile's
	 * imagery source, stopping once MAX_IMAGERY_SOURCES distinct sources are found. Zooms below
	 * minZoom contribute only the low resolution source. Latitudes come from bounds[1] and
	 * bounds[3], and the lower nominal zoom of the two is used.
	 */
	public Set<MapSource> getImagerySources(LayerOutputType imageryType, int[] zooms, double[] bounds, boolean hidpi) {

		Set<MapSource> sources = new HashSet<MapSource>();
		for(int i = 0; i < zooms.length; i++) {
			int userZoom = zooms[i];

			int nominalZoom = Math.min(WebMercator.getNominalZoomForLatitude(userZoom, (float)bounds[1]),
					WebMercator.getNominalZoomForLatitude(userZoom, (float)bounds[3]));
			int minZoom = getHighResMinZoom(userZoom, nominalZoom);
			int deltaZoom = userZoom - minZoom;
			if(userZoom < minZoom) {
				sources.add(RuntimeProperties.getMapSourceByAlias(IMAGERY_LOW_RES_ALIAS));
				continue;
			}

			// The north-west corner uses bounds[0] and bounds[3] and the south-east corner uses
			// bounds[2] and bounds[1]; GoogleY flips rows so the loops run north to south.
			int[] NWTile = WebMercator.LatLngToTile(new CTPoint(bounds[0], bounds[3]), minZoom);
			NWTile[1] = WebMercator.GoogleY(NWTile[1], minZoom);
			int[] SETile = WebMercator.LatLngToTile(new CTPoint(bounds[2], bounds[1]), minZoom);
			SETile[1] = WebMercator.GoogleY(SETile[1], minZoom);

			for(int x = NWTile[0]; x <= SETile[0]; x++)
				for(int y = NWTile[1]; y <= SETile[1]; y++) {
					try {
						MapSource src = getImagerySource(imageryType, minZoom, x, y, hidpi).getFirst();
						// without high resolution coverage, check the source used at the requested zoom
						if(IMAGERY_LOW_RES_ALIAS.equals(src.getAlias())) src = getImagerySource(imageryType, userZoom, x << deltaZoom, y << deltaZoom, hidpi).getFirst();
						sources.add(src);
						if(sources.size() == MAX_IMAGERY_SOURCES) return sources;
					} catch (IOException e) {
						// A failing tile is skipped, so the result may miss that tile's source.
						System.out.println("Error parsing imagery source: "+e.getMessage());
					}
				}
		}

		return sources;
	}

	public TileImage getInternalNLCDTile(int z, int googleX, int googleY) throws IOException {
		// No overzoom: above the tree's max zoom for the tile, null is returned.
		return getZoomTreeBackedTile("nlcd", z, googleX, googleY, false);
	}

	public TileImage getInternalCanopyTile(int z, int googleX, int googleY) throws IOException {
		return getZoomTreeBackedTile("canopy", z, googleX, googleY, false);
	}

	// Colors each pixel from the color table by land cover class (row) and tree cover percentage (column)
	private PixelMatrix buildCanopyShading(RGBTile treeCoverTile, RGBTile landCoverTile, byte[][][] colorTable) {
		PixelMatrix pixelMatrix = new PixelMatrix(256, 256);

		int cover;
		int landCoverColorIndex;
		int landCover;

		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				cover = treeCoverTile.read(i, j, 0);
				cover = cover > 100 ? 0 : cover;
				landCoverColorIndex = 0;
				try {
					landCover = landCoverTile == null ? 0 : landCoverTile.read(i, j, 0);
					landCoverColorIndex = landCover == 43 ? 1 : 0;
					landCoverColorIndex = landCover == 41 ? 2 : landCoverColorIndex;
				} catch (ArrayIndexOutOfBoundsException e) { }
				byte[] colorResult = colorTable[landCoverColorIndex][cover];
				pixelMatrix.setPixel(i, j, 255, colorResult[0] & 0xff, colorResult[1] & 0xff, colorResult[2] & 0xff);
			}
		}

		return pixelMatrix;
	}

	/**
	 * Above the internal canopy max zoom, an averaged overzoomed cs matrix is returned. Otherwise
	 * the canopy fetch runs on the io scheduler while the land cover fetch runs on the subscribing
	 * thread, and zip joins them. No canopy coverage yields an empty 256-pixel tile, while a land
	 * cover failure surfaces as IOException.
	 */
	public TileImage canopyshade(final int z, final int googleX, final int googleY) throws IOException {

		final MapSource canopyMapSource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		if(z > canopyMapSource.getMaxZoom(z, googleY)) {
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(RuntimeProperties.getMapSourceByAlias("cs"), null, false, z, googleX, googleY));
		}

		Single<IOExceptionable<RGBTile>> canopySingle = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			@Override
			public IOExceptionable<RGBTile> call() {
				try {
					if(checkCoverage(canopyMapSource, null, z, googleX, googleY))
						return new IOExceptionable<RGBTile>(RGBTile.getGoogle(canopyMapSource, null, z, googleX, googleY));
					return new IOExceptionable<RGBTile>((RGBTile) null);
				} catch (IOException e) { return new IOExceptionable<RGBTile>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>(new IOException("Error fetching canopy tile")))
			.subscribeOn(Schedulers.io());

		Single<IOExceptionable<RGBTile>> landCoverSingle = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			@Override
			public IOExceptionable<RGBTile> call() throws IOException {
				return new IOExceptionable<RGBTile>(RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("nlcdinternal"), null, z, googleX, googleY));
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>(new IOException("Error fetching nlcd tile")));

		TileImage ip = Single.zip(canopySingle, landCoverSingle, new BiFunction<IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<RGBTile> canopyIOX, IOExceptionable<RGBTile> landCoverIOX) {
				try {
					RGBTile canopyTile = canopyIOX.get();
					RGBTile landCoverTile = landCoverIOX.get();
					if(canopyTile == null) return new IOExceptionable<TileImage>((TileImage) null);

					// Each row ramps from white at 0% to a forest color at 100%, e.g. row 0 at 50%
					// red is round(127.5 + 45) = 173.
					if(canopyColors == null) {
						synchronized(canopyColorMutex) {
							if(canopyColors == null) {
								byte[][][] canopyShades = new byte[3][101][3];
								int[][] forest_scaled_shaded_over_white = new int[][]{{90,140,55},{105,155,50},{120,170,45}};
								for(int i = 0; i < 3; i++) {
									for(int j = 0; j <= 100; j++) {
										canopyShades[i][j][0] = (byte)combineSingleChannel(255, forest_scaled_shaded_over_white[i][0], j / (float)100);
										canopyShades[i][j][1] = (byte)combineSingleChannel(255, forest_scaled_shaded_over_white[i][1], j / (float)100);
										canopyShades[i][j][2] = (byte)combineSingleChannel(255, forest_scaled_shaded_over_white[i][2], j / (float)100);
									}
								}
								canopyColors = canopyShades;
							}
						}
					}

					PixelMatrix canopyMatrix = buildCanopyShading(canopyTile, landCoverTile, canopyColors);
					return new IOExceptionable<TileImage>(imageProvider.getTile(canopyMatrix));
				} catch (IOException e) { return new IOExceptionable<TileImage>(e); }
			}
		}).blockingGet().get();
		return ip == null ? imageProvider.getTile(256) : ip;
	}

	/**
	 * Unlike canopyshade, missing coverage is an IOException and land cover is not used, so only
	 * row 0 of the night table is read.
	 */
	public TileImage nightCanopyShade(int z, int googleX, int googleY) throws IOException {

		MapSource canopyMapSource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		if(z > canopyMapSource.getMaxZoom(z, googleY)) {
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(RuntimeProperties.getMapSourceByAlias("cs"), null, true, z, googleX, googleY));
		}

		RGBTile canopyTile = checkCoverage(canopyMapSource, null, z, googleX, googleY) ? RGBTile.getGoogle(canopyMapSource, null, z, googleX, googleY) : null;
		if(canopyTile == null) throw new IOException("Error fetching canopy tile");

		if(nightCanopyColors == null) {
			synchronized(canopyColorMutex) {
				if(nightCanopyColors == null) {
					byte[][][] nightShades = new byte[1][101][3];
					for(int i = 0; i <= 100; i++) {
						// The ramp runs from black only a third of the way toward the color, since
						// cover is divided by 300, e.g. 100% gives 35, 52, 17.
						nightShades[0][i][0] = (byte)combineSingleChannel(0, 105, i / (float)300);
						nightShades[0][i][1] = (byte)combineSingleChannel(0, 155, i / (float)300);
						nightShades[0][i][2] = (byte)combineSingleChannel(0, 50, i / (float)300);
					}
					nightCanopyColors = nightShades;
				}
			}
		}

		PixelMatrix canopyMatrix = buildCanopyShading(canopyTile, null, nightCanopyColors);
		return imageProvider.getTile(canopyMatrix);
	}

	/**
	 * cfg is default-deciduous[-mixed] as RRGGBB hex; mixed defaults to the halfway blend of the
	 * first two. Above the canopy max zoom, an ad hoc dynamic csc source capped at zoom 12 is
	 * averaged with this cfg. Each pixel blends white toward its land cover color by tree cover
	 * percent.
	 */
	public TileImage customCanopyShade(String cfg, int z, int googleX, int googleY) throws IOException {
		MapSource canopyMapSource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		if(z > canopyMapSource.getMaxZoom(z, googleY)) {
			MapSource cs = new MapSource();
			cs.setAlias("csc");
			cs.setTemplate("/tile/csc_{V}/{Z}/{X}/{Y}.png");
			cs.setMaxZoom(12);
			cs.setDynamic(true);
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(cs, cfg, false, z, googleX, googleY));
		}

		RGBTile canopyTile = checkCoverage(canopyMapSource, null, z, googleX, googleY) ? RGBTile.getGoogle(canopyMapSource, null, z, googleX, googleY) : null;

		RGBTile landCoverTile = RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("nlcdinternal"), null, z, googleX, googleY);

		// With neither input tile, an empty 256-pixel tile is returned.
		if(canopyTile == null && landCoverTile == null) {
			return imageProvider.getTile(256);
		}

		String[] c = cfg.split("-");
		String cc = c[0];
		int[] defaultColor = new int[]{255, Integer.parseInt(cc.substring(0, 2), 16), Integer.parseInt(cc.substring(2, 4), 16), Integer.parseInt(cc.substring(4, 6), 16)};
		cc = c[1];
		int[] deciduousColor = new int[]{255, Integer.parseInt(cc.substring(0, 2), 16), Integer.parseInt(cc.substring(2, 4), 16), Integer.parseInt(cc.substring(4, 6), 16)};
		int[] mixedColor = combineARGB(defaultColor, deciduousColor, 0.5f);
		if(c.length > 2) {
			cc = c[2];
			mixedColor = new int[]{255, Integer.parseInt(cc.substring(0, 2), 16), Integer.parseInt(cc.substring(2, 4), 16), Integer.parseInt(cc.substring(4, 6), 16)};
		}

		PixelMatrix canopyMatrix = new PixelMatrix(256, 256);
		int cover;
		int landCover;
		int[] color;
		int n = 0;
		int a = 0;
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				// A missing canopy tile yields 127, which sends every pixel through the land cover
				// estimate below.
				cover = canopyTile == null ? 127 : canopyTile.read(i, j)[0];
				if(cover > 100) {
					// no canopy value: estimate from forest land cover in the surrounding pixels
					if(landCoverTile != null) {
						a = 0;
						n = 0;
						// The 3x3 neighborhood is clipped at the tile edges, so n counts only
						// pixels inside the tile.
						for(int di = Math.min(1, i) * -1; di <= Math.min(255 - i, 1); di++) {
							for(int dj = Math.min(1, j) * -1; dj <= Math.min(255 - j, 1); dj++) {
								landCover = landCoverTile.read(i + di, j + dj)[0];
								n++;
								a += landCover >= 41 && landCover <= 43 ? 60 : 0;
							}
						}
						// Each forest land cover neighbor (41-43) counts as 60%, e.g. a corner
						// pixel with 2 of 4 forest neighbors gets 120 / 4 = 30.
						cover = a / n;
					} else { cover = 0; }
				}
				landCover = landCoverTile == null ? 0 : landCoverTile.read(i, j)[0];
				// 41 gives the deciduous color and 43 the mixed one; every other class, including
				// 42, uses the default color.
				color = landCover == 41 ? deciduousColor : defaultColor; color = landCover == 43 ? mixedColor : color;
				canopyMatrix.setPixel(i, j, combineARGB(new int[]{255, 255, 255, 255}, color, cover / (float)100));
			}
		}
		return imageProvider.getTile(canopyMatrix);
	}

	public TileImage getSMATile(int z, int googleX, int googleY, boolean hidpi) throws IOException {

		TileImage sma = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "sma", z, googleX, googleY, 1.0f, hidpi);
		// The layer is left more opaque below zoom 10 than at closer zooms.
		sma.translucify(z < 10 ? 0.5f : 0.15f);
		return sma;

	}

	public TileImage getGeologyTile(int z, int googleX, int googleY, boolean hidpi) throws IOException{
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "geology", z, googleX, googleY, 1f, hidpi);
	}

	public TileImage getMVUMTile(int z, int googleX, int googleY, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "mvum", z, googleX, googleY, 1f, hidpi);
	}

	public TileImage getFireHistoryTile(String year, int z, int googleX, int googleY, float multiplier, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "fire/"+year, z, googleX, googleY, multiplier, hidpi);
	}

	private TileImage getModisViirsFireTile(String layers, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		TileImage ov = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik2"), "modis/overlay-"+layers, z, x, y, multiplier, hidpi);
		// The overlay alone is returned for p, below zoom 13, and for h only below zoom 8;
		// otherwise a translucent base is added under it.
		if("p".equals(layers) || (z <= 12 && (!"h".equals(layers) || z <= 7))) return ov;
		TileImage base = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik2"), "modis/base-"+layers, z, x, y, multiplier, hidpi);
		base.translucify(("h".equals(layers) || "i".equals(layers)) ? 0.5f : 0.25f);
		base.draw(ov, 1, 0, 0);
		return (hidpi ? base : base.toLoDPI());
	}

	public TileImage getGoesFireDetectionTile(String date, int z, int x, int y, boolean hidpi) throws IOException {
		// The date argument is not used; the tile always comes from the fixed goes/fire config.
		String timestamp = "goes/fire";
		TileImage goes = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), timestamp, z, x, y, 1, hidpi);
		if(goes == null) return null;
		return (hidpi ? goes : goes.toLoDPI());
	}

	private TileImage getGoesFireTemperatureTile(String band, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage tile = getGoesTempTile(StringUtils.defaultIfEmpty(band, "0"), z, x, y, hidpi);
		if(tile == null) return null;
		PixelMatrix pm = tile.getMatrix();
		int[] pxl = new int[4];
		for(int i = 0; i < pm.getWidth(); i++)
			for(int j = 0; j < pm.getHeight(); j++) {
				pm.getPixel(i,j,pxl);
				// Alpha becomes 40% of channel 1, e.g. 200 gives alpha 80.
				pxl[0] = (int)(pxl[1] * 0.4);
				pm.setPixel(i,j,pxl);
			}
		tile.notifyPixelMatrixUpdated();
		tile = hidpi ? tile : tile.toLoDPI();
		return tile;
	}

	public TileImage getActiveFireTile(String layers, int z, int x, int y, float multiplier, boolean hidpi) throws IOException {
		// Leading g selects the temperature tile with the rest as its argument, d selects
		// detection, mpg draws mp fire data over detection, and anything else goes to the fire
		// layer renderer; "undefined" is treated as mp.
		layers = "undefined".equals(layers) ? "mp" : layers;

		if(layers != null && layers.length() > 0 && 'g' == layers.charAt(0))
			return getGoesFireTemperatureTile(layers.substring(1), z, x, y, hidpi);
		if("d".equals(layers))
			return getGoesFireDetectionTile(null, z, x, y, hidpi);
		if("mpg".equals(layers)) {
			TileImage tile = getGoesFireDetectionTile(null, z, x, y, hidpi);
			tile.draw(getModisViirsFireTile("mp", z, x, y, multiplier, hidpi), 1);
			return tile;
		}

		return getModisViirsFireTile(layers, z, x, y, multiplier, hidpi);
	}

	public TileImage getGoesTile(String date, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage goes = null;
		// date must be numeric or parseLong throws; values below the seconds in a day select the
		// rgb- config and larger ones the rgb-at- config. The tile is fetched hidpi and downscaled
		// when needed.
		if(Long.parseLong(date) < (60 * 60 * 24))
			goes = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/rgb-"+date, z, x, y, 1, true);
		else goes = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/rgb-at-"+date, z, x, y, 1, true);
		if(goes == null) return null;
		return (hidpi ? goes : goes.toLoDPI());
	}

	public TileImage getGoesTempTile(String date, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage goes = null;
		if(Long.parseLong(date) < (60 * 60 * 24))
			goes = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/false-"+date, z, x, y, 1, true);
		else goes = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/false-at-"+date, z, x, y, 1, true);
		if(goes == null) return null;
		return (hidpi ? goes : goes.toLoDPI());
	}

	public TileImage getCombinedTile(String layers, boolean night, int z, int x, int y, float multiplier, boolean hidpi) throws IOException{
		// The key covers every argument, so any difference in layers, opacity or density renders
		// separately.
		String cacheKey = "composite-" + layers + "-" + night + "-" + z + "-" + x + "-" + y + "-" + multiplier + "-" + hidpi;
		Nullable<Serializable> result = cacheProvider.get(cacheKey);
		if(result != null) {
			return imageProvider.getTile((byte[]) result.get());
		}

		Triplet<MapSource[], String[], float[]> tile = LayerManager.getLayersFromStr(layers);
		TileImage tileImage = this.getCombinedTile(tile.getFirst(), tile.getSecond(), tile.getThird(), night, z, x, y, multiplier, hidpi);
		if (tileImage == null) {
			// A null render is cached too, with the same 60 expiry argument as real tiles.
			cacheProvider.set("composite", cacheKey, null, 60);
			return null;
		}
		cacheProvider.set("composite", cacheKey, tileImage.write(), 60);

		return tileImage;

	}

	private static void sleep(long ms) {
		try {
			// The interrupt is swallowed and the interrupted status stays cleared, so the retry
			// goes ahead.
			Thread.sleep(ms);
		} catch (InterruptedException ignore) {}
	}

	// Retries a failed render after 1s and again after 5s; returns null if all attempts fail
	public static TileImage retryOnException(Callable<TileImage> tileLayerStream) {
		try {
			TileImage tile = tileLayerStream.call();
			return tile;
		} catch (Exception e) {
			sleep(1000);
			try {
				TileImage tile = tileLayerStream.call();
				return tile;
			} catch (Exception e1) {
				sleep(5000);
				try {
					TileImage tile = tileLayerStream.call();
					return tile;
				} catch (Exception e2) {
					logger.e("Render retry failed: "+e2.toString());
					return null;
				}
			}
		}
	}

    /**
     * Draws layers bottom to top in array order. Relief aliases r2, r3 and rb are recorded rather
     * than drawn, the last one winning, and applied as non-dark relief over the finished
     * composite. Alpha overlays scale their proportion by opacity percent, e.g. 0.8 at 50 draws at
     * 0.4.
     */
    public TileImage getCombinedTile(Object[] generics, String[] splitMarkup, float[] proportions, boolean dark, int z, int googleX, int googleY, float multiplier, boolean hidpi) throws IOException{
        final int size = (hidpi ? 512 : 256);
        TileImage combinedTile = imageProvider.getTile(size);
        TileImage tileScratch;

        String reliefMarkup = "m315";
        float reliefOpacity = 0.0f;
        for(int i = 0; i < generics.length; i++) {
            if(generics[i] instanceof MapSource) {
                MapSource ms = (MapSource) generics[i];
                String alias = ms.getAlias();

                if("r2".equals(alias) || "r3".equals(alias) || "rb".equals(alias)) {
                    // relief layers are applied as shading after all other layers
                    reliefOpacity = proportions[i];
                    String defined = splitMarkup[i];
                    if(defined != null) reliefMarkup = defined;
                    else if ("r3".equals(alias)) {
                        reliefMarkup = "terrain";
                    }
                } else {
                    tileScratch = tileProvider.getTile(ms, splitMarkup[i], dark, z, googleX, googleY, multiplier, hidpi);
                    if(tileScratch != null) {
                        float coeff = proportions[i];
                        if(ms.isAlphaOverlay()) {
                            coeff = coeff * ms.getOpacity() / 100f;
                        }

                        combinedTile.draw(tileScratch, coeff);
                    }
                }
            } else if(generics[i] instanceof ICustomLayer) {
                MapSource ms = ((ICustomLayer) generics[i]).asMapSource();
                // Custom layers are drawn without markup or multiplier.
                tileScratch = tileProvider.getTile(ms, null, dark, z, googleX, googleY, hidpi);
                if(tileScratch != null) {
                    float coeff = proportions[i];
                    if(ms.isAlphaOverlay()) {
                        coeff = coeff * ms.getOpacity() / 100f;
                    }
                    combinedTile.draw(tileScratch, coeff);
                }
            }
        }

        if(reliefOpacity > 0) {
            return addEnhancedRelief(combinedTile, reliefMarkup, false, reliefOpacity, z, googleX, googleY);
        } else {
            return combinedTile;
        }

    }

	// Gets a tile from a max zoom tree backed source. Above the source's max zoom for the area, the max zoom
	// ancestor is zoomed in when getSmallerTileAtLowerRes is set, otherwise null is returned.
	private TileImage getZoomTreeBackedTile(String alias, int zoom, int x , int y, boolean getSmallerTileAtLowerRes) throws IOException {
		return getZoomTreeBackedTile(alias, null, zoom, x, y, getSmallerTileAtLowerRes);
	}

	/**
	 * Within coverage the tile is fetched directly; above it, the covering ancestor at max zoom is
	 * zoomed by the delta, and the offset is the low bits of x and y. Example: zoom 15 with max 13
	 * and x 10005 uses ancestor x 2501 and offset 1. A tree parse error is logged and the tile is
	 * fetched directly by alias.
	 */
	private TileImage getZoomTreeBackedTile(String alias, String cfg, int zoom, int x, int y, boolean getSmallerTileAtLowerRes) throws IOException {
		try {
			MapSource mapSource = RuntimeProperties.getMapSourceByAlias(alias);

			int maxZoom = maxZoomTreeProvider.getMaxZoom(mapSource.getAlias(), cfg, zoom, x, y);
			if(maxZoom >= zoom) return tileProvider.getTile(mapSource, cfg, zoom, x, y, false);
			if(!getSmallerTileAtLowerRes) return null;

			int zoomDelta = (zoom - maxZoom);
			TileImage tileImpl = tileProvider.getTile(mapSource, cfg, maxZoom, x >> zoomDelta, y >> zoomDelta, false);
			tileImpl = tileProvider.zoom(tileImpl, zoomDelta, x - (x >> zoomDelta << zoomDelta), y - (y >> zoomDelta << zoomDelta));
			return tileImpl;
		} catch (MaxZoomTreeParseException e) {
			logger.e("", e);
			MapSource mapSrc = RuntimeProperties.getMapSourceByAlias(alias);
			return tileProvider.getTile(mapSrc.getAlias(), cfg, zoom, x, y, false);
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Debug tile showing a tree's actual max zoom for the tile: a translucent fill from red at the
	 * source's min zoom to yellow at its max, the value in large text at the center, and the
	 * tile's z/x/y at the lower right. Example: min 0, max 16, value 12 gives green 191.
	 */
	public TileImage getZoomTreeVisualizationTile(String alias, String cfg, int zoom, int x, int y) throws IOException {
		try {
			try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
				MapSource mapSource = RuntimeProperties.getMapSourceByAlias(alias);
				int maxZoom = maxZoomTreeProvider.getActualMaxZoom(mapSource.getAlias(), cfg, zoom, x, y);
				String s = String.valueOf(maxZoom);

				BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = image.createGraphics();

				int mapSourceMaxZ = mapSource.getMaxZoom(zoom, y), mapSourceMinZ = mapSource.getMinZoom();

				int greenness = Math.max(0, Math.min(255, ((maxZoom - mapSourceMinZ) * 255) / (mapSourceMaxZ - mapSourceMinZ)));
				g.setPaint(new Color(255, greenness, 0, 96));
				g.fillRect(0, 0, 256, 256);

				g.setFont(new Font("Arial", Font.PLAIN, 36));
				g.setColor(Color.BLACK);
				FontMetrics fm = g.getFontMetrics(g.getFont());
				g.drawString(s, 128 - fm.stringWidth(s) / 2, 128 - fm.getHeight() / 2 + fm.getAscent());

				g.setFont(new Font("Arial", Font.PLAIN, 12));
				g.setColor(Color.BLACK);
				s = zoom+"/"+x+"/"+y;
				fm = g.getFontMetrics(g.getFont());
				g.drawString(s, 256 - fm.stringWidth(s), 256 - fm.getHeight() + fm.getAscent());

				ImageIO.write(image, "png", buffer);

				return new TileImage(imageProvider, buffer.toByteArray());
			}
		} catch (MaxZoomTreeParseException e) {
			throw new IOException(e);
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * showOnly a, t or v paints only pixels with that coverage flag; l paints every combination
	 * with its own color. Channel 3, 2 and 1 of the coverage tile carry the a, t and v flags.
	 */
	public TileImage getCellCoverageTile(String showOnly, int zoom, int x, int y, boolean hidpi) throws IOException {

		final boolean
			showA = showOnly.equals("a"),
			showT = showOnly.equals("t"),
			showV = showOnly.equals("v"),
			showAll = showOnly.equals("l");
		final int size = (hidpi ? 512 : 256);		
		TileImage coverageTile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "cellcoverage", zoom, x, y, 1.0f, hidpi);
		if(coverageTile == null) return coverageTile;

		PixelMatrix matrix = coverageTile.getMatrix();

		TileImage coloredTile = imageProvider.getTile(size);
		PixelMatrix cmatrix = coloredTile.getMatrix();

		boolean
			at = false,
			vt = false,
			tt = false;

		int[] pxl = new int[4];
		int[] att = new int[]{255, 0, 168, 225};
		int[] vtt = new int[]{255, 0, 204, 0};
		int[] vzn = new int[]{255, 235, 91, 30};
		int[] tmb = new int[]{255, 225, 0, 115};
		int[] avz = new int[]{255, 67, 67, 117};
		int[] tmo = new int[]{255, 205, 0, 10};
		int[] tag = new int[]{255, 248, 243, 43};

		for(int i = 0; i < size; i++) {
			for(int j = 0; j < size; j++) {
				matrix.getPixel(i,j,pxl);
				at = pxl[3] > 0;
				tt = pxl[2] > 0;
				vt = pxl[1] > 0;

				if(showAll) {
					// The all-three case is checked first because the pairwise and single cases
					// would otherwise also match it.
					if(vt && tt && at) { 
						cmatrix.setPixel(i, j, vtt); 
					} else if (at && tt) {
						cmatrix.setPixel(i, j, tag);
					} else if (at && vt) {
						cmatrix.setPixel(i, j, avz);
					} else if (vt && tt) {
						cmatrix.setPixel(i, j, vzn);
					} else if (at) {
						cmatrix.setPixel(i, j, att);
					} else if (tt) {
						cmatrix.setPixel(i, j, tmb);
					} else if (vt) {
						cmatrix.setPixel(i, j, tmo);
					}
				} else {
					if(showA && at) cmatrix.setPixel(i, j, att);
					else if (showT && tt) cmatrix.setPixel(i, j, tmb);
					else if (showV && vt) cmatrix.setPixel(i, j, tmo);
				}
			}
		}

		coloredTile.notifyPixelMatrixUpdated();

		return coloredTile;

	}

	public TileImage getRecTile(String type, int zoom, int x, int y, boolean hidpi) throws IOException{
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "rec/" + type, zoom, x, y, 1.0f, hidpi);
	}

	public TileImage getThunderForestTile(String type, int zoom, int x, int y) throws IOException {
		// The API key query parameter is added only when the property is set.
		String url = "http://tile.thunderforest.com/"+type+"/"+zoom+"/"+x+"/"+y+".png";
		String apikey = RuntimeProperties.getProperty("thunderForest.apikey");
		if(apikey != null) {
			url = url +"?apikey="+apikey;
		}
		return imageProvider.getTile(tileProvider.getRemoteImageBytes(url, 0, true, false));
	}

	/**
	 * Fill colors for overwriteBlackPixels in getNAIPTile: blue under the imagery basemap,
	 * transparent otherwise.
	 */
	private static final int[] BLUE_ARGB = new int[]{255, 16, 34, 44};
	private static final int[] TRANSPARENT_ARGB = new int[]{0, 0, 0, 0};
	/**
	 * Default fixed shading: slope bands, each with the same color at both ends, so each band is a
	 * flat color.
	 */
	private static final String DEFAULT_SHADING_RELIEF_CFG = "s27-29cF5FF0A-F5FF0Aps30-31cFAB700-FAB700ps32-34cFE7900-FE7900ps35-45cFF0000-FF0000ps46-50c8700E1-8700E1ps51-59c0000FF-0000FFps60-90c000000-000000";
	/**
	 * Default gradient shading: adjoining slope bands whose end colors meet, giving a continuous
	 * ramp.
	 */
	private static final String DEFAULT_SHADING_GRADIENT_CFG = "s0-20cFFFFFF-00FF09ps20-28c00FF09-F5FF09ps28-40cF5FF09-FF0000ps40-55cFF0000-0000FFps55-60c0000FF-000000ps60-90c000000-000000";

	/**
	 * Caps the scan in getImagerySources so that large bounds stop after three distinct sources.
	 */
	private static final int MAX_IMAGERY_SOURCES = 3;

	/**
	 * Immutable tables built at class load, read by maybeTranslateLayerForOutput; STANDARD has no
	 * table and keeps ids unchanged.
	 */
	public static final Map<LayerOutputType, Map<String,String>> LAYER_OUTPUT_TRANSLATIONS = getOutputTranslations();
	private static Map<LayerOutputType, Map<String,String>> getOutputTranslations() {
		Map<LayerOutputType, Map<String,String>> layerOutputTranslations = new HashMap<LayerOutputType, Map<String, String>>();
		Map<String,String> printTranslations = new HashMap<String, String>();
		printTranslations.put("imagery", "printimagery");
		printTranslations.put("mboxsatellite", "printimagery");
		layerOutputTranslations.put(LayerOutputType.PRINT, Collections.unmodifiableMap(printTranslations));
		Map<String,String> exportTranslations = new HashMap<String, String>();
		exportTranslations.put("imagery", "exportimagery");
		exportTranslations.put("mboxsatellite", "exportimagery");
		exportTranslations.put("mbh", "exportmbh");
		layerOutputTranslations.put(LayerOutputType.EXPORT, Collections.unmodifiableMap(exportTranslations));
		return Collections.unmodifiableMap(layerOutputTranslations);
	}

	/**
	 * Immutable at class load, so it cannot be changed at runtime.
	 */
	public static final Set<String> NON_EXPORTABLE_LAYERS = getNonExportableLayers();
	private static Set<String> getNonExportableLayers(){
		Set<String> nonExportable = new HashSet<String>();
		nonExportable.add("mboxsatellite");
		return Collections.unmodifiableSet(nonExportable);
	}

	/**
	 * Evaluated once at class initialization, so later changes to the upstream setting do not
	 * affect it.
	 */
	public static final String MBT_MAPNIK_HYBRID_CFG = RuntimeProperties.isUpstream() ? "hybrid" : "topo";
	public static final String MBT_MAPNIK_OVERLAY_CFG = "overlay";
	public static final String MBT_MAPNIK_TOPO_CFG = "topo";
	public static final String MBT_MAPNIK_ROADS_CFG = "h22-a21-r34-p21";
	public static final String MBT_MAPNIK_STRUCTURES_CFG = "b22";
}
