/*
 * Maps a login name, which is the primary key, to one account, so each name can sign in to only
 * one account.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * A further login name that signs in to an account.
 */
@Entity
public class UserAlias {
	private String name;
	private UserAccount account;

	public UserAlias() { }

	@Id
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A name whose account row is gone loads with a null account instead of an error.
	 */
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}
}
