package org.welvavio.location;

/**
 * Reads the device ids of live position feeds. An id is ORIGIN-DEVICE (or ORIGIN:DEVICE): the
 * origin is LOCAL for a device first reported on this system, the id of the account that first
 * posted it, or APRS or FLEET for the public feeds.
 */
public class LocationReport {

	/** The origin of the device id, or null for a null id. */
	public static String originFromDeviceId(String deviceId) {
		if (deviceId == null) return null;
		for (int i = 0; i < deviceId.length(); i++) {
			char c = deviceId.charAt(i);
			if (c == '-' || c == ':') return deviceId.substring(0, i);
		}
		return deviceId;
	}

	/** Whether the device reports to a public feed, which anyone may follow on a map. */
	public static boolean isPublic(String deviceId) {
		String origin = originFromDeviceId(deviceId);
		return "APRS".equals(origin) || "FLEET".equals(origin);
	}
}
