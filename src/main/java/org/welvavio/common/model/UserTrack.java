/*
 * Adds the track's Way to the summary, linked many-to-one, with every change, deletion and orphan
 * removal cascading to that Way.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;

/**
 * A track saved to an account, with its way; toGeoJSON(true) writes the way as the geometry.
 */
@Entity
public class UserTrack extends UserTrackSummary {
	private Way way;

	public UserTrack() { }

	/**
	 * Gives the inherited geometry code the way, making an empty Way only when create is true, so
	 * reading a track without one returns null.
	 */
	@Override
	@Transient
	protected GeometryObject getGeometry(boolean create) {
		if (create && way == null) {
			way = new Way();
		}
		return way;
	}

	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}
}
