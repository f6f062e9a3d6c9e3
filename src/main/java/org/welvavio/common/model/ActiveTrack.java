package org.welvavio.common.model;

import java.util.List;

import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.compatibility.IJSONObject;

/**
 * A track that grows while it is followed: recorded in the app, fed live, or reported by a
 * locator. Styled like a Shape: opacity is stored as a percentage and exchanged as a fraction.
 */
@MappedSuperclass
public abstract class ActiveTrack extends GeoMapObject {
	private Way way;
	private String label;
	private String color;
	private String pattern;
	private Float weight = 1f;
	private Float strokeOpacity = 100f;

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
		setColor(properties.getString("stroke"));
		setPattern(properties.getString("pattern"));
		setWeight(properties.getFloat("stroke-width", 1f));
		setStrokeOpacity(properties.getFloat("stroke-opacity", 1f) * 100);
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		ret.put("stroke", color);
		ret.put("pattern", pattern);
		ret.put("stroke-width", weight);
		ret.put("stroke-opacity", strokeOpacity != null ? strokeOpacity / 100 : 1);
		return ret;
	}

	/**
	 * The way is saved and deleted with the track.
	 */
	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}

	/**
	 * The last point of the way, or null when the way has no points.
	 */
	@Transient
	public Waypoint getPosition() {
		if (way == null) return null;
		List<Waypoint> points = way.makeWaypoints();
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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
}
