/*
 * Connects the generic AccountObjectService to the icons held on a UserAccount, reading and
 * replacing that list; everything else comes from the base class.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.Icon;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;

/**
 * An account's own marker icons.
 */
@Singleton
public class IconService extends AccountObjectService<Icon, Icon> {

	@Inject
	public IconService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(Icon.class, dao, manager);
	}

	/**
	 * Second way to build the service, from a ComponentMap instead of the injected DAO and manager
	 * provider.
	 */
	public IconService(ComponentMap map) {
		super(Icon.class, map);
	}

	@Override
	public Collection<Icon> getCollection(UserAccount account) {
		return account.getIcons();
	}

	@Override
	public void setCollection(UserAccount account, Collection<Icon> collection) {
		// Only a List can be written back; any other Collection is dropped without error, leaving
		// the account's icon list as it was.
		if (collection instanceof List) account.setIcons((List<Icon>) collection);
	}
}
