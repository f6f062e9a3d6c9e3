/*
 * Exposes an account's saved tracks to AccountObjectService; the second type argument is
 * UserTrackSummary rather than UserTrack, so the base is given a separate summary type alongside
 * the full track.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.model.UserTrackSummary;
import org.welvavio.compatibility.ComponentMap;

/**
 * Tracks saved to an account.
 */
@Singleton
public class UserTrackService extends AccountObjectService<UserTrack, UserTrackSummary> {

	@Inject
	public UserTrackService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		// UserTrack.class names the full stored type; UserTrackSummary appears only as a type
		// argument in the extends clause.
		super(UserTrack.class, dao, manager);
	}

	public UserTrackService(ComponentMap map) {
		super(UserTrack.class, map);
	}

	@Override
	public Collection<UserTrack> getCollection(UserAccount account) {
		return account.getTracks();
	}

	@Override
	public void setCollection(UserAccount account, Collection<UserTrack> collection) {
		// A Collection that is not a List is ignored, so the account's track list only changes
		// when a List is supplied.
		if (collection instanceof List) account.setTracks((List<UserTrack>) collection);
	}
}
