/*
 * Holds one custom map layer's settings, filled through the setters or from a JSON object, and
 * turns them into a MapSource on demand. Only the type, the template and, for tile-style types,
 * the max resolution reach the MapSource; the name and the alpha-overlay flag do not.
 */
package org.welvavio.base.model;

import javax.persistence.Lob;
import javax.persistence.Transient;

import org.welvavio.base.mapping.MapSource;
import org.welvavio.compatibility.IJSONObject;

public class CustomLayerStub implements ICustomLayer {
	
	private String name;
	private MapSource.Type type;
	private String template;
	private Integer maxresolution;
	private boolean alphaOverlay;

	public CustomLayerStub() {
		
	}
	
	/**
	 * Reads each field by key; alphaOverlay passes false as the default for the boolean lookup.
	 */
	public CustomLayerStub(IJSONObject jsonObject) {
		setName(jsonObject.getString("name"));
		setType(jsonObject.getEnum(MapSource.Type.class, "type"));
		setTemplate(jsonObject.getString("template"));
		setMaxresolution(jsonObject.getInteger("maxresolution"));
		setAlphaOverlay(jsonObject.getBoolean("alphaOverlay", false));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MapSource.Type getType() {
		return type;
	}

	public void setType(MapSource.Type type) {
		this.type = type;
	}

	/**
	 * Marks the template as a large object for JPA-style persistence.
	 */
	@Lob
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Integer getMaxresolution() {
		return maxresolution;
	}

	public void setMaxresolution(Integer maxresolution) {
		this.maxresolution = maxresolution;
	}

	public boolean isAlphaOverlay() {
		return alphaOverlay;
	}

	public void setAlphaOverlay(boolean alphaOverlay) {
		this.alphaOverlay = alphaOverlay;
	}

	/**
	 * Transient keeps this derived view from being mapped as a persistent property.
	 */
	@Override
	@Transient
    public MapSource asMapSource() {
    	MapSource ms = new MapSource();
    	ms.setType(type);
    	ms.setTemplate(template);
    	// Only TILE and TMS take the max zoom from maxresolution; every other type gets a fixed
    	// max zoom of 20.
    	if (type == MapSource.Type.TILE || type == MapSource.Type.TMS) {
    		ms.setMaxZoom(maxresolution);
    	} else {
    		ms.setMaxZoom(20);
    	}
    	return ms;
    }
}
