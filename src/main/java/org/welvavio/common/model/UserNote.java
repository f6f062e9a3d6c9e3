/*
 * Stores note text in a large text column against an account, with a createdAt time. The id has no
 * generator, so it must be set before saving.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * A note kept on an account; an account lists its notes by createdAt.
 */
@Entity
@Getter
@Setter
public class UserNote {
	private String id;
	private UserAccount account;
	private Long createdAt;
	private String text;

	public UserNote() { }

	@Id
	public String getId() {
		return id;
	}

	/**
	 * A missing account row loads as null instead of failing.
	 */
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	@Lob
	public String getText() {
		return text;
	}
}
