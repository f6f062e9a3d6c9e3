/*
 * Adds a device id to an ActiveTrack, read from and written to the deviceId property.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * A track fed live by a device, identified by its device id.
 */
@Entity
public class LiveTrack extends ActiveTrack {
	private String deviceId;

	public LiveTrack() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The superclass reads its properties first, then deviceId comes from the same object.
		setDeviceId(properties.getString("deviceId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("deviceId", deviceId);
		return ret;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
