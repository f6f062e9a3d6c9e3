/*
 * Line or area feature on a map: a way plus title, description and stroke and fill styling,
 * converted to and from JSON properties. Opacities are stored as percentages but exchanged as
 * fractions, so import multiplies by 100 and export divides by 100. The route-or-track type
 * belongs to the way; when no way is attached at import, it is held in cachedWayType and exported
 * from there.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.gpx.WayType;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Shape extends GeoMapObject {
	private Way way;
	private String label;
	private String comments;
	private String color;
	private String pattern;
	/**
	 * These defaults match the import fallbacks: width 1, full stroke opacity and 10 percent fill.
	 */
	private Float weight = 1f;
	private Float strokeOpacity = 100f;
	private Float fill = 10f;
	
	public Shape() { }

	/**
	 * Holds the gpstype read while way was null; it has no getter, so it is not persisted with the
	 * entity.
	 */
	private WayType cachedWayType = null;
	
	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		if (create && way == null) {
			way = new Way();
		}
		return way;
	}
	
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setLabel(properties.getString("title"));
		setComments(properties.getString("description"));
		setColor(properties.getString("stroke"));
		setPattern(properties.getString("pattern"));
		setWeight(properties.getFloat("stroke-width", 1f));
		// Example: stroke-opacity 0.5 is stored as 50, and a missing value falls back to 1, stored
		// as 100.
		setStrokeOpacity(properties.getFloat("stroke-opacity", 1f) * 100);
		setFill(properties.getFloat("fill-opacity", 0.1f) * 100);
		if (way != null) {
			// Any gpstype other than exactly ROUTE, a missing one included, becomes TRACK.
			way.setGpstype("ROUTE".equals(properties.getString("gpstype")) ? WayType.ROUTE : WayType.TRACK);
		} else {
			cachedWayType = "ROUTE".equals(properties.getString("gpstype")) ? WayType.ROUTE : WayType.TRACK;
		}
		
		// Keys read from here on override the ones above; weight and strokeOpacity are taken as
		// already on the stored scale, with no multiplication.
		if (properties.has("label", false)) {
			setLabel(properties.getString("label"));
		}
		if (properties.has("comments", false)) {
			setComments(properties.getString("comments"));
		}
		if (properties.has("color", true)) {
			setColor(properties.getString("color"));
		}
		if (properties.has("weight", true)) {
			setWeight(properties.getFloat("weight", 1f));
		}
		if (properties.has("strokeOpacity", true)) {
			setStrokeOpacity(properties.getFloat("strokeOpacity", 100f));
		}
		// Fill is read without a default, so it replaces the stored value only when the key yields
		// a non-null number.
		Float fill = properties.getFloat("fill");
		if (fill != null) {
			setFill(fill);
		}
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		ret.put("description", comments);
		ret.put("stroke", color);
		ret.put("pattern", pattern);
		ret.put("stroke-width", weight);
		// Null opacities export as 1 and 0.1; a stored 50 exports as 0.5.
		ret.put("stroke-opacity", strokeOpacity != null ? strokeOpacity / 100 : 1);
		ret.put("fill", color);
		ret.put("fill-opacity", fill != null ? fill / 100 : 0.1f);
		// The way's own type wins over the cached one; with neither, no gpstype key is written.
		if (way != null && way.getGpstype() != null) {
			ret.put("gpstype", way.getGpstype().toString());
		} else if (cachedWayType != null) {
			ret.put("gpstype", cachedWayType.toString());
		}
		return ret;
	}
	
    @ManyToOne
    @Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}
	
	@Transient
	public Way getGeometry() {
		return way;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Float getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(Float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	public Float getFill() {
		return fill;
	}


	public void setFill(Float fill) {
		this.fill = fill;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}

	@Lob
	public String getComments() {
		return comments;
	}

	
}
