package org.welvavio.base.json;

import org.welvavio.compatibility.IJSONObject;

/**
 * Implemented by objects that can be written out as GeoJSON.
 */
public interface IGeoJSONSource {
	
	/**
	 * Returns a GeoJSON representation of the object
	 * 
	 * @return GeoJSON object
	 */
	public IJSONObject toGeoJSON();

}
