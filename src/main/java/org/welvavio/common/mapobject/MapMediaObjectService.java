/*
 * Serves map media objects, whose dedupe treats two objects as the same when they name the same
 * backend media id.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapMediaObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class MapMediaObjectService extends GeoMapObjectService<MapMediaObject> {

	public MapMediaObjectService() {
		super(MapMediaObject.class);
	}

	public MapMediaObjectService(ComponentMap map) {
		super(MapMediaObject.class, map);
	}

	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject o : sender.get("MapMediaObject")) {
			String mediaId = ((MapMediaObject) o).getBackendMediaId();
			for (MapObject other : receiver.get("MapMediaObject")) {
				// Each receiver object is counted once, however many sender objects match it, and
				// a null media id matches nothing. For example, two sender entries with id X
				// against one receiver entry with X remove one object and return 1.
				if (mediaId != null && mediaId.equals(((MapMediaObject) other).getBackendMediaId()) && !duplicates.contains(other)) {
					duplicates.add(other);
				}
			}
		}
		receiver.remove("MapMediaObject", duplicates);
		return duplicates.size();
	}
}
