/*
 * Holds the code, display style and timing settings of one locator subscription on a map, written
 * as GeoJSON properties after MapObject's class key. fromJSONProperties and toJSONProperties pair
 * each field with the same key, so a written feature reads back into the same values. It extends
 * MapObject directly, so it has no geometry and no folder.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * A map's subscription to the position reports of one callsign (its code). Each reporting
 * device gets a Locator styled from this group.
 */
@Entity
public class LocatorGroup extends MapObject {
	private String code;
	private String label;
	private String color;
	private String pattern;
	/**
	 * timeout, trackLength and hideAfter share their names and Integer type with Locator's fields,
	 * which the class comment there says come from this group.
	 */
	private Integer timeout;
	private Integer trackLength;
	private Integer hideAfter;

	public LocatorGroup() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setCode(properties.getString("code"));
		// Two fields differ from their JSON keys: label is title and color is stroke. Renaming a
		// key on one side only breaks the round trip.
		setLabel(properties.getString("title"));
		setColor(properties.getString("stroke"));
		setPattern(properties.getString("pattern"));
		// The Integer settings go straight to their setters with no range check or default.
		setTimeout(properties.getInteger("timeout"));
		setTrackLength(properties.getInteger("trackLength"));
		setHideAfter(properties.getInteger("hideAfter"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		// All seven keys are written each time.
		ret.put("code", code);
		ret.put("title", label);
		ret.put("stroke", color);
		ret.put("pattern", pattern);
		ret.put("timeout", timeout);
		ret.put("trackLength", trackLength);
		ret.put("hideAfter", hideAfter);
		return ret;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Integer getTrackLength() {
		return trackLength;
	}

	public void setTrackLength(Integer trackLength) {
		this.trackLength = trackLength;
	}

	public Integer getHideAfter() {
		return hideAfter;
	}

	public void setHideAfter(Integer hideAfter) {
		this.hideAfter = hideAfter;
	}
}
