/*
 * Holds a titled period and its set of assignments. The set is the inverse side of Assignment's
 * operationalPeriod link, and addAssignment and removeAssignment update both sides together. Only
 * title passes through JSON, after the properties MapObject handles.
 */
package org.welvavio.common.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * A period of a search operation; assignments point at it through their operationalPeriodId.
 */
@Entity
@Getter
@Setter
public class OperationalPeriod extends MapObject {
	private String title;
	private Set<Assignment> assignments = new HashSet<Assignment>();

	public OperationalPeriod() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setTitle(properties.getString("title"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", title);
		return ret;
	}

	/**
	 * mappedBy makes Assignment's operationalPeriod the stored side of the link, so editing only
	 * this set changes nothing in storage; the assignment's side must be set as well, which the
	 * two methods below do.
	 */
	@OneToMany(mappedBy="operationalPeriod")
	public Set<Assignment> getAssignments() {
		return assignments;
	}

	public void addAssignment(Assignment assignment) {
		assignments.add(assignment);
		assignment.setOperationalPeriod(this);
	}

	public void removeAssignment(Assignment assignment) {
		assignments.remove(assignment);
		assignment.setOperationalPeriod(null);
	}
}
