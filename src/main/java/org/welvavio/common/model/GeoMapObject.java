package org.welvavio.common.model;

import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map object with a geometry, optionally inside a Folder. The folder id and the linked folder
 * are kept apart: the services link the folder from the id.
 */
@MappedSuperclass
public abstract class GeoMapObject extends MapObject {

	private Folder folder;
	private String folderId;

	/**
	 * The geometry, created empty first when create is true and there is none.
	 */
	@Transient
	public abstract GeometryObject getGeometry(boolean create);

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setFolderId(properties.getString("folderId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("folderId", folderId);
		return ret;
	}

	/**
	 * The geometry is read before the properties, so properties that refine it (such as gpstype)
	 * find it in place.
	 */
	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		IJSONObject geometry = geojson.getJSONObject("geometry");
		if (geometry != null) {
			GeometryObject g = getGeometry(true);
			if (g != null) g.fromGeoJSON(geometry);
		}
		super.fromGeoJSON(geojson);
	}

	@Override
	public IJSONObject toGeoJSON(Long since) {
		IJSONObject root = super.toGeoJSON(since);
		GeometryObject geometry = getGeometry(false);
		root.put("geometry", geometry != null ? geometry.toGeoJSON() : null);
		return root;
	}

	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
}
