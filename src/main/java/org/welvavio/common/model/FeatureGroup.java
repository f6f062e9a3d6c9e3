package org.welvavio.common.model;

import java.util.Arrays;
import java.util.List;

/**
 * The features a subscription level gives. Levels rank free &lt; basic &lt; plus &lt; pro &lt;
 * team; an unknown or null id counts as free.
 */
public class FeatureGroup {

	private static final List<String> LEVELS = Arrays.asList("free", "basic", "plus", "pro", "team");

	private final String id;

	private FeatureGroup(String id) {
		this.id = id;
	}

	public static FeatureGroup get(String id) {
		return new FeatureGroup(LEVELS.contains(id) ? id : "free");
	}

	/**
	 * The group an account's own and team subscriptions give together; free without an account.
	 */
	public static FeatureGroup get(UserAccount account) {
		return get(account != null ? account.getFeatureGroupID(true) : "free");
	}

	/**
	 * The higher of two feature group ids; a null or unknown id loses to any known one.
	 */
	public static String max(String a, String b) {
		return LEVELS.indexOf(b) > LEVELS.indexOf(a) ? b : a;
	}

	public String getId() {
		return id;
	}

	/**
	 * Pro and above (map sheets, print options).
	 */
	public boolean isPro() {
		return LEVELS.indexOf(id) >= LEVELS.indexOf("pro");
	}

	/**
	 * Plus and above may save map layers to the device.
	 */
	public boolean isOfflineData() {
		return LEVELS.indexOf(id) >= LEVELS.indexOf("plus");
	}
}
