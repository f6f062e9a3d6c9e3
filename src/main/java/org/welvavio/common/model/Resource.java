/*
 * Models a named resource tied to an assignment in two ways: a plain assignmentId string that JSON
 * carries, and a mapped Assignment link that JSON does not touch. The two are set separately.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.compatibility.IJSONObject;

/**
 * A resource (team or person) working an assignment; it has no geometry. It belongs to the assignment named by its assignmentId.
 */
@Entity
@Getter
@Setter
public class Resource extends GeoMapObject {
	private String name;
	private String assignmentId;
	private Assignment assignment;

	public Resource() { }

	/**
	 * Returning null whatever create is gives the inherited code no geometry to read or fill for a
	 * resource.
	 */
	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		return null;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setName(properties.getString("name"));
		setAssignmentId(properties.getString("assignmentId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("name", name);
		ret.put("assignmentId", assignmentId);
		return ret;
	}

	/**
	 * A stored reference with no matching assignment row loads as null instead of raising an
	 * error.
	 */
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public Assignment getAssignment() {
		return assignment;
	}
}
