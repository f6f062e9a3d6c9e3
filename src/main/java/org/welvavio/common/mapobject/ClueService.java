/*
 * Service for Clues, which belong to Assignments. Through addTo and removeFrom it adds clues to
 * and removes them from their assignment. Dedupe drops baseline clues that duplicate incoming ones
 * and returns how many it dropped.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Clue;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ClueService extends AssignmentChildService<Clue> {

	public ClueService() {
		super(Clue.class);
		// Assignment is declared as a dependency, presumably so that assignments are handled
		// before their clues.
		dependencies.add(Assignment.class);
	}

	public ClueService(ComponentMap map) {
		super(Clue.class, map);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment assignment, Clue clue) {
		assignment.removeClue(clue);
	}

	@Override
	public void addTo(Assignment assignment, Clue clue) {
		assignment.addClue(clue);
	}

	@Override
	public int dedupe(ClientState baseline, ClientState delta) {
		// The list is checked before each add, so a server clue matched by several local clues is
		// removed and counted once.
		List<MapObject> cluesToRemove = new ArrayList<MapObject>();
		for(MapObject obj: delta.get("Clue")) {
			Clue clueLocal = (Clue)obj;
			for(MapObject mobjServer: baseline.get("Clue")) {
				Clue clueServer = (Clue) mobjServer;
				// The description test is a case-insensitive prefix test that a null on either
				// side skips. For example, local "Red jacket found" matches server "red jacket".
				// Position must always match.
				if(clueLocal.getDescription() != null && clueServer.getDescription() != null && !clueLocal.getDescription().toUpperCase().startsWith(clueServer.getDescription().toUpperCase())) continue;
				if(!areDuplicates(clueLocal.getPosition(), clueServer.getPosition())) continue;
				if(cluesToRemove.contains(clueServer)) continue;
				cluesToRemove.add(clueServer);
			}
		}
		baseline.remove("Clue", cluesToRemove);
		return cluesToRemove.size();
	}
}
