package org.welvavio.common.admin;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.DownstreamFeatureFlagService;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * Server info of the mobile app: pages are also told the app's display settings, so the map page
 * starts with them.
 */
@Singleton
public class MobileServerInfo extends DownstreamServerInfo {
	private final MobileSettingsProvider settingsProvider;

	@Inject
	public MobileServerInfo(MobileSettingsProvider settingsProvider, SQLiteDAO dao, DownstreamFeatureFlagService featureFlagService) {
		super(dao, featureFlagService);
		this.settingsProvider = settingsProvider;
	}

	@Override
	public IJSONObject getAttrMap() {
		IJSONObject attributes = super.getAttrMap();
		attributes.put("display", RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay()));
		return attributes;
	}
}
