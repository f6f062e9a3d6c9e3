/*
 * This class builds the attribute object pages receive, and subclasses such as MobileServerInfo
 * extend getAttrMap() by adding keys to its result. Every call starts from a new JSON object, so
 * the result can be changed freely by the caller.
 */
package org.welvavio.common.admin;

import java.util.Map;

import javax.inject.Inject;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.IFeatureFlagService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;

/**
 * What pages are told about this server: version, backend, features, the signed-in account and
 * the client properties the program's parts add.
 */
public class ServerInfo {
	protected final ICommonDAO dao;
	private final IFeatureFlagService featureFlagService;

	@Inject
	public ServerInfo(ICommonDAO dao, IFeatureFlagService featureFlagService) {
		this.dao = dao;
		this.featureFlagService = featureFlagService;
	}

	public IJSONObject getAttrMap() {
		IJSONObject attributes = RuntimeProperties.getJSONProvider().getJSONObject();
		for (Map.Entry<String, Object> property : RuntimeProperties.getClientProperties().entrySet()) {
			attributes.put(property.getKey(), property.getValue());
		}
		// These keys are written after the client properties, so they replace any client property
		// of the same name.
		attributes.put("version", RuntimeProperties.getVersion());
		attributes.put("upstream", RuntimeProperties.getUpstreamServer());
		attributes.put("app", RuntimeProperties.isApp());
		// The account may be null. It is still passed to enabledFeatures, and only the account key
		// is left out.
		UserAccount account = dao.getOfflineAccount();
		attributes.put("features", RuntimeProperties.getJSONProvider().getJSONArray(featureFlagService.enabledFeatures(account).toArray(new String[0])));
		if (account != null) attributes.put("account", account.toGeoJSON(false));
		return attributes;
	}
}
