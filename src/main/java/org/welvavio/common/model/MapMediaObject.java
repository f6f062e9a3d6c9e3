/*
 * Places a media item at a point on a map, with its title, description, backend media id and
 * parent reference as properties. GeoMapObject.fromGeoJSON fills the position through
 * getGeometry(true) before these properties are read. toGeoJSON writes the position as the feature
 * geometry. The Waypoint is owned through a cascading relation.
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
 * A photo (or other media) on a map, pointing at its BackendMediaObject. parentId names the map
 * object it is attached to, as class + ":" + id.
 */
@Entity
@Getter
@Setter
public class MapMediaObject extends GeoMapObject {
	private String title;
	private String description;
	private String backendMediaId;
	private String parentId;
	private Waypoint position;

	public MapMediaObject() { }

	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		// With create false a media object without position returns null, giving a null geometry
		// in toGeoJSON.
		if (create && position == null) {
			position = new Waypoint();
		}
		return position;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setTitle(properties.getString("title"));
		setDescription(properties.getString("description"));
		setBackendMediaId(properties.getString("backendMediaId"));
		// Stored as given: nothing here splits the value or checks its class:id form.
		setParentId(properties.getString("parentId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", title);
		ret.put("description", description);
		ret.put("backendMediaId", backendMediaId);
		ret.put("parentId", parentId);
		return ret;
	}

	/**
	 * Cascade ALL with DELETE_ORPHAN saves and deletes the Waypoint with the media object.
	 */
	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}
}
