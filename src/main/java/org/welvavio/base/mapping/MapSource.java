package org.welvavio.base.mapping;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map layer: where its tiles come from and how it is shown. Resolutions are in metres per pixel
 * at the equator; a zoom given for one is turned into that zoom's resolution.
 */
@Getter
@Setter
public class MapSource implements Serializable {

	public enum Type {
		TILE, TMS, WMS, NATIVE
	}

	private String alias;
	private String name;
	private String template;
	private Type type;
	private String description;
	private String subgroup;
	private boolean defaultVisibility = true;
	private String copyright;
	private boolean dynamicCopyright;
	private String pdfCopyright;
	private float maxResolution = (float) WebMercator.Resolution(21);
	private float baseResolution = (float) WebMercator.Resolution(21);
	private int minZoom;
	private boolean alphaOverlay;
	private boolean data;
	private boolean grayscale;
	private boolean internal;
	private String configurationStr;
	private String iterations;
	private String info;
	/** In percent. */
	private int opacity = 100;
	private int hidpi;
	private boolean dynamic;
	private String refreshIntervalStr;
	private boolean restricted;
	private boolean darkModeEnabled;
	private boolean hideFromIndividuals;
	/** left, bottom, right, top in degrees, or null when unbounded. */
	private double[] bbox;

	/**
	 * @param maxZoom the highest zoom with tiles; null leaves the max resolution as it is
	 */
	public void setMaxZoom(Integer maxZoom) {
		if (maxZoom != null) maxResolution = (float) WebMercator.Resolution(maxZoom);
	}

	public boolean getDynamicCopyright() {
		return dynamicCopyright;
	}

	public void setBaseZoom(int baseZoom) {
		baseResolution = (float) WebMercator.Resolution(baseZoom);
	}

	/**
	 * The highest zoom that still has detail at the latitude of a tile row: a resolution holds more
	 * zooms further from the equator.
	 *
	 * @param tileY a Google row at the zoom
	 */
	public int getMaxZoom(int zoom, int tileY) {
		return WebMercator.getZoomForResolutionAndLatitude(maxResolution, WebMercator.GoogleTileCenterLat(zoom, tileY));
	}

	public IJSONObject toJSONProperties() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("alias", alias);
		json.put("name", name);
		json.put("template", template);
		json.put("type", type);
		json.put("description", description);
		json.put("subgroup", subgroup);
		json.put("copyright", copyright);
		json.put("minzoom", minZoom);
		json.put("maxresolution", maxResolution);
		json.put("alphaOverlay", alphaOverlay);
		json.put("opacity", opacity);
		json.put("defaultVisibility", defaultVisibility);
		if (bbox != null) json.put("bbox", RuntimeProperties.getJSONProvider().getJSONArray(bbox));
		return json;
	}
}
