/*
 * Adapts AccountObjectService to the trackable access URLs of an account, giving the base class
 * the list to read and the setter to replace it; it can only be built through injection.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.TrackableAccessUrl;
import org.welvavio.common.model.UserAccount;

/**
 * URLs that give access to an account's tracked devices.
 */
@Singleton
public class TrackableAccessUrlService extends AccountObjectService<TrackableAccessUrl, TrackableAccessUrl> {

	@Inject
	public TrackableAccessUrlService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(TrackableAccessUrl.class, dao, manager);
	}

	@Override
	public Collection<TrackableAccessUrl> getCollection(UserAccount account) {
		return account.getTrackableUrls();
	}

	@Override
	public void setCollection(UserAccount account, Collection<TrackableAccessUrl> collection) {
		// The replacement list is handed to the account as is; a Collection that is not a List
		// leaves the stored URLs untouched.
		if (collection instanceof List) account.setTrackableUrls((List<TrackableAccessUrl>) collection);
	}
}
