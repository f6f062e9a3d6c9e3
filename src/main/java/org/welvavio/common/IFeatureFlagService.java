package org.welvavio.common;

import java.util.Set;

import org.welvavio.common.model.UserAccount;

/**
 * Which optional features are switched on.
 */
public interface IFeatureFlagService {
	Set<String> enabledFeatures(UserAccount userAccount);

	boolean isFeatureEnabled(String feature, UserAccount userAccount);
}
