/*
 * Handles operational periods, which are used only in SAR mode. Unlinking a period detaches every
 * assignment it holds.
 */
package org.welvavio.common.mapobject;

import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.OperationalPeriod;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class OperationalPeriodService extends MapObjectService<OperationalPeriod>{

	public OperationalPeriodService() {
		super(OperationalPeriod.class);
	}
	
	public OperationalPeriodService(ComponentMap map) {
		super(OperationalPeriod.class, map);
	}

	@Override
	public String[] getModes() {
		return new String[] { "SAR" };
	}

	@Override
	public void unlink(OperationalPeriod item) {
		if (item.getAssignments() != null) {
			// The loop runs over a copy, so removeAssignment can change the period's own
			// assignment collection without disturbing the iteration.
			Set<Assignment> assignments = new HashSet<Assignment>(item.getAssignments());
			for (Assignment a : assignments) {
				item.removeAssignment(a);
			}
		}
	}
}
