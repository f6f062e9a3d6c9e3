/*
 * Holds an assignment's number, letter, title and period id, and exchanges them as GeoJSON
 * properties on top of the parent's. Its geometry is the segment way. Lombok generates the
 * accessors that are not written out; the explicit getters carry the JPA mappings.
 */
package org.welvavio.common.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

/**
 * A search assignment: a segment of ground in an operational period, with the clues, field
 * waypoints, field tracks and resources linked to it. Children point at the assignment through
 * their assignmentId; add and remove keep both sides in step.
 */
@Entity
@Getter
@Setter
public class Assignment extends GeoMapObject {
	private String number;
	private String letter;
	private String title;
	private String operationalPeriodId;
	private Way segment;
	private OperationalPeriod operationalPeriod;
	/**
	 * The sets start empty rather than null, so the add and remove methods work on a fresh
	 * instance.
	 */
	private Set<Clue> clues = new HashSet<Clue>();
	private Set<FieldWaypoint> fieldWaypoints = new HashSet<FieldWaypoint>();
	private Set<FieldTrack> fieldTracks = new HashSet<FieldTrack>();
	private Set<Resource> resources = new HashSet<Resource>();

	public Assignment() { }

	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		// fromGeoJSON asks with create true, so incoming geometry always has a Way to fill. With
		// create false this returns null while there is no segment, and toGeoJSON then writes no
		// geometry.
		if (create && segment == null) {
			segment = new Way();
		}
		return segment;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Unlike the base class, these four fields are set without a has() check.
		setNumber(properties.getString("number"));
		setLetter(properties.getString("letter"));
		setTitle(properties.getString("title"));
		setOperationalPeriodId(properties.getString("operationalPeriodId"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("number", number);
		ret.put("letter", letter);
		ret.put("title", title);
		ret.put("operationalPeriodId", operationalPeriodId);
		return ret;
	}

	/**
	 * Cascading ALL with DELETE_ORPHAN saves and deletes the segment way together with the
	 * assignment.
	 */
	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getSegment() {
		return segment;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public OperationalPeriod getOperationalPeriod() {
		return operationalPeriod;
	}

	/**
	 * With mappedBy, the clue's assignment side holds the link in the database, so adding to this
	 * set alone stores nothing. That is why addClue sets both sides.
	 */
	@OneToMany(mappedBy="assignment")
	public Set<Clue> getClues() {
		return clues;
	}

	@OneToMany(mappedBy="assignment")
	public Set<FieldWaypoint> getFieldWaypoints() {
		return fieldWaypoints;
	}

	@OneToMany(mappedBy="assignment")
	public Set<FieldTrack> getFieldTracks() {
		return fieldTracks;
	}

	@OneToMany(mappedBy="assignment")
	public Set<Resource> getResources() {
		return resources;
	}

	public void addClue(Clue clue) {
		clues.add(clue);
		clue.setAssignment(this);
	}

	/**
	 * The child's assignment is cleared whether or not the clue was in this set. The other remove
	 * methods behave the same way.
	 */
	public void removeClue(Clue clue) {
		clues.remove(clue);
		clue.setAssignment(null);
	}

	public void addFieldWaypoint(FieldWaypoint waypoint) {
		fieldWaypoints.add(waypoint);
		waypoint.setAssignment(this);
	}

	public void removeFieldWaypoint(FieldWaypoint waypoint) {
		fieldWaypoints.remove(waypoint);
		waypoint.setAssignment(null);
	}

	public void addFieldTrack(FieldTrack track) {
		fieldTracks.add(track);
		track.setAssignment(this);
	}

	public void removeFieldTrack(FieldTrack track) {
		fieldTracks.remove(track);
		track.setAssignment(null);
	}

	public void addResource(Resource resource) {
		resources.add(resource);
		resource.setAssignment(this);
	}

	public void removeResource(Resource resource) {
		resources.remove(resource);
		resource.setAssignment(null);
	}
}
