/*
 * Carries an upstream map sheet's id, title and tiles-file size between the database and a GeoJSON
 * Feature. toGeoJSON writes the same two properties that fromGeoJSON reads back.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map sheet as stored upstream: its title and the size of its tiles file, which decides what a
 * download costs.
 */
@Entity
@Getter
@Setter
public class BackendGeoImage implements IGeoJSONSerializable {
	private String id;
	private String title;
	private Long downloadableSize;

	public BackendGeoImage() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		// An input without an id keeps the current id.
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		// Without a properties object, the title and size keep their values. With one, both are
		// overwritten.
		if (properties == null) return;
		setTitle(properties.getString("title"));
		setDownloadableSize(properties.getLong("downloadableSize"));
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		properties.put("title", title);
		properties.put("downloadableSize", downloadableSize);
		return root;
	}

	/**
	 * The id is the JPA key. Lombok supplies the setter and the other accessors.
	 */
	@Id
	public String getId() {
		return id;
	}
}
