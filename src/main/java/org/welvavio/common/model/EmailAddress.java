/*
 * Persistent email address owned by a user account, keyed by the address string itself in column
 * address. Its getters for the inherited sync fields fill in defaults in place of null: zero for
 * both timestamps and UNSYNCED for state.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
public class EmailAddress extends AccountObject {
	
	private UserAccount account;
	private String code;
	private Long created;
	private State state;
	private Long timestamp;
	private Long updated;
	
	public EmailAddress() {
	}
	
	@Override
	@Id
	@Column(name="address")
	public String getCode() {
		return code;
	}
	@Override
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * An address whose account row no longer exists loads with a null account instead of an error.
	 */
	@Override
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}
	@Override
	public void setAccount(UserAccount account) {
		this.account = account;
	}
	
	/**
	 * Unlike updated and timestamp, created has no default and may return null.
	 */
	public Long getCreated() {
		return created;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	@Override
	public long getUpdated() {
		if (this.updated == null) return 0L;
		return updated;
	}
	@Override
	public void setUpdated(Long ts) {
		this.updated = ts;		
	}
	@Override
	public long getTimestamp() {
		if (this.timestamp == null) return 0L;
		return timestamp;
	}
	@Override
	public void setTimestamp(Long ts) {
		this.timestamp = ts;
	}
	@Override
	public State getState() {
		if (this.state == null) return State.UNSYNCED;
		return state;
	}
	@Override
	public void setState(State state) {
		this.state = state;
	}

}
