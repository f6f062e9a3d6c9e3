/*
 * Gives AccountObjectService access to an account's folders, reading them with getFolders and
 * replacing them with setFolders; no folder-specific rules are added here.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserFolder;

/**
 * An account's folders; every other account object can sit in one.
 */
@Singleton
public class UserFolderService extends AccountObjectService<UserFolder, UserFolder> {

	@Inject
	public UserFolderService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(UserFolder.class, dao, manager);
	}

	@Override
	public Collection<UserFolder> getCollection(UserAccount account) {
		return account.getFolders();
	}

	@Override
	public void setCollection(UserAccount account, Collection<UserFolder> collection) {
		// Replaces the folder list only when the argument is a List; other collections are ignored
		// without notice.
		if (collection instanceof List) account.setFolders((List<UserFolder>) collection);
	}
}
