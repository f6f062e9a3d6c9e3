/*
 * Base service for map objects that can sit in a folder. Constructors add Folder as a dependency,
 * and link and unlink keep the item attached to the folder named by its folder id.
 * purgeDeadReferences clears ids of folders missing from a client state, and the areDuplicates
 * methods supply the distance tests used by subclass dedupe.
 */
package org.welvavio.common.mapobject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Folder;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;

public abstract class GeoMapObjectService<T extends GeoMapObject> extends MapObjectService<T>  {

	public GeoMapObjectService(Class<T> clazz) {
		super(clazz);
		dependencies.add(Folder.class);
	}
	
	public GeoMapObjectService(Class<T> clazz, ComponentMap map) {
		super(clazz, map);
		dependencies.add(Folder.class);
	}
	
	@Override
	public String[] getLinkDependencies() {
		return new String[] { "Folder" };
	}
	
	@Override
	public void unlink(T item) {
		
		Folder folder = item.getFolder();
		if (folder != null) {
			folder.removeChild(item);
		}
	}

	@Override
	public void link(T item) {
		
		String fid = item.getFolderId();
		Folder folder = item.getFolder();
		// A folder whose id no longer equals the item's folder id, or whose id was cleared, is
		// detached first so the lookup below can attach the right one. If that lookup finds
		// nothing, the item keeps its id but has no folder.
		if (folder != null && (fid == null || !fid.equals(folder.getId()))) {
			folder.removeChild(item);
			folder = null;
		}
		if (folder == null && fid != null) {
			folder = dao.getMapObject(Folder.class, fid);
			if (folder != null) {
				folder.addChild(item);
			}
		}
	}
	
	void purgeDeadReferences(List<T> items, ClientState state) {
		List<MapObject> folders = state.get(Folder.class.getSimpleName());
		Set<String> folderIds = new HashSet<String>();
		for (MapObject f : folders) {
			folderIds.add(f.getId());
		}
		for (T t : items) {
			if (t.getFolderId() != null && folderIds.contains(t.getFolderId()) == false) {
				t.setFolderId(null);
			}
		}
	}
	
	protected boolean areDuplicates(Way one, Way two) {
		if (one != null && two != null) {
			List<Waypoint> objWaypoints = one.makeWaypoints();
			List<Waypoint> otherWaypoints = two.makeWaypoints();
			// A polygon may be stored without repeating its first point. When it has exactly one
			// point fewer than the other way, a copy of the first point is appended, so a 4-point
			// polygon compared with a 5-point closed ring becomes 5 points.
			if (one.isPolygon() && objWaypoints.size() == otherWaypoints.size() - 1) {
				objWaypoints.add(objWaypoints.get(0).clone());
			}
			if (two.isPolygon() && otherWaypoints.size() == objWaypoints.size() - 1) {
				otherWaypoints.add(otherWaypoints.get(0).clone());
			}
			if (objWaypoints.size() != otherWaypoints.size()) return false;
			for (int i=0;i<objWaypoints.size();i++) {
				// Points are compared in order, so the same path stored in reverse does not count
				// as a duplicate.
				if (objWaypoints.get(i).distanceFrom(otherWaypoints.get(i)) > 5) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean areDuplicates(Waypoint one, Waypoint two) {
		return one != null && two != null && one.distanceFrom(two) <= 5;
	}
	
	public abstract int dedupe(ClientState dest, ClientState source);
}
