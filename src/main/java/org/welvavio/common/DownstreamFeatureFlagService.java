package org.welvavio.common;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.model.FeatureFlags;

/** Feature flag service backed by the locally stored {@link FeatureFlags} object. */
@Singleton
public class DownstreamFeatureFlagService implements IFeatureFlagService {

	private SQLiteDAO dao;

	@Inject
	DownstreamFeatureFlagService(SQLiteDAO dao) {
		this.dao = dao;
	}

	/**
	 * Never returns null: with no stored FeatureFlags record, or a record whose flag set is null,
	 * the caller gets a fresh empty HashSet.
	 */
	public Set<String> enabledFeatures() {
		FeatureFlags flags = dao.getGenericObject(FeatureFlags.class, FeatureFlags.ID);
		Set<String> features = null;
		if (flags != null) {
			features = flags.getFeatureFlags();
		}
		return features == null ? new HashSet<>() : features;
	}

	@Override
	public Set<String> enabledFeatures(UserAccount userAccount) {
		// Flags are global; the account is not considered
		return enabledFeatures();
	}

	/**
	 * Reads the stored record on every call, so flag changes apply without restart; a missing
	 * record or flag set means every feature reports disabled.
	 */
	public boolean isFeatureEnabled(String feature) {
		FeatureFlags flags = dao.getGenericObject(FeatureFlags.class, FeatureFlags.ID);
		if (flags != null) {
			Set<String> features = flags.getFeatureFlags();
			if (features != null) {
				return features.contains(feature);
			}
		}
		return false;
	}

	@Override
	public boolean isFeatureEnabled(String feature, UserAccount account) {
		// Flags are global; the account is not considered
		return isFeatureEnabled(feature);
	}
}
