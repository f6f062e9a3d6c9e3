/*
 * Manages field waypoints as children of an assignment and compares single positions. dedupe
 * removes a receiver waypoint when its label matches a sender waypoint's label by case-insensitive
 * prefix and its position lies within 5 by distanceFrom.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.FieldWaypoint;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FieldWaypointService extends AssignmentChildService<FieldWaypoint>{

	public FieldWaypointService() {
		super(FieldWaypoint.class);
		dependencies.add(Assignment.class);
	}
	
	public FieldWaypointService(ComponentMap map) {
		super(FieldWaypoint.class, map);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment from, FieldWaypoint child) {
		from.removeFieldWaypoint(child);		
	}
	
	@Override
	public void addTo(Assignment to, FieldWaypoint child) {
		to.addFieldWaypoint(child);		
	}
	
	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject obj : sender.get("FieldWaypoint")) {
			FieldWaypoint thisOne = (FieldWaypoint) obj;
			for (MapObject otherObj : receiver.get("FieldWaypoint")) {
				FieldWaypoint otherOne = (FieldWaypoint) otherObj;
				if ((thisOne.getLabel() == null || otherOne.getLabel() == null) || thisOne.getLabel().toUpperCase().startsWith(otherOne.getLabel().toUpperCase())) {
					// A receiver waypoint is collected at most once, even when several sender
					// waypoints match it, so the returned count equals the number of distinct
					// receiver objects removed.
					if (areDuplicates(thisOne.getPosition(), otherOne.getPosition()) && (!duplicates.contains(otherOne))) {
						duplicates.add(otherObj);
					}
				}
			}
		}
		// Removal waits until both loops finish, so the receiver list is not changed while it is
		// being iterated.
		receiver.remove("FieldWaypoint", duplicates);
		return duplicates.size();
	}

}
