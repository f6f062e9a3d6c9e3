package org.welvavio.common.admin;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.common.UserDataService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * The app's admin service: every request speaks for the account this device is signed in as,
 * unless it is signed by an API credential.
 */
@Singleton
public class DownstreamAdminService extends AdminService {

	@Inject
	public DownstreamAdminService(SQLiteDAO dao, UserDataService userdata) {
		super(dao, userdata);
	}

	public DownstreamAdminService(ComponentMap map) {
		this((SQLiteDAO) map.get(ICommonDAO.class), map.get(UserDataService.class));
	}

	@Override
	public String getAccountIdToLoginAs(String sessionAccountId) {
		return sessionAccountId;
	}

	@Override
	protected UserAccount getAccountFromSession(CTRequest request) {
		return dao.getOfflineAccount();
	}
}
