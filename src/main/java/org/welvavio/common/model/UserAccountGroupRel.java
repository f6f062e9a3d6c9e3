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
 * An account's membership in a group. The group is itself represented by an account (its
 * reference account) and may sit under a root group; type is the member's access level in the
 * group (see Permission).
 */
@Entity
@Getter
@Setter
public class UserAccountGroupRel implements IGeoJSONSerializable {

	/**
	 * A group: the account that stands for it, the root group above it (null for a root) and the
	 * feature group its subscription gives.
	 */
	@Getter
	@Setter
	public static class Group {
		private UserAccount referenceAccount;
		private Group root;
		private String featureGroupId;

		public Group() { }
	}

	private String id;
	private UserAccount account;
	private String accountId;
	private String referenceAccountId;
	private int type;
	private Group group;

	public UserAccountGroupRel() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		if (properties == null) return;
		if (properties.has("accountId")) setAccountId(properties.getString("accountId"));
		if (properties.has("referenceAccountId")) setReferenceAccountId(properties.getString("referenceAccountId"));
		if (properties.has("type", true)) setType(properties.getInteger("type"));
		if (properties.has("featuresId")) {
			if (group == null) group = new Group();
			group.setFeatureGroupId(properties.getString("featuresId"));
		}
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		properties.put("class", "UserAccountGroupRel");
		properties.put("accountId", getAccountId());
		properties.put("referenceAccountId", getReferenceAccountId());
		properties.put("type", type);
		if (group != null) properties.put("featuresId", group.getFeatureGroupId());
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
	 * The group's reference account id when the group is linked, else the stored id.
	 */
	@Transient
	public String getReferenceAccountId() {
		if (group != null && group.getReferenceAccount() != null) return group.getReferenceAccount().getId();
		return referenceAccountId;
	}

	@Transient
	public Group getGroup() {
		return group;
	}
}
