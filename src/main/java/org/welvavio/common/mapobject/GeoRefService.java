/*
 * Handles geo-reference map objects in the CAL and SAR modes and provides only a no-argument
 * constructor.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.GeoRef;
import org.springframework.stereotype.Component;

@Component
public class GeoRefService extends MapObjectService<GeoRef> {

	public GeoRefService() {
		super(GeoRef.class);
	}

	@Override
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}
}
