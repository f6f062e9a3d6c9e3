/*
 * Serves an account's credentials through the generic AccountObjectService, giving it the
 * credential list to work on and a way to swap that list; it may be built by injection or from a
 * ComponentMap.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserCredential;
import org.welvavio.compatibility.ComponentMap;

/**
 * API keys of an account.
 */
@Singleton
public class UserCredentialService extends AccountObjectService<UserCredential, UserCredential> {

	@Inject
	public UserCredentialService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(UserCredential.class, dao, manager);
	}

	/**
	 * Builds the service from a ComponentMap rather than from the injected DAO and manager
	 * provider.
	 */
	public UserCredentialService(ComponentMap map) {
		super(UserCredential.class, map);
	}

	@Override
	public Collection<UserCredential> getCollection(UserAccount account) {
		return account.getCredentials();
	}

	@Override
	public void setCollection(UserAccount account, Collection<UserCredential> collection) {
		// The cast only runs after the List check, so a Set or other Collection is ignored instead
		// of failing with a ClassCastException.
		if (collection instanceof List) account.setCredentials((List<UserCredential>) collection);
	}
}
