/*
 * Holds the set of feature flags as a GeoJSON Feature: fromGeoJSON reads the id and the
 * properties.featureFlags array into a HashSet, and toGeoJSON writes them back in the same shape.
 * When the properties object or the array is missing, the set becomes null rather than empty, and
 * toGeoJSON then writes null, so null and an empty set stay distinct across a round trip.
 */
package org.welvavio.offline.model;

import java.util.HashSet;
import java.util.Set;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * The feature flags enabled on this device, stored as the one generic object with id ID.
 */
public class FeatureFlags implements IGeoJSONSerializable {
	public static final String ID = "featureFlags";

	private String id = ID;
	private Set<String> featureFlags;

	public FeatureFlags() { }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Set<String> getFeatureFlags() {
		return featureFlags;
	}

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		// The id is replaced only when the object has one; otherwise the current id, ID by
		// default, stays.
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		IJSONArray flags = properties != null ? properties.getJSONArray("featureFlags") : null;
		if (flags == null) {
			featureFlags = null;
			return;
		}
		featureFlags = new HashSet<String>();
		// Duplicate flags collapse to one entry, and the array's order is not kept.
		for (int i = 0; i < flags.size(); i++) featureFlags.add(flags.getString(i));
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		properties.put("featureFlags", featureFlags == null ? null : RuntimeProperties.getJSONProvider().getJSONArray(featureFlags.toArray(new String[0])));
		return root;
	}
}
