/*
 * Wires the trackable feeds of an account into the generic AccountObjectService, which reads them
 * through getCollection and writes them back through setCollection.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.TrackableFeed;
import org.welvavio.common.model.UserAccount;

/**
 * Location feeds an account receives.
 */
@Singleton
public class TrackableFeedService extends AccountObjectService<TrackableFeed, TrackableFeed> {

	@Inject
	public TrackableFeedService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(TrackableFeed.class, dao, manager);
	}

	@Override
	public Collection<TrackableFeed> getCollection(UserAccount account) {
		return account.getTrackableFeeds();
	}

	@Override
	public void setCollection(UserAccount account, Collection<TrackableFeed> collection) {
		// Writes back only when given a List; for any other Collection the account's feeds stay as
		// they were.
		if (collection instanceof List) account.setTrackableFeeds((List<TrackableFeed>) collection);
	}
}
