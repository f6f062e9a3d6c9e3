/*
 * Plugs the geo images saved on an account into AccountObjectService, which then handles them
 * through this pair of collection accessors; UserGeoImage is both the stored and the summary type.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.compatibility.ComponentMap;

/**
 * Map sheets saved to an account.
 */
@Singleton
public class UserGeoImageService extends AccountObjectService<UserGeoImage, UserGeoImage> {

	@Inject
	public UserGeoImageService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(UserGeoImage.class, dao, manager);
	}

	/**
	 * Alternative constructor taking a ComponentMap, used in place of the injected DAO and manager
	 * provider.
	 */
	public UserGeoImageService(ComponentMap map) {
		super(UserGeoImage.class, map);
	}

	@Override
	public Collection<UserGeoImage> getCollection(UserAccount account) {
		return account.getGeoImages();
	}

	@Override
	public void setCollection(UserAccount account, Collection<UserGeoImage> collection) {
		// Other Collection types fall through the instanceof test, so the account keeps its
		// existing geo image list.
		if (collection instanceof List) account.setGeoImages((List<UserGeoImage>) collection);
	}
}
