package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import lombok.SneakyThrows;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;

/**
 * Maps, held in an account's tenants. Access to a map is CollaborativeMap.authUser: what the
 * account holds on the owner, raised by a bookmark of the map or by public sharing. A guest adds
 * maps only where UserAccount.canCreateMap allows.
 */
@Singleton
public class CollaborativeMapService extends AccountObjectService<CollaborativeMap, CollaborativeMap> {

	@Inject
	public CollaborativeMapService(ICommonDAO dao, Provider<AccountObjectManager> manager) {
		super(CollaborativeMap.class, dao, manager);
	}

	public CollaborativeMapService(ComponentMap map) {
		super(CollaborativeMap.class, map);
	}

	@Override
	public Collection<CollaborativeMap> getCollection(UserAccount account) {
		return account.getTenants();
	}

	@Override
	public void setCollection(UserAccount account, Collection<CollaborativeMap> collection) {
		if (collection instanceof List) account.setTenants((List<CollaborativeMap>) collection);
	}

	/**
	 * As the base, but declared without the checked exception, for callers inside a plain Callable
	 * (MainPresenter); a refusal still reaches them, and the request dispatcher, as the
	 * HandlerStatusException.
	 */
	@Override
	@SneakyThrows(HandlerStatusException.class)
	public CollaborativeMap createAsUser(CollaborativeMap map, UserAccount actor, UserAccount owner) {
		return super.createAsUser(map, actor, owner);
	}

	@Override
	protected int getAccess(CollaborativeMap map, UserAccount actor) {
		return map.authUser(actor);
	}

	@Override
	protected boolean canCreate(UserAccount actor, UserAccount owner) {
		return super.canCreate(actor, owner) && actor.canCreateMap();
	}
}
