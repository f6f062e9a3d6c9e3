/*
 * Handles markers kept in folders for the CAL and SAR modes. dedupe removes from a receiving
 * client state the markers that duplicate ones in a sending state.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Marker;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class MarkerService extends GeoMapObjectService<Marker> {

	public MarkerService() {
		super(Marker.class);
	}

	public MarkerService(ComponentMap map) {
		super(Marker.class, map);
	}

	@Override
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}
	
	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject o : sender.get("Marker")) {
			Marker thisOne = (Marker) o;
			for (MapObject otherObj : receiver.get("Marker")) {
				Marker otherOne = (Marker) otherObj;
				// Two markers match when either label is null, or the sender label starts with the
				// receiver label ignoring case, and their positions are also within 5 by
				// distanceFrom. Each receiver marker is counted once.
				if ((thisOne.getLabel() == null || otherOne.getLabel() == null) || thisOne.getLabel().toUpperCase().startsWith(otherOne.getLabel().toUpperCase())) {
					if (areDuplicates(thisOne.getPosition(), otherOne.getPosition()) && (!duplicates.contains(otherOne))) {
						duplicates.add(otherOne);
					}
				}
			}
		}
		receiver.remove("Marker", duplicates);
		return duplicates.size();
	}

}
