package org.welvavio.common.model;

import javax.persistence.MappedSuperclass;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map object of one map (its tenant), written as a GeoJSON Feature whose properties carry the
 * class name.
 */
@MappedSuperclass
public abstract class MapObject extends BaseMapObject {

	private String tenant;
	private Long propTimestamp;

	public void fromJSONProperties(IJSONObject properties) {
	}

	public IJSONObject toJSONProperties() {
		IJSONObject ret = RuntimeProperties.getJSONProvider().getJSONObject();
		ret.put("class", getClass().getSimpleName());
		return ret;
	}

	/**
	 * An input without an id keeps the current one.
	 */
	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		if (properties != null) fromJSONProperties(properties);
	}

	@Override
	public IJSONObject toGeoJSON(Long since) {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", getId());
		root.put("properties", toJSONProperties());
		return root;
	}

	/**
	 * The id of the map this object belongs to.
	 */
	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	/**
	 * When the properties, rather than the geometry, last changed. Negative values are markers
	 * set by the services (a position-only update sets -2).
	 */
	public Long getPropTimestamp() {
		return propTimestamp;
	}

	public void setPropTimestamp(Long propTimestamp) {
		this.propTimestamp = propTimestamp;
	}
}
