/*
 * Manages the trackable device groups held on a user account and creates new groups, each seeded
 * with one random HMAC-SHA256 key rendered as URL-safe text. Each service instance builds one key
 * generator, and all generate calls share it under its lock. The account's group list is created
 * empty on first access. Setup finishes through init once the container has set the bean's
 * properties.
 */
package org.welvavio.common.acctobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.welvavio.base.util.Base64;
import org.welvavio.common.model.TrackableDeviceGroup;
import org.welvavio.common.model.TrackableDeviceKey;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class TrackableDeviceGroupService extends AccountObjectService<TrackableDeviceGroup, TrackableDeviceGroup> implements InitializingBean {

	/**
	 * Shared by concurrent generate calls, so every use must hold its monitor.
	 */
	private final KeyGenerator keygen;

	public TrackableDeviceGroupService() {
		super(TrackableDeviceGroup.class);
		keygen = createKeyGen();
	}

	public TrackableDeviceGroupService(ComponentMap map) {
		super(TrackableDeviceGroup.class, map);
		keygen = createKeyGen();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	private static KeyGenerator createKeyGen() {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("HmacSHA256");
			keygen.init(32*8); // 256-bit key for HMAC-SHA256
			return keygen;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Collection<TrackableDeviceGroup> getCollection(UserAccount account) {
		if (account.getTrackableDeviceGroups() == null) account.setTrackableDeviceGroups(new ArrayList<TrackableDeviceGroup>());
		return account.getTrackableDeviceGroups();
	}

	@Override
	public void setCollection(UserAccount account, Collection<TrackableDeviceGroup> collection) {
		// Only a List is stored back; other collection types are ignored.
		if (collection instanceof List) account.setTrackableDeviceGroups((List<TrackableDeviceGroup>) collection);
	}

	public TrackableDeviceGroup generate(String accountId) {
		TrackableDeviceGroup group = new TrackableDeviceGroup();
		group.setAccountId(accountId);
		synchronized(keygen) {
			// The 32-byte key encodes to 44 Base64 characters ending in one '=', so stripping
			// padding and swapping '/' and '+' for '_' and '-' leaves a 43-character URL-safe key.
			group.getKeys().add(new TrackableDeviceKey(group, Base64.encode(keygen.generateKey().getEncoded()).replaceAll("=", "").replaceAll("/", "_").replaceAll("\\+", "-")));
		}
		return group;
	}

	@Override
	public int getCodeSize() {
		return 12;
	}

	@Override
	public boolean isSyncable() {
		return false;
	}
}
