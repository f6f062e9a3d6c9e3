/*
 * Connects an account's saved layers to the shared AccountObjectService code, which reads the list
 * through getCollection and stores a new one through setCollection.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserLayer;
import org.welvavio.compatibility.ComponentMap;

/**
 * Custom map layers saved to an account.
 */
@Singleton
public class UserLayerService extends AccountObjectService<UserLayer, UserLayer> {

	@Inject
	public UserLayerService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(UserLayer.class, dao, manager);
	}

	/**
	 * Built from a ComponentMap instead of the injected DAO and manager provider.
	 */
	public UserLayerService(ComponentMap map) {
		super(UserLayer.class, map);
	}

	@Override
	public Collection<UserLayer> getCollection(UserAccount account) {
		return account.getLayers();
	}

	@Override
	public void setCollection(UserAccount account, Collection<UserLayer> collection) {
		// Only a List reaches setLayers; any other collection is dropped and the current layers
		// remain.
		if (collection instanceof List) account.setLayers((List<UserLayer>) collection);
	}
}
