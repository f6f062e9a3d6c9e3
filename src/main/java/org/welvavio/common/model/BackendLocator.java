/*
 * Persists the latest position and track of one callsign, with the callsign as primary key. The
 * position waypoint and track way are many-to-one links whose saves and deletes cascade from this
 * row, and the updated date records when they were last set.
 */
package org.welvavio.common.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;

/**
 * Last known position and track of a single callsign, keyed by that callsign.
 */
@Entity
public class BackendLocator {
	
	private String callsign;
	private Waypoint position;
	private Date updated;
	private Way way;

	public BackendLocator() { }

	@Id
	public String getCallsign() {
		return callsign;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/**
	 * If the referenced waypoint row is missing, Hibernate loads null here rather than throwing.
	 */
	@ManyToOne
	@Cascade(value = { org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	@NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}

	public void setPosition(Waypoint position) {
		this.position = position;
	}

	/**
	 * Same cascade and missing-row handling as the position.
	 */
	@ManyToOne
	@Cascade(value = { org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}

}
