/*
 * Points the shared AccountObjectService logic at an account's short links, so the base class
 * works on the list returned by getShortLinks and stored by setShortLinks.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.ShortLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;

/**
 * Short links an account made.
 */
@Singleton
public class ShortLinkService extends AccountObjectService<ShortLink, ShortLink> {

	@Inject
	public ShortLinkService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		// The class literal names the stored type for the base; ShortLink is also the summary type
		// in the extends clause.
		super(ShortLink.class, dao, manager);
	}

	public ShortLinkService(ComponentMap map) {
		super(ShortLink.class, map);
	}

	@Override
	public Collection<ShortLink> getCollection(UserAccount account) {
		return account.getShortLinks();
	}

	@Override
	public void setCollection(UserAccount account, Collection<ShortLink> collection) {
		// A non-List collection fails the instanceof check and is ignored, so callers must pass a
		// List for the change to reach the account.
		if (collection instanceof List) account.setShortLinks((List<ShortLink>) collection);
	}
}
