package org.welvavio.common.admin;

/**
 * What one account may do on one map: its permission level (see Permission) and whether the map
 * is locked.
 */
public class MapAuthorization {
	private final String mapId;
	private final int permission;
	private final boolean locked;

	public MapAuthorization(String mapId, int permission, boolean locked) {
		this.mapId = mapId;
		this.permission = permission;
		this.locked = locked;
	}

	public MapAuthorization(String mapId, int permission) {
		this(mapId, permission, false);
	}

	public String getMapId() {
		return mapId;
	}

	public int getPermission() {
		return permission;
	}

	public boolean isLocked() {
		return locked;
	}
}
