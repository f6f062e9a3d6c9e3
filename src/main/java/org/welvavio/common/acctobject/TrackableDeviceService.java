/*
 * Lets AccountObjectService manage the tracked devices stored on a UserAccount by exposing that
 * list and its setter; the device type doubles as its own summary type.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.TrackableDevice;
import org.welvavio.common.model.UserAccount;

/**
 * Devices whose locations an account receives.
 */
@Singleton
public class TrackableDeviceService extends AccountObjectService<TrackableDevice, TrackableDevice> {

	@Inject
	public TrackableDeviceService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(TrackableDevice.class, dao, manager);
	}

	@Override
	public Collection<TrackableDevice> getCollection(UserAccount account) {
		return account.getTrackableDevices();
	}

	@Override
	public void setCollection(UserAccount account, Collection<TrackableDevice> collection) {
		// Anything other than a List is skipped silently, so the account's device list only
		// changes when a List is supplied.
		if (collection instanceof List) account.setTrackableDevices((List<TrackableDevice>) collection);
	}
}
