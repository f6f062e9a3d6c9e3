package org.welvavio.common.acctobject;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;

/**
 * Creates, reads, changes and deletes one kind of account object, and keeps the owning account's
 * list of them in step. The *AsUser methods act for an account and check its access level
 * (see Permission): reading needs READ on the object, creating WRITE on the new owner, updating
 * UPDATE on the object, deleting WRITE on it, and moving it to another account ADMIN on it and
 * WRITE on the new owner. A refusal is a HandlerStatusException, 403; an owner account that does
 * not exist gives 404.
 *
 * @param <T> the object type
 * @param <S> the summary type folder listings read for it (UserTrackSummary for UserTrack); the
 *            object type itself where there is none
 */
public abstract class AccountObjectService<T extends S, S extends AccountObject> {

	private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	private final Class<T> type;
	protected ICommonDAO dao;
	protected Provider<AccountObjectManager> manager;

	protected AccountObjectService(Class<T> type, ICommonDAO dao, Provider<AccountObjectManager> manager) {
		this.type = type;
		this.dao = dao;
		this.manager = manager;
	}

	protected AccountObjectService(Class<T> type, ComponentMap map) {
		this(type, map.get(ICommonDAO.class), () -> map.get(AccountObjectManager.class));
	}

	public Class<T> getType() {
		return type;
	}

	/** The list of these objects the account holds. */
	public abstract Collection<T> getCollection(UserAccount account);

	public abstract void setCollection(UserAccount account, Collection<T> collection);

	/** Length of the codes given to objects created here. */
	public int getCodeSize() {
		return 8;
	}

	/** Whether these objects are exchanged with the upstream server. */
	public boolean isSyncable() {
		return true;
	}

	/** A new, empty object of this type. */
	public T create() {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getSimpleName(), e);
		}
	}

	/** The stored object, or null. */
	public T get(String id) {
		return dao.getAccountObject(type, id);
	}

	/**
	 * Stores a new object under the owner, with no access check. An object without an id is given
	 * a fresh code.
	 */
	public T create(T object, UserAccount owner) {
		if (object.getId() == null) object.setId(newCode());
		object.setAccount(owner);
		getCollection(owner).add(object);
		dao.saveAccountObject(object);
		return object;
	}

	/**
	 * Removes the object with the id from the store and from its account's list, with no access
	 * check.
	 *
	 * @return whether there was such an object
	 */
	public boolean delete(String id) {
		T object = get(id);
		if (object == null) return false;
		remove(object);
		return true;
	}

	/** The stored object, or null; a refusal when the actor may not read it. */
	public T getAsUser(String id, UserAccount actor) throws HandlerStatusException {
		T object = get(id);
		if (object != null) require(object, actor, Permission.READ);
		return object;
	}

	public T createAsUser(T object, UserAccount actor, UserAccount owner) throws HandlerStatusException {
		if (owner == null) throw new HandlerStatusException(404, "Account not found");
		if (!canCreate(actor, owner)) throw new HandlerStatusException(403, "Not authorized for this account");
		return create(object, owner);
	}

	public T updateAsUser(T object, UserAccount actor) throws HandlerStatusException {
		require(object, actor, Permission.UPDATE);
		dao.saveAccountObject(object);
		return object;
	}

	/**
	 * Moves the object to another account; a caller saving it afterwards with updateAsUser has the
	 * new owner's access checked.
	 */
	public T changeOwnerAsUser(T object, UserAccount actor, UserAccount newOwner) throws HandlerStatusException {
		if (newOwner == null) throw new HandlerStatusException(404, "Account not found");
		if (object.getAccountId() != null) require(object, actor, Permission.ADMIN);
		if (actor == null || level(actor.auth(newOwner)) < Permission.WRITE.getLevel()) throw new HandlerStatusException(403, "Not authorized for this account");
		if (object.getAccount() != null) removeFrom(getCollection(object.getAccount()), object.getId());
		object.setAccount(newOwner);
		getCollection(newOwner).add(object);
		dao.saveAccountObject(object);
		return object;
	}

	/**
	 * @return whether a stored object was deleted; false for null or an object not stored
	 */
	public boolean deleteAsUser(T object, UserAccount actor) throws HandlerStatusException {
		if (object == null) return false;
		require(object, actor, Permission.WRITE);
		if (get(object.getId()) == null) return false;
		remove(object);
		return true;
	}

	/** The access level the actor holds on the object: by default the one it holds on its owner. */
	protected int getAccess(T object, UserAccount actor) {
		if (actor == null) return 0;
		if (object.getAccount() != null) return level(actor.auth(object.getAccount()));
		return level(actor.authGroup(object.getAccountId()));
	}

	protected boolean canCreate(UserAccount actor, UserAccount owner) {
		return actor != null && level(actor.auth(owner)) >= Permission.WRITE.getLevel();
	}

	private void require(T object, UserAccount actor, Permission permission) throws HandlerStatusException {
		if (getAccess(object, actor) < permission.getLevel()) {
			throw new HandlerStatusException(403, "Not authorized");
		}
	}

	private void remove(T object) {
		if (object.getAccount() != null) removeFrom(getCollection(object.getAccount()), object.getId());
		dao.deleteAccountObject(object);
	}

	private static int level(Integer auth) {
		return auth == null ? 0 : auth;
	}

	private static void removeFrom(Collection<? extends AccountObject> collection, String id) {
		for (Iterator<? extends AccountObject> i = collection.iterator(); i.hasNext();) {
			if (id.equals(i.next().getId())) i.remove();
		}
	}

	/** A random code of getCodeSize() letters and digits that no stored object of this type has. */
	private String newCode() {
		String code;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < getCodeSize(); i++) sb.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
			code = sb.toString();
		} while (get(code) != null);
		return code;
	}
}
