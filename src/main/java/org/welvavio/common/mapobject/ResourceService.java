/*
 * Manages resources as children of an assignment. addTo and removeFrom hand off to the assignment,
 * and dedupe removes receiver resources whose names match a sender resource.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Resource;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ResourceService extends AssignmentChildService<Resource> {

	public ResourceService() {
		super(Resource.class);
		dependencies.add(Assignment.class);
	}

	public ResourceService(ComponentMap map) {
		super(Resource.class, map);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment from, Resource child) {
		from.removeResource(child);
	}
	
	@Override
	public void addTo(Assignment to, Resource child) {
		to.addResource(child);
	}

	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject obj : sender.get("Resource")) {
			Resource thisOne = (Resource) obj;
			for (MapObject otherObj : receiver.get("Resource")) {
				Resource otherOne = (Resource) otherObj;
				// Matching uses names alone with no position test, and a null name on either side
				// never matches. Sender "Team Alpha 2" matches receiver "team alpha", so that
				// receiver resource is removed once.
				if (!duplicates.contains(otherOne) && thisOne.getName() != null && otherOne.getName() != null && thisOne.getName().toUpperCase().startsWith(otherOne.getName().toUpperCase())) {
					duplicates.add(otherOne);
				}
			}
		}
		receiver.remove("Resource", duplicates);
		return duplicates.size();
	}
}
