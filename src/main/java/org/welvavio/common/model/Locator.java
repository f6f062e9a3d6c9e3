/*
 * Adds a callsign and three Integer settings to an ActiveTrack, each under a property key named
 * like its field. fromJSONProperties and toJSONProperties use the same keys, so a written feature
 * reads back into the same values.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * The track of one callsign on one map, fed by position reports. Timeout, track length and
 * hide-after come from the LocatorGroup that created it.
 */
@Entity
public class Locator extends ActiveTrack {
	private String callsign;
	/**
	 * Boxed Integer fields, so an unset timing setting can be null.
	 */
	private Integer timeout;
	private Integer trackLength;
	private Integer hideAfter;

	public Locator() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setCallsign(properties.getString("callsign"));
		// Each of the three values goes straight to its setter with no range check or default.
		setTimeout(properties.getInteger("timeout"));
		setTrackLength(properties.getInteger("trackLength"));
		setHideAfter(properties.getInteger("hideAfter"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		// The superclass properties come first; the four keys are then added.
		IJSONObject ret = super.toJSONProperties();
		ret.put("callsign", callsign);
		ret.put("timeout", timeout);
		ret.put("trackLength", trackLength);
		ret.put("hideAfter", hideAfter);
		return ret;
	}

	public String getCallsign() {
		return callsign;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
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
