package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A key with which devices report into a TrackableDeviceGroup. The key value is its id.
 */
@Entity
public class TrackableDeviceKey {
	private TrackableDeviceGroup deviceGroup;
	private String value;

	public TrackableDeviceKey() { }

	public TrackableDeviceKey(TrackableDeviceGroup deviceGroup, String value) {
		this.deviceGroup = deviceGroup;
		this.value = value;
	}

	@ManyToOne
	public TrackableDeviceGroup getDeviceGroup() {
		return deviceGroup;
	}

	public void setDeviceGroup(TrackableDeviceGroup deviceGroup) {
		this.deviceGroup = deviceGroup;
	}

	@Id
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
