/*
 * Wraps an array of GeoJSON features in a FeatureCollection object made by the runtime's JSON
 * provider, with the type member set and the array under features.
 */
package org.welvavio.base.json;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class GeoJsonUtil {

	public static IJSONObject featuresToCollection(IJSONArray features) {
		IJSONObject featureCollection = RuntimeProperties.getJSONProvider().getJSONObject();
		featureCollection.put("type", "FeatureCollection");
		featureCollection.put("features", features);
		return featureCollection;
	}
	
}
