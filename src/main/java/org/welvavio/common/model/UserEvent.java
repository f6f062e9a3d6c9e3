package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * An event recorded on an account: its name, when it first and last happened and how often. An
 * account lists its events by first.
 */
@Entity
@Getter
@Setter
public class UserEvent {
	private String id;
	private UserAccount account;
	private String name;
	private Long first;
	private Long last;
	private Integer count;

	public UserEvent() { }

	@Id
	public String getId() {
		return id;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}
}
