package org.welvavio.common;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * Writes an account with everything it holds for the web client:
 * <pre>
 * {"account": Feature,
 *  "objects": FeatureCollection,
 *  "groups": [{"id", "title", "permission", "objects": FeatureCollection}]}
 * </pre>
 * Each object is its GeoJSON without geometry, with its class in properties.class; bookmarks
 * (UserAccountMapRel) are among them. Credentials are left out, as they carry secret keys.
 */
@Singleton
public class AccountClientJsonSerializer {
	private final ICommonDAO dao;

	@Inject
	public AccountClientJsonSerializer(ICommonDAO dao) {
		this.dao = dao;
	}

	public IJSONObject toJSON(UserAccount account) {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("account", account.toGeoJSON(true));
		root.put("objects", getObjects(account));
		IJSONArray groups = RuntimeProperties.getJSONProvider().getJSONArray();
		for (UserAccountGroupRel rel : account.getGroupRels()) {
			UserAccount group = rel.getGroup() != null ? rel.getGroup().getReferenceAccount() : null;
			if (group == null) group = dao.getAccountById(rel.getReferenceAccountId());
			if (group == null) continue;
			IJSONObject g = RuntimeProperties.getJSONProvider().getJSONObject();
			g.put("id", group.getId());
			g.put("title", group.getAlias());
			g.put("permission", rel.getType());
			g.put("objects", getObjects(group));
			groups.add(g);
		}
		root.put("groups", groups);
		return root;
	}

	/**
	 * The account's own objects and bookmarks as a FeatureCollection.
	 */
	public IJSONObject getObjects(UserAccount account) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		add(features, account.getTenants());
		add(features, account.getFolders());
		add(features, account.getTracks());
		add(features, account.getPdfs());
		add(features, account.getLayers());
		add(features, account.getIcons());
		add(features, account.getGeoImages());
		add(features, account.getShortLinks());
		add(features, account.getTrackableDevices());
		add(features, account.getTrackableFeeds());
		add(features, account.getTrackableUrls());
		for (UserAccountMapRel rel : account.getMapRels()) features.add(rel.toGeoJSON());
		IJSONObject collection = RuntimeProperties.getJSONProvider().getJSONObject();
		collection.put("type", "FeatureCollection");
		collection.put("features", features);
		return collection;
	}

	private static void add(IJSONArray features, List<? extends AccountObject> objects) {
		for (AccountObject o : objects) {
			IJSONObject feature = o.toGeoJSON(false);
			feature.getJSONObject("properties").put("class", o.getClass().getSimpleName());
			features.add(feature);
		}
	}
}
