/*
 * Adds the reverse step to GeoJSON output: loading object state from GeoJSON.
 */
package org.welvavio.base.json;

import org.welvavio.compatibility.IJSONObject;

public interface IGeoJSONSerializable extends IGeoJSONSource {

	public void fromGeoJSON(IJSONObject geojson);

}
