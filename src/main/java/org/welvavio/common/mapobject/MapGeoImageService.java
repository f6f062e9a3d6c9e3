/*
 * Handles map geo-images for the CAL and SAR modes and resolves each image's backend image when it
 * is linked.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.model.MapGeoImage;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class MapGeoImageService extends MapObjectService<MapGeoImage> {

	public MapGeoImageService() {
		super(MapGeoImage.class);
	}

	public MapGeoImageService(ComponentMap map) {
		super(MapGeoImage.class, map);
	}

	@Override
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}
	
	@Override
	public void link(MapGeoImage item) {
		// The backend image is loaded by id only when none is attached yet, so repeated link calls
		// do not reload it.
		if (item.getBackendImage() == null && item.getBackendImageId() != null) {
			BackendGeoImage bgi = dao.getGenericObject(BackendGeoImage.class, item.getBackendImageId());
			item.setBackendImage(bgi);
		}
	}
}
