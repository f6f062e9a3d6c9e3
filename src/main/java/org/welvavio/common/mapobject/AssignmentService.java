package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Clue;
import org.welvavio.common.model.FieldTrack;
import org.welvavio.common.model.FieldWaypoint;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.OperationalPeriod;
import org.welvavio.common.model.Resource;
import org.welvavio.common.model.Shape;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class AssignmentService extends GeoMapObjectService<Assignment> {

	public AssignmentService() {
		super(Assignment.class);
		// Operational periods are declared as a dependency in both constructors.
		dependencies.add(OperationalPeriod.class);
	}

	public AssignmentService(ComponentMap dao) {
		super(Assignment.class, dao);
		dependencies.add(OperationalPeriod.class);
	}

	@Override
	public String[] getModes() {
		return new String[]{"SAR"};
	}

	@Override
	public void link(Assignment assignment) {
		super.link(assignment);
		String id = assignment.getOperationalPeriodId();
		Object op = assignment.getOperationalPeriod();
		if(op != null && (id == null || !id.equals(((OperationalPeriod) op).getId()))) {
			((OperationalPeriod) op).removeAssignment(assignment);
			op = null;
		}
		if(op == null && id != null) {
			op = dao.getMapObject(OperationalPeriod.class, id);
			if(op != null) ((OperationalPeriod) op).addAssignment(assignment);
		}
	}

	@Override
	public void unlink(Assignment assignment) {
		super.unlink(assignment);
		OperationalPeriod op = (OperationalPeriod) assignment.getOperationalPeriod();
		if(op != null) op.removeAssignment(assignment);
		// iterate over copies, since removal modifies the assignment's collections
		if(assignment.getClues() != null) {
			for(Clue item : new HashSet<Clue>(assignment.getClues())) assignment.removeClue(item);
		}
		if(assignment.getFieldWaypoints() != null) {
			for(FieldWaypoint item : new HashSet<FieldWaypoint>(assignment.getFieldWaypoints())) assignment.removeFieldWaypoint(item);
		}
		if(assignment.getFieldTracks() != null) {
			for(FieldTrack item : new HashSet<FieldTrack>(assignment.getFieldTracks())) assignment.removeFieldTrack(item);
		}
		if(assignment.getResources() != null) {
			for(Resource item : new HashSet<Resource>(assignment.getResources())) assignment.removeResource(item);
		}
	}

	@Override
	public String[] getLinkDependencies() {
		return new String[]{"OperationalPeriod"};
	}

	@Override
	public int dedupe(ClientState baseline, ClientState delta) {
		List<MapObject> assignmentsToRemove = new ArrayList<MapObject>();
		List<MapObject> shapesToRemove = new ArrayList<MapObject>();
		for(MapObject obj: delta.get("Assignment")) {
			Assignment oaLocal = (Assignment)obj;
			for(MapObject mobjServer: baseline.get("Assignment")) {
				Assignment oaServer = (Assignment) mobjServer;
				if(oaLocal.getNumber() != null && oaServer.getNumber() != null && !oaLocal.getNumber().toUpperCase().startsWith(oaServer.getNumber().toUpperCase())) continue;
				if(oaLocal.getLetter() != null && oaServer.getLetter() != null && !oaLocal.getLetter().toUpperCase().startsWith(oaServer.getLetter().toUpperCase())) continue;
				if(!areDuplicates(oaLocal.getSegment(), oaServer.getSegment())) continue;
				// A server object matching several delta items is collected once, so the returned
				// count is not inflated.
				if(assignmentsToRemove.contains(oaServer)) continue;
				assignmentsToRemove.add(oaServer);
			}

			for(MapObject mobj: baseline.get("Shape")) {
				Shape shape = (Shape) mobj;
				// A shape must carry exactly the assignment's title as its label and a geometry
				// that duplicates the segment.
				if(shape.getLabel() == null || !shape.getLabel().equals(oaLocal.getTitle())) continue;
				if(!areDuplicates(shape.getGeometry(), oaLocal.getSegment())) continue;
				if(shapesToRemove.contains(shape)) continue;
				shapesToRemove.add(shape);
			}
		}
		baseline.remove("Assignment", assignmentsToRemove);
		baseline.remove("Shape", shapesToRemove);
		return assignmentsToRemove.size() + shapesToRemove.size();
	}
}
