/*
 * Booleans are stored as text. A missing key gives the default, and any stored value other than
 * "true" (in any letter case) reads as false.
 */
package org.welvavio.common.dao;

/**
 * Typed access to the DAO's string settings.
 */
public class DAOSettings {

	public static boolean getBoolean(ICommonDAO dao, String key, boolean defaultValue) {
		String value = dao.getSetting(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void putBoolean(ICommonDAO dao, String key, boolean value) {
		dao.putSetting(key, String.valueOf(value));
	}
}
