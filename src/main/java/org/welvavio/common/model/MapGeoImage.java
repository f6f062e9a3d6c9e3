/*
 * Keeps a map sheet's title and backend image id as JSON properties. The BackendGeoImage relation
 * itself is never read from or written to JSON.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map sheet placed on one map. The backend image is linked from backendImageId by the service.
 */
@Entity
@Getter
@Setter
public class MapGeoImage extends MapObject implements GeoImage {
	private String title;
	private String backendImageId;
	/**
	 * Filled by persistence only; JSON carries backendImageId.
	 */
	private BackendGeoImage backendImage;

	public MapGeoImage() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setTitle(properties.getString("title"));
		setBackendImageId(properties.getString("backendImageId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", title);
		ret.put("backendImageId", backendImageId);
		return ret;
	}

	/**
	 * With NotFound IGNORE a dangling reference loads as null, so getBackendImage can be null even
	 * when backendImageId is set.
	 */
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public BackendGeoImage getBackendImage() {
		return backendImage;
	}
}
