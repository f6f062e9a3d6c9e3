/*
 * Base service for ActiveTrack subtypes that fixes their modes to CAL and SAR. Persistence is left
 * to GeoMapObjectService unchanged.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.ActiveTrack;
import org.welvavio.compatibility.ComponentMap;

public abstract class ActiveTrackService<T extends ActiveTrack> extends GeoMapObjectService<T> {

		public ActiveTrackService(Class<T> clazz) {
			super(clazz);
		}

	public ActiveTrackService(Class<T> clazz, ComponentMap map) {
		super(clazz, map);
	}

	@Override
		public String[] getModes() {
			return new String[]{"CAL","SAR"};
		}


		@Override
    public T persist(T item) {
        return super.persist(item);
    }
}
