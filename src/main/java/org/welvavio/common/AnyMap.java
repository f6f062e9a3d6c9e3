package org.welvavio.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map an account can open: one it owns, or one it has a bookmark of. As a folder item a bookmark
 * is the bookmark (its id, folder and account) showing its map's title, state and times.
 */
public class AnyMap implements FolderItem {
	private final CollaborativeMap map;
	private final UserAccountMapRel rel;

	public AnyMap(CollaborativeMap map) {
		this.map = map;
		this.rel = null;
	}

	/**
	 * @param rel a bookmark; its map is the one the store linked to it, null when the map is not
	 *            stored here
	 */
	public AnyMap(UserAccountMapRel rel) {
		this.map = rel.getMap();
		this.rel = rel;
	}

	/**
	 * The account's maps and the stored maps it has bookmarks of, most recently updated first.
	 */
	public static List<AnyMap> getAllMaps(UserAccount account) {
		List<AnyMap> maps = new ArrayList<>();
		for (CollaborativeMap map : account.getTenants()) maps.add(new AnyMap(map));
		for (UserAccountMapRel rel : account.getMapRels()) {
			if (rel.getMap() != null) maps.add(new AnyMap(rel));
		}
		Collections.sort(maps, (a, b) -> Long.compare(b.getUpdated(), a.getUpdated()));
		return maps;
	}

	public CollaborativeMap getMap() {
		return map;
	}

	public boolean isOwnedMap() {
		return rel == null;
	}

	/**
	 * The access a bookmark gives (see Permission); an owned map gives the owner's 40.
	 */
	public int getPermissionType() {
		return rel != null ? rel.getType() : 40;
	}

	@Override
	public String getId() {
		return rel != null ? rel.getId() : map.getId();
	}

	@Override
	public String getFolderId() {
		return rel != null ? rel.getFolderId() : map.getFolderId();
	}

	@Override
	public String getTitle() {
		return map != null ? map.getTitle() : null;
	}

	@Override
	public AccountObject.State getState() {
		return map != null ? map.getState() : AccountObject.State.UNSYNCED;
	}

	@Override
	public String getAccountId() {
		return rel != null ? rel.getAccountId() : map.getAccountId();
	}

	@Override
	public long getTimestamp() {
		return map != null ? map.getTimestamp() : 0L;
	}

	@Override
	public long getUpdated() {
		return map != null ? map.getUpdated() : 0L;
	}

	/**
	 * A bookmark writes its own properties (mapId, permission, ...) with the map's title.
	 */
	@Override
	public IJSONObject toJSONProperties() {
		return rel != null ? rel.toGeoJSON().getJSONObject("properties") : map.toJSONProperties();
	}
}
