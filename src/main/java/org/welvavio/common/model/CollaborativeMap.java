package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A shared map owned by an account. Its map objects are stored apart under the map's id.
 */
@Entity
@Getter
@Setter
public class CollaborativeMap extends AccountObject implements FolderItem {

	/**
	 * URL and PUBLIC maps can be read by anyone; SECRET and PRIVATE ones only through the owner
	 * account or a bookmark.
	 */
	public enum Sharing { URL, PRIVATE, PUBLIC, SECRET }

	private String description;
	private String comments;
	private String mapConfig;
	private Boolean cfgLocked;
	private Long cfgUpdated;
	private Sharing sharing;
	private String mode;
	private Long lastSync;
	private Boolean locked;

	public CollaborativeMap() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("description")) setDescription(properties.getString("description"));
		if (properties.has("comments")) setComments(properties.getString("comments"));
		if (properties.has("mapConfig")) setMapConfig(properties.getString("mapConfig"));
		if (properties.has("cfgLocked")) setCfgLocked(properties.getBoolean("cfgLocked"));
		if (properties.has("cfgUpdated")) setCfgUpdated(properties.getLong("cfgUpdated"));
		if (properties.has("sharing")) setSharing(properties.getEnum(Sharing.class, "sharing"));
		if (properties.has("mode")) setMode(properties.getString("mode"));
		if (properties.has("locked")) setLocked(properties.getBoolean("locked"));
		if (properties.has("lastSync", true)) setLastSync(properties.getLong("lastSync"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("description", description);
		ret.put("comments", comments);
		ret.put("mapConfig", mapConfig);
		ret.put("cfgLocked", cfgLocked);
		ret.put("cfgUpdated", cfgUpdated);
		ret.put("sharing", sharing);
		ret.put("mode", mode);
		ret.put("locked", locked);
		// As for accounts, the last sync time is written only on non-upstream instances.
		if (!RuntimeProperties.isUpstream()) {
			ret.put("lastSync", lastSync);
		}
		return ret;
	}

	@Lob
	public String getDescription() {
		return description;
	}

	@Lob
	public String getComments() {
		return comments;
	}

	@Lob
	public String getMapConfig() {
		return mapConfig;
	}

	/**
	 * An unset flag reads as unlocked.
	 */
	public boolean isCfgLocked() {
		return Boolean.TRUE.equals(cfgLocked);
	}

	@Transient
	public Boolean isLockedComputed() {
		return Boolean.TRUE.equals(locked);
	}

	/**
	 * The access level of an account on this map (see Permission): URL and PUBLIC maps give
	 * everyone 10, the owner account gives the level the account holds in it (40 for the owner
	 * itself), and a bookmark of the map gives its type. The highest applies; 0 means no access.
	 */
	public int authUser(UserAccount ua) {
		int perm = (sharing == Sharing.URL || sharing == Sharing.PUBLIC) ? Permission.READ.getLevel() : Permission.NONE.getLevel();
		if (ua == null) return perm;
		UserAccount owner = getAccount();
		Integer ownerLevel = owner != null ? ua.auth(owner) : ua.authGroup(getAccountId());
		if (ownerLevel != null) perm = Math.max(perm, ownerLevel);
		if (getId() != null) {
			for (UserAccountMapRel rel : ua.getMapRels()) {
				if (getId().equalsIgnoreCase(rel.getMapId())) perm = Math.max(perm, rel.getType());
			}
		}
		return perm;
	}
}
