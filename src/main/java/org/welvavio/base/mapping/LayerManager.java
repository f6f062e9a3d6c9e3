/*
 * Static helpers that turn map-layer configuration into MapSource objects and request URLs.
 * getLayersFromStr splits a comma-separated layer string into parallel arrays of sources, custom
 * URLs and opacities, resolving aliases through LayerProvider and RuntimeProperties.
 * getMapSourcesFromProperties builds one source per configured alias with getSourceFromProperties,
 * and cleanMapSources merges entries that share an alias. getExternalURL fills a source's template
 * for one tile. getZoomTreeURL cuts the template at its first coordinate placeholder and appends a
 * key.
 */
package org.welvavio.base.mapping;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.LayerProvider.LayerOutputType;
import org.welvavio.base.model.CustomLayerStub;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;

public class LayerManager {
	private static ILogger logger = LogFactory
					.getLogger(LayerManager.class);

	/**
	 * Same as the two-argument form with STANDARD output.
	 */
	public static Triplet<MapSource[], String[], float[]> getLayersFromStr(String layersStr) {
		return getLayersFromStr(layersStr, LayerOutputType.STANDARD);
	}

	public static Triplet<MapSource[], String[], float[]> getLayersFromStr(String layersStr, LayerOutputType outputType) {
		String[] names;
		if (layersStr == null) names = new String[0];
		else names = layersStr.split(",");

		float[] opacities = new float[names.length];
        String[] customURLs = new String[names.length];
        for(int i = 0; i < names.length; i++) {
        	// The @ suffix is removed before the underscore split, so the opacity never ends up in
        	// the custom URL. Since idx must be above 0, a leading @ is not a separator and
        	// opacity stays 1.
        	int idx = names[i].indexOf("@");
        	if(idx > 0) {
				// Percent becomes a fraction, so 75 gives 0.75; a non-numeric suffix throws
				// NumberFormatException.
				opacities[i] = Float.parseFloat(names[i].substring(idx+1)) / 100;
            	names[i] = names[i].substring(0, idx);
        	} else {
        		opacities[i] = (float) 1.0;
        	}
            // Only the first underscore splits, so underscores inside the URL survive; entries
            // without one leave customURLs[i] null.
            if(names[i].indexOf("_") > 0) {
				customURLs[i] = RequestUtil.decodeURIComponent(names[i].split("_", 2)[1]);
                names[i] = names[i].split("_", 2)[0];
            }
        }

		MapSource[] sources = new MapSource[names.length];
		for(int i = 0; i < names.length; i++) {
			//Get modified layer for internal use
			String moddedAlias = LayerProvider.maybeTranslateLayerForOutput(names[i], outputType);

			MapSource source = RuntimeProperties.getMapSourceByAlias(moddedAlias);
			// Aliases that do not resolve stay null in the result. The exception is a translated
			// alias of cl or clo, which is built through CustomLayerStub from the JSON provider's
			// reading of the custom URL part.
			if(source == null && ("cl".equals(moddedAlias) || "clo".equals(moddedAlias))) {
                //noinspection deprecation
                source = new CustomLayerStub(RuntimeProperties.getJSONProvider().getJSONObject(customURLs[i])).asMapSource();
            }
			sources[i] = source;
		}
		return new Triplet<MapSource[], String[], float[]>(sources, customURLs, opacities);
	}

	/**
	 * Reads welvavio.map.background.<key>.<field> properties, using the defaults given to
	 * getProperty where a property is unset. If the type property comes back null, valueOf throws
	 * NullPointerException and the method returns null. An unknown type name throws
	 * IllegalArgumentException to the caller.
	 */
	public static MapSource getSourceFromProperties(String key) {
		MapSource source = new MapSource();

		source.setName(RuntimeProperties.getProperty("welvavio.map.background." + key + ".name", ""));
		source.setTemplate(RuntimeProperties.getProperty("welvavio.map.background." + key + ".template", ""));

        try {
            source.setType(MapSource.Type.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".type")));
        } catch (NullPointerException np) {
            return null;
        }

        // The alias defaults to the key itself.
        source.setAlias(RuntimeProperties.getProperty("welvavio.map.background." + key + ".alias", key));
		source.setDescription(RuntimeProperties.getProperty("welvavio.map.background." + key + ".description", ""));
		source.setSubgroup(RuntimeProperties.getProperty("welvavio.map.background." + key + ".subgroup"));
        source.setDefaultVisibility(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".defaultVisibility", "true")));

        // NATIVE sources keep only the fields set above; every field below stays at MapSource's
        // own default for them.
        if(source.getType() != MapSource.Type.NATIVE) {
			source.setCopyright(RuntimeProperties.getProperty("welvavio.map.background." + key + ".copyright"));
			source.setDynamicCopyright(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".dynamicCopyright", "false")));
			source.setPdfCopyright(RuntimeProperties.getProperty("welvavio.map.background." + key + ".pdfCopyright"));
			// A trailing f marks a resolution parsed as a float, and anything else is a zoom
			// level. So "18.5f" sets max resolution 18.5, "18" sets max zoom 18, and the default
			// is zoom 21.
			String mr = RuntimeProperties.getProperty("welvavio.map.background." + key + ".maxresolution", "21");
			if(mr.endsWith("f")) {
				source.setMaxResolution(Float.parseFloat(mr.substring(0, mr.length()-1)));
			} else {
				source.setMaxZoom(Integer.parseInt(mr));
			}

			// Same f-suffix rule for the base level, with default zoom 21.
			String br = RuntimeProperties.getProperty("welvavio.map.background." + key + ".baseresolution", "21");
			if(br.endsWith("f")) {
				source.setBaseResolution(Float.parseFloat(br.substring(0, br.length() - 1)));
			} else {
				source.setBaseZoom(Integer.parseInt(br));
			}

			// minzoom takes precedence over minresolution, which falls back to 5; either way the
			// value must parse as an integer.
			source.setMinZoom(Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + key + ".minzoom", RuntimeProperties.getProperty("welvavio.map.background." + key + ".minresolution", "5"))));
			source.setAlphaOverlay(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".alphaOverlay", "false")));
	        source.setData(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".data", "false")));
	        // Grayscale defaults to the data flag, so data layers are grayscale unless configured
	        // otherwise.
	        source.setGrayscale(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".grayscale", String.valueOf(source.isData()))));
	        source.setInternal(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".internal", "false")));

	        source.setConfigurationStr(RuntimeProperties.getProperty("welvavio.map.background." + key + ".configurations"));
			source.setIterations(RuntimeProperties.getProperty("welvavio.map.background." + key + ".iterations"));
			source.setInfo(RuntimeProperties.getProperty("welvavio.map.background." + key + ".info"));

			// Opacity is read only for alpha overlays and defaults to 100.
			if(source.isAlphaOverlay()) {
	            int o = Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + key + ".opacity", "100"));
                source.setOpacity(o);
			}

			source.setHidpi(Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.background." + key + ".hidpi", "0")));
			source.setDynamic(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".dynamic", "false")));
			source.setRefreshIntervalStr(RuntimeProperties.getProperty("welvavio.map.background." + key + ".refreshInterval", ""));
			source.setRestricted(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".restricted", "false")));
			source.setDarkModeEnabled(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".darkModeEnabled", "false")));
			source.setHideFromIndividuals(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.map.background." + key + ".hideFromIndividuals", "false")));
		}
		return source;
	}

	/**
	 * Reads aliases from welvavio.map.backgrounds, with the optional .custom list appended after
	 * them. A layer that throws while being read is logged and skipped, so the rest still load.
	 */
	public static List<MapSource> getMapSourcesFromProperties() {
		List<MapSource> sources = new ArrayList<MapSource>();
		String propName = "welvavio.map.backgrounds";
		String backgrounds = RuntimeProperties.getProperty(propName);
		String customBackgrounds = RuntimeProperties.getProperty(propName + ".custom", "");
		// An empty .custom value adds nothing, so no empty alias is split out of it.
		String totalBackgrounds = customBackgrounds.length() > 0 ? backgrounds + "," + customBackgrounds : backgrounds;
		for (String alias : totalBackgrounds.split(",")) {
			try {
			    MapSource source = getSourceFromProperties(alias);
			    // A null source, meaning no type was configured, is dropped without logging.
			    if(source != null) sources.add(source);
			} catch (Exception e) {
				logger.w("Error with map layer " + alias, e);
			}
		}
		return sources;
	}

	/**
	 * Merges each later entry into the first entry with the same alias, in place. The first entry
	 * keeps the smaller max resolution and min zoom and the larger base resolution, and the later
	 * entry is removed. For example, two "sat" entries with min zooms 5 and 3 leave one entry with
	 * min zoom 3. The given list must support remove and is returned modified; two null aliases
	 * count as equal.
	 */
	public static List<MapSource> cleanMapSources(List<MapSource> layers) {
		for (int i=0; i < layers.size(); i++) {
			MapSource layerI = layers.get(i);
			for (int j=i+1; j < layers.size(); j++) {
				MapSource layerJ = layers.get(j);
				if (StringUtils.equals(layerI.getAlias(), layerJ.getAlias())) {
					layerI.setMaxResolution(Math.min(layerJ.getMaxResolution(), layerI.getMaxResolution()));
					layerI.setBaseResolution(Math.max(layerJ.getBaseResolution(), layerI.getBaseResolution()));
					layerI.setMinZoom(Math.min(layerJ.getMinZoom(), layerI.getMinZoom()));
					layers.remove(j);
					// Step back after removal so the element shifted into slot j is still
					// compared.
					j--;
				}
			}
		}
		return layers;
	}

	/**
	 * Calculates the external URL to query for a background map layer, based on map coordinates and the template for that map source
	 *
	 * @param source The MapSource (background map layer) to query
	 * @param vString The version string to substitute for the {V} in the url template
     * @param z The tile zoom level
     * @param x The tile x coordinate
     * @param y The tile y coordinate
     * @param retina If true, use the @2x version of the requested tile. Has no effect for non-tile sources.
	 *
	 * @return the URL, or null for unsupported source types
	 * @throws IOException if the URL cannot be encoded
	 */
	public static String getExternalURL(MapSource source, String vString, int z, int x, int y, boolean retina) throws IOException {
		String urlStr = null;
		if(source.getType() == MapSource.Type.TILE || source.getType() == MapSource.Type.TMS) {
			StringBuffer url = new StringBuffer(source.getTemplate());
			String version = "";
			if(vString != null) version = vString;
			// Each placeholder is replaced once, at its first occurrence; a second {Z} in the
			// template stays as written.
			if(url.indexOf("{V}") >= 0) url.replace(url.indexOf("{V}"), url.indexOf("{V}")+3, version);
			if(url.indexOf("{Z}") >= 0) url.replace(url.indexOf("{Z}"), url.indexOf("{Z}")+3, Integer.toString(z));
			if(url.indexOf("{X}") >= 0) url.replace(url.indexOf("{X}"), url.indexOf("{X}")+3, Integer.toString(x));
			// For TMS the row goes through WebMercator.GoogleY(y, z); TILE uses y as given.
			if(url.indexOf("{Y}") >= 0) url.replace(url.indexOf("{Y}"), url.indexOf("{Y}")+3, Integer.toString(source.getType() == MapSource.Type.TMS ? WebMercator.GoogleY(y, z) : y));
			// {2x} becomes "@2x" for retina requests and is removed otherwise.
			if(url.indexOf("{2x}") >= 0) url.replace(url.indexOf("{2x}"), url.indexOf("{2x}")+4, retina ? "@2x" : "");
			urlStr = url.toString();

		} else if (source.getType() == MapSource.Type.WMS) {
			double bounds[];
			// Templates whose SRS or bboxSR names one of the listed Web Mercator codes take bounds
			// from TileBounds, and all others from TileLLBounds. Both take the row after GoogleY.
			// Because the test is indexOf > 0, a match at the very start of the template is not
			// counted.
			if(source.getTemplate().indexOf("SRS=EPSG:900913") > 0 || source.getTemplate().indexOf("SRS=EPSG%3A900913") > 0 || source.getTemplate().indexOf("SRS=EPSG:3857") > 0 || source.getTemplate().indexOf("SRS=EPSG%3A3857") > 0 ||
					source.getTemplate().indexOf("SRS=102100") > 0 || source.getTemplate().indexOf("bboxSR=EPSG:900913") > 0 || source.getTemplate().indexOf("bboxSR=EPSG:3857") > 0 || source.getTemplate().indexOf("bboxSR=102100") > 0) {
				bounds = WebMercator.TileBounds(x, WebMercator.GoogleY(y, z), z).getCoordinates();
			} else {
				bounds = WebMercator.TileLLBounds(x, WebMercator.GoogleY(y, z), z).getCoordinates();
			}

			StringBuffer url = new StringBuffer(source.getTemplate());
			// Bounds are written with five decimals under Locale.ROOT, so the separator is a dot
			// in any default locale; array order is left, bottom, right, top.
			if(url.indexOf("{left}") >= 0) url.replace(url.indexOf("{left}"), url.indexOf("{left}")+6, String.format(Locale.ROOT, "%.5f", bounds[0]));
			if(url.indexOf("{bottom}") >= 0) url.replace(url.indexOf("{bottom}"), url.indexOf("{bottom}")+8, String.format(Locale.ROOT, "%.5f", bounds[1]));
			if(url.indexOf("{right}") >= 0) url.replace(url.indexOf("{right}"), url.indexOf("{right}")+7, String.format(Locale.ROOT, "%.5f", bounds[2]));
			if(url.indexOf("{top}") >= 0) url.replace(url.indexOf("{top}"), url.indexOf("{top}")+5, String.format(Locale.ROOT, "%.5f", bounds[3]));
			// Together with the next line, the first two {tilesize} occurrences become 256.
			if(url.indexOf("{tilesize}") >= 0) url.replace(url.indexOf("{tilesize}"), url.indexOf("{tilesize}")+10, "256");
			if(url.indexOf("{tilesize}") >= 0) url.replace(url.indexOf("{tilesize}"), url.indexOf("{tilesize}")+10, "256");
			urlStr = url.toString().replaceAll(" ", "%20");
		}
		// Templates starting with {U} skip URI handling and are returned with only the
		// substitutions above. Others are trimmed and passed through URI.toASCIIString, which
		// percent-encodes non-ASCII characters. A string URI cannot parse becomes an IOException.
		if (urlStr != null && !urlStr.startsWith("{U}")) {
			try {
				 URI urlUri = new URI(urlStr.trim().replace(" ", "%20"));
				return urlUri.toASCIIString();
			} catch (URISyntaxException e) {
				throw new IOException("Error encoding custom URL: " + urlStr);
			}
		}
		// Null for types other than TILE, TMS and WMS.
		return urlStr;
	}

	public static String getZoomTreeURL(MapSource source, String vString, String ztKey) {
		StringBuffer url = new StringBuffer(source.getTemplate());
		String version = "";
		if(vString != null) version = vString;
		int offset;
		if(source.getType() == MapSource.Type.TILE || source.getType() == MapSource.Type.TMS) {
			if(url.indexOf("{V}") >= 0) url.replace(url.indexOf("{V}"), url.indexOf("{V}")+3, version);
			offset = url.indexOf("{Z}") >= 0 ? url.indexOf("{Z}") : -1;
		} else if (source.getType() == MapSource.Type.WMS) {
			offset = url.length();
			if(url.indexOf("{left}") >= 0) offset = Math.min(offset, url.indexOf("{left}"));
			if(url.indexOf("{bottom}") >= 0) offset = Math.min(offset, url.indexOf("{bottom}"));
			if(url.indexOf("{right}") >= 0) offset = Math.min(offset, url.indexOf("{right}"));
			if(url.indexOf("{top}") >= 0) offset = Math.min(offset, url.indexOf("{top}"));
			if(url.indexOf("{tilesize}") >= 0) offset = Math.min(offset, url.indexOf("{tilesize}"));
			if(url.indexOf("{tilesize}") >= 0) offset = Math.min(offset, url.indexOf("{tilesize}"));
			// An unchanged offset means no WMS placeholder was found, which makes the method
			// return null.
			if(offset == url.length()) offset = -1;
		} else {
			offset = -1;
		}
		if(offset >= 0) {
			// Spaces in the kept prefix or the key become %20.
			return url.replace(offset, url.length(), ztKey).toString().replaceAll(" ", "%20");
		}
		return null;
	}

}
