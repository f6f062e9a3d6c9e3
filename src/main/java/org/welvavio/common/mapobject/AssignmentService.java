/*
 * Keeps Assignments linked to their OperationalPeriod and detaches their children when they are
 * unlinked. It also removes baseline Assignments and Shapes that duplicate incoming Assignments.
 * The link and unlink steps keep the objects on both sides of each relation consistent. Dedupe
 * compares each delta Assignment against the whole baseline and returns how many objects it
 * dropped.
 */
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
		// OperationalPeriod is declared as a dependency, presumably so that periods are handled
		// before the assignments that refer to them.
		dependencies.add(OperationalPeriod.class);
	}

	public AssignmentService(ComponentMap map) {
		super(Assignment.class, map);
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
		OperationalPeriod op = assignment.getOperationalPeriod();
		// A period no longer named by the stored id (id cleared or changed) is detached first.
		// Otherwise the assignment would stay in its old period's list.
		if(op != null && (id == null || !id.equals(op.getId()))) {
			op.removeAssignment(assignment);
			op = null;
		}
		// Reattaches using the id. A period the dao cannot find leaves the assignment unlinked
		// without an error.
		if(op == null && id != null) {
			op = dao.getMapObject(OperationalPeriod.class, id);
			if(op != null) op.addAssignment(assignment);
		}
	}

	@Override
	public void unlink(Assignment assignment) {
		super.unlink(assignment);
		OperationalPeriod op = assignment.getOperationalPeriod();
		if(op != null) op.removeAssignment(assignment);
		// iterate over copies, since removal modifies the assignment's collections
		if(assignment.getClues() != null) {
			// Each removal changes the collection being read, so the loop iterates over a HashSet
			// copy. Iterating the live collection would throw ConcurrentModificationException.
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
		// Pairs are compared across the whole baseline, so the cost grows as delta size times
		// baseline size. A baseline object matched by several delta items is counted only once.
		for(MapObject obj: delta.get("Assignment")) {
			Assignment assignmentLocal = (Assignment)obj;
			for(MapObject mobjServer: baseline.get("Assignment")) {
				Assignment assignmentServer = (Assignment) mobjServer;
				// Matching is a case-insensitive prefix test where a null on either side skips the
				// check. For example, local "12A" matches server "12", but local "1" does not
				// match server "12".
				if(assignmentLocal.getNumber() != null && assignmentServer.getNumber() != null && !assignmentLocal.getNumber().toUpperCase().startsWith(assignmentServer.getNumber().toUpperCase())) continue;
				if(assignmentLocal.getLetter() != null && assignmentServer.getLetter() != null && !assignmentLocal.getLetter().toUpperCase().startsWith(assignmentServer.getLetter().toUpperCase())) continue;
				// Segment geometry must always match, even when number and letter are both null.
				if(!areDuplicates(assignmentLocal.getSegment(), assignmentServer.getSegment())) continue;
				if(assignmentsToRemove.contains(assignmentServer)) continue;
				assignmentsToRemove.add(assignmentServer);
			}

			for(MapObject mobj: baseline.get("Shape")) {
				Shape shape = (Shape) mobj;
				// A baseline Shape counts as a duplicate only if its label equals the assignment
				// title exactly, case included, and its geometry duplicates the segment.
				if(shape.getLabel() == null || !shape.getLabel().equals(assignmentLocal.getTitle())) continue;
				if(!areDuplicates(shape.getGeometry(), assignmentLocal.getSegment())) continue;
				if(shapesToRemove.contains(shape)) continue;
				shapesToRemove.add(shape);
			}
		}
		baseline.remove("Assignment", assignmentsToRemove);
		baseline.remove("Shape", shapesToRemove);
		// The returned count covers both kinds of removed objects, for example 2 assignments and 1
		// shape give 3.
		return assignmentsToRemove.size() + shapesToRemove.size();
	}
}
