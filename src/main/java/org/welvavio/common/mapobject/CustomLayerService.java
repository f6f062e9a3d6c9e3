/*
 * Spring-managed service for CustomLayer objects, available in both CAL and SAR modes, with all
 * other behavior left to MapObjectService.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.CustomLayer;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class CustomLayerService extends MapObjectService<CustomLayer> {

		public CustomLayerService() {
				super(CustomLayer.class);
		}

	public CustomLayerService(ComponentMap map) {
		super(CustomLayer.class, map);
	}

	@Override
		public String[] getModes() {
			return new String[]{"CAL","SAR"};
		}

}
