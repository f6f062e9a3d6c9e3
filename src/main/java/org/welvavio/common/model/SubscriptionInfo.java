package org.welvavio.common.model;

/**
 * Names and feature groups of subscription types.
 */
public class SubscriptionInfo {

	private SubscriptionInfo() { }

	/**
	 * The display name of a subscription type: "SAR" for sar, the type capitalised otherwise
	 * (pro gives "Pro"); null for null.
	 */
	public static String getSubscriptionDisplayName(String subscriptionType) {
		if (subscriptionType == null || subscriptionType.isEmpty()) return null;
		if ("sar".equals(subscriptionType)) return "SAR";
		return subscriptionType.substring(0, 1).toUpperCase() + subscriptionType.substring(1);
	}

	/**
	 * A type named like a feature group gives that group; anything else, null included, gives
	 * free.
	 */
	public static String getFeatureGroupIdFromSubscription(String subscriptionType) {
		if (subscriptionType == null) return "free";
		switch (subscriptionType) {
			case "basic":
			case "plus":
			case "pro":
			case "team":
				return subscriptionType;
			default:
				return "free";
		}
	}
}
