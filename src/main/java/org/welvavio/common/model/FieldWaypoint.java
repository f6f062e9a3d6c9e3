/*
 * Holds a recorded waypoint's label and assignment id along with a point position.
 * GeoMapObject.fromGeoJSON fills the Waypoint through getGeometry(true) before fromJSONProperties
 * reads the properties. toGeoJSON writes the position as the feature geometry after the class and
 * folderId keys.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Waypoint;
import org.welvavio.compatibility.IJSONObject;

/**
 * A waypoint recorded in the field. It belongs to the assignment named by its assignmentId.
 */
@Entity
@Getter
@Setter
public class FieldWaypoint extends GeoMapObject {
	private String label;
	private String assignmentId;
	/**
	 * Not filled from JSON; only assignmentId is read and written.
	 */
	private Assignment assignment;
	private Waypoint position;

	public FieldWaypoint() { }

	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		// With create false a waypoint without position yields null, and toGeoJSON writes a null
		// geometry.
		if (create && position == null) {
			position = new Waypoint();
		}
		return position;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The label is read from the title key, and toJSONProperties writes it under title again.
		setLabel(properties.getString("title"));
		setAssignmentId(properties.getString("assignmentId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		ret.put("assignmentId", assignmentId);
		return ret;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public Assignment getAssignment() {
		return assignment;
	}

	/**
	 * Cascade ALL with DELETE_ORPHAN ties the Waypoint's save and delete to this object.
	 */
	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}
}
