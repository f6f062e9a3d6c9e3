package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A georeferenced image placed on a map. Nothing in the program reads its fields, so its properties are kept as the JSON they
 * arrived in and written back unchanged.
 */
@Entity
public class GeoRef extends MapObject {
	private String properties;

	public GeoRef() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		IJSONObject copy = RuntimeProperties.getJSONProvider().getJSONObject(properties.toString());
		copy.remove("class");
		setProperties(copy.toString());
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		if (properties != null) {
			IJSONObject stored = RuntimeProperties.getJSONProvider().getJSONObject(properties);
			stored.remove("class");
			ret.putAll(stored);
		}
		return ret;
	}

	@Lob
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}
}
