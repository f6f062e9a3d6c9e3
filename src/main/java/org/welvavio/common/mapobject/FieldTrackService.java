/*
 * Manages field tracks as children of an assignment. The constructors register Assignment as a
 * dependency, and addTo and removeFrom hand off to the assignment's own field-track methods.
 * dedupe drops receiver tracks that match a sender track both by label and by path.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.FieldTrack;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FieldTrackService extends AssignmentChildService<FieldTrack> {

	public FieldTrackService() {
		super(FieldTrack.class);
		dependencies.add(Assignment.class);
	}
	
	public FieldTrackService(ComponentMap map) {
		super(FieldTrack.class, map);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment from, FieldTrack child) {
		from.removeFieldTrack(child);
	}
	
	@Override
	public void addTo(Assignment to, FieldTrack child) {
		to.addFieldTrack(child);
	}
	
	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject o : sender.get("FieldTrack")) {
			FieldTrack thisOne = (FieldTrack) o;
			for (MapObject otherObj : receiver.get("FieldTrack")) {
				FieldTrack otherOne = (FieldTrack) otherObj;
				// A null label on either side skips the label test. Otherwise the sender label
				// must start with the receiver label, ignoring case, so sender "Ridge Trail 2"
				// matches receiver "ridge trail".
				if ((thisOne.getLabel() == null || otherOne.getLabel() == null) || thisOne.getLabel().toUpperCase().startsWith(otherOne.getLabel().toUpperCase())) {
					if (areDuplicates(thisOne.getWay(), otherOne.getWay()) && (!duplicates.contains(otherOne))) {
						duplicates.add(otherOne);
					}
				}
			}
		}
		receiver.remove("FieldTrack", duplicates);
		return duplicates.size();
	}
}
