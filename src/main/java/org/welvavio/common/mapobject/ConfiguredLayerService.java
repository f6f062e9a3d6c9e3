/*
 * Spring-managed service for ConfiguredLayer objects, made available in both CAL and SAR modes by
 * a constructor plus the mode list.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.ConfiguredLayer;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredLayerService extends MapObjectService<ConfiguredLayer> {

		public ConfiguredLayerService() {
				super(ConfiguredLayer.class);
		}

	public ConfiguredLayerService(ComponentMap map) {
		super(ConfiguredLayer.class, map);
	}

	@Override
		public String[] getModes() {
			return new String[]{"CAL","SAR"};
		}

}
