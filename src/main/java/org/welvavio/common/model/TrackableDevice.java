package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * A location-reporting device registered to an account, optionally in a device group.
 */
@Entity
public class TrackableDevice extends AccountObject {
	private TrackableDeviceGroup deviceGroup;

	public TrackableDevice() { }

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public TrackableDeviceGroup getDeviceGroup() {
		return deviceGroup;
	}

	public void setDeviceGroup(TrackableDeviceGroup deviceGroup) {
		this.deviceGroup = deviceGroup;
	}
}
