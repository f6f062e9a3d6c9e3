package org.welvavio.common.model;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.compatibility.IJSONObject;

/**
 * Anything stored on a map under an id, with the time it was last saved.
 */
@MappedSuperclass
public abstract class BaseMapObject implements IGeoJSONSerializable {

	private String id;
	private Long timestamp;

	/**
	 * Writes the object as a GeoJSON Feature. since is the time the reader last saw the map; null
	 * writes the whole object.
	 */
	public abstract IJSONObject toGeoJSON(Long since);

	@Override
	public IJSONObject toGeoJSON() {
		return toGeoJSON(null);
	}

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
