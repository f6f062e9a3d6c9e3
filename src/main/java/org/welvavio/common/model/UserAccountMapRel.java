/*
 * Links an account to a map it may open and moves it in and out as a GeoJSON Feature carrying the
 * ids, folder and access level. The account is held both as a mapped entity and as a plain id.
 * setAccount copies the entity's id into the plain field, and getAccountId prefers the entity, so
 * output names the linked account whenever there is one. The map is not persisted here; it only
 * adds a title on output when set.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A bookmark: an account's access to another account's map. type is the access level it grants
 * (see Permission), written as "permission".
 */
@Entity
@Getter
@Setter
public class UserAccountMapRel implements IGeoJSONSerializable {
	private String id;
	private UserAccount account;
	private String accountId;
	private String mapId;
	private int type;
	private String folderId;
	private CollaborativeMap map;

	public UserAccountMapRel() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		// Without properties only the id is taken, and every other field keeps its value.
		if (properties == null) return;
		if (properties.has("accountId")) setAccountId(properties.getString("accountId"));
		if (properties.has("mapId")) setMapId(properties.getString("mapId"));
		if (properties.has("folderId")) setFolderId(properties.getString("folderId"));
		// The key is permission but the field is type, matching the key toGeoJSON writes.
		if (properties.has("permission", true)) setType(properties.getInteger("permission"));
	}

	/**
	 * When the map is linked, its title is written as the bookmark's title.
	 */
	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		properties.put("class", "UserAccountMapRel");
		properties.put("accountId", getAccountId());
		properties.put("mapId", mapId);
		properties.put("folderId", folderId);
		properties.put("permission", type);
		if (map != null) properties.put("title", map.getTitle());
		return root;
	}

	@Id
	public String getId() {
		return id;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	/**
	 * A null account is stored, but the last copied id stays in accountId, so getAccountId falls
	 * back to that id afterwards.
	 */
	public void setAccount(UserAccount account) {
		this.account = account;
		if (account != null) this.accountId = account.getId();
	}

	/**
	 * The linked account's id wins over the stored one.
	 */
	@Transient
	public String getAccountId() {
		return account != null ? account.getId() : accountId;
	}

	/**
	 * Not mapped for persistence, so the map stays null after loading unless it is set in code.
	 */
	@Transient
	public CollaborativeMap getMap() {
		return map;
	}
}
