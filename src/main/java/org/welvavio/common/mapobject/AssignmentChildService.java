/*
 * Keeps a child map object tied to its owning Assignment, in step with the child's stored
 * assignment id. The constructor looks up the getAssignment, getAssignmentId and setAssignmentId
 * accessors once by reflection. link, unlink, persist and attach then call them through invoke,
 * and subclasses edit the assignment's own collection in addTo and removeFrom. link and attach
 * read dao, which the ComponentMap constructor sets.
 */
package org.welvavio.common.mapobject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;

/**
 * Base for the objects an Assignment holds (clues, field waypoints, field tracks, resources). Each
 * names its assignment by assignmentId; link connects it to that assignment, and the stored id
 * follows the connection, so a child whose assignment is gone or deleted is saved without one.
 */
public abstract class AssignmentChildService<T extends GeoMapObject> extends GeoMapObjectService<T> {

	private final Method getAssignment;
	private final Method getAssignmentId;
	private final Method setAssignmentId;

	/**
	 * A class missing any of the three accessors fails here with IllegalArgumentException, at
	 * construction rather than at its first link or save.
	 */
	public AssignmentChildService(Class<T> clazz) {
		super(clazz);
		try {
			getAssignment = clazz.getMethod("getAssignment");
			getAssignmentId = clazz.getMethod("getAssignmentId");
			setAssignmentId = clazz.getMethod("setAssignmentId", String.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(clazz.getSimpleName() + " does not name an assignment", e);
		}
	}

	public AssignmentChildService(Class<T> clazz, ComponentMap map) {
		this(clazz);
		this.dao = map.get(ICommonDAO.class);
	}

	public abstract void addTo(Assignment assignment, T child);

	public abstract void removeFrom(Assignment assignment, T child);

	@Override
	public String[] getModes() {
		return new String[] { "SAR" };
	}

	@Override
	public String[] getLinkDependencies() {
		return new String[] { "Assignment" };
	}

	@Override
	public void link(T item) {
		super.link(item);
		String id = assignmentId(item);
		Assignment assignment = assignment(item);
		// An attached assignment is detached when the stored id is null or names another
		// assignment. For example, a child attached to A whose id is now B is removed from A and
		// then joined to B below.
		if (assignment != null && (id == null || !id.equals(assignment.getId()))) {
			removeFrom(assignment, item);
			assignment = null;
		}
		// The lookup runs only when nothing is attached. If the dao finds no assignment for the
		// id, the child stays unattached but keeps its id.
		if (assignment == null && id != null) {
			assignment = dao.getMapObject(Assignment.class, id);
			if (assignment != null) addTo(assignment, item);
		}
	}

	@Override
	public void unlink(T item) {
		super.unlink(item);
		Assignment assignment = assignment(item);
		if (assignment != null) removeFrom(assignment, item);
	}

	@Override
	public T persist(T item) {
		Assignment assignment = assignment(item);
		// The saved id comes from the attached assignment, not from the id field, so a child with
		// no assignment is stored with a null id.
		invoke(setAssignmentId, item, assignment != null ? assignment.getId() : null);
		return super.persist(item);
	}

	@Override
	protected List<T> attach(MapObject parent) {
		List<T> children = new ArrayList<T>();
		// Any parent that is not an Assignment gets an empty list.
		if (!(parent instanceof Assignment)) return children;
		for (T child : dao.getMapObjects(clazz, parent.getTenant())) {
			// The parent id is the receiver of equals, so a child with a null assignment id never
			// matches.
			if (parent.getId().equals(assignmentId(child))) {
				addTo((Assignment) parent, child);
				children.add(child);
			}
		}
		return children;
	}

	private Assignment assignment(T item) {
		return (Assignment) invoke(getAssignment, item);
	}

	private String assignmentId(T item) {
		return (String) invoke(getAssignmentId, item);
	}

	/**
	 * Reflective failures are rethrown as an unchecked IllegalStateException, so callers need no
	 * checked handling.
	 */
	private static Object invoke(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
