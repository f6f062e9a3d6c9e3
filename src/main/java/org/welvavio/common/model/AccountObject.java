package org.welvavio.common.model;

import java.util.Comparator;

import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * An object owned by an account (map, track, folder, icon, ...), keyed by its code and written as
 * a GeoJSON Feature whose id is that code.
 */
@MappedSuperclass
public abstract class AccountObject implements IGeoJSONSerializable {

	/**
	 * PENDING objects exist only on this device. UNSYNCED objects exist upstream but the local
	 * copy is incomplete, and SYNCED ones are complete.
	 */
	public enum State { PENDING, UNSYNCED, SYNCED }

	private String code;
	private UserAccount account;
	private String accountId;
	private String folderId;
	private String title;
	private Long updated;
	private Long timestamp;
	private State state;

	/**
	 * Most recently updated first; equal times fall back to the title ignoring case, with a null
	 * title compared as the default title.
	 */
	public static class UpdatedComparator implements Comparator<AccountObject> {
		private final String defaultTitle;

		public UpdatedComparator(String defaultTitle) {
			this.defaultTitle = defaultTitle;
		}

		@Override
		public int compare(AccountObject o1, AccountObject o2) {
			long u1 = o1.getUpdated();
			long u2 = o2.getUpdated();
			if (u1 != u2) return u2 > u1 ? 1 : -1;
			String t1 = o1.getTitle() != null ? o1.getTitle() : defaultTitle;
			String t2 = o2.getTitle() != null ? o2.getTitle() : defaultTitle;
			return String.CASE_INSENSITIVE_ORDER.compare(t1, t2);
		}
	}

	/**
	 * The geometry written by toGeoJSON(true); objects without one answer null.
	 */
	@Transient
	protected GeometryObject getGeometry(boolean create) {
		return null;
	}

	public void fromJSONProperties(IJSONObject properties) {
		// Keys absent from the input leave the current values unchanged; a key holding null
		// clears the value.
		if (properties.has("accountId")) setAccountId(properties.getString("accountId"));
		if (properties.has("folderId")) setFolderId(properties.getString("folderId"));
		if (properties.has("title")) setTitle(properties.getString("title"));
		if (properties.has("updated", true)) setUpdated(properties.getLong("updated"));
		if (properties.has("timestamp", true)) setTimestamp(properties.getLong("timestamp"));
	}

	public IJSONObject toJSONProperties() {
		IJSONObject ret = RuntimeProperties.getJSONProvider().getJSONObject();
		ret.put("accountId", getAccountId());
		ret.put("folderId", getFolderId());
		ret.put("title", getTitle());
		ret.put("updated", getUpdated());
		ret.put("timestamp", getTimestamp());
		return ret;
	}

	/**
	 * An input without an id keeps the current code.
	 */
	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject geometry = geojson.getJSONObject("geometry");
		if (geometry != null) {
			GeometryObject g = getGeometry(true);
			if (g != null) g.fromGeoJSON(geometry);
		}
		IJSONObject properties = geojson.getJSONObject("properties");
		if (properties != null) fromJSONProperties(properties);
	}

	/**
	 * Written without geometry.
	 */
	@Override
	public IJSONObject toGeoJSON() {
		return toGeoJSON(false);
	}

	public IJSONObject toGeoJSON(boolean includeGeometry) {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", getId());
		root.put("properties", toJSONProperties());
		GeometryObject geometry = includeGeometry ? getGeometry(false) : null;
		if (geometry != null) root.put("geometry", geometry.toGeoJSON());
		return root;
	}

	@Id
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The id is the code.
	 */
	@Transient
	public String getId() {
		return getCode();
	}

	public void setId(String id) {
		setCode(id);
	}

	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
		if (account != null) this.accountId = account.getId();
	}

	/**
	 * The loaded account's id wins over the stored one, so reading new properties does not by
	 * itself change the owner.
	 */
	@Transient
	public String getAccountId() {
		UserAccount a = getAccount();
		return a != null ? a.getId() : accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Unset updated and timestamp values read as 0.
	 */
	public long getUpdated() {
		return updated == null ? 0L : updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public long getTimestamp() {
		return timestamp == null ? 0L : timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * An unset state reads as UNSYNCED.
	 */
	public State getState() {
		return state == null ? State.UNSYNCED : state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
