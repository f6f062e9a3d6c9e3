package org.welvavio.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.base.mapping.LayerManager;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.compatibility.IJSONProvider;
import org.welvavio.compatibility.OrgJSONProvider;

/**
 * The app's configuration: the settings file welvavio.properties on the class path, where a
 * system property of the same name overrides an entry, the map layers it configures, and the JSON
 * provider.
 */
public class RuntimeProperties {
	private static final String SETTINGS = "/welvavio.properties";
	private static final IJSONProvider jsonProvider = new OrgJSONProvider();
	private static final Properties properties = load();
	private static final Map<String, Object> clientProperties = new ConcurrentHashMap<>();
	private static final String browserCacheTS = String.valueOf(System.currentTimeMillis());
	private static volatile String upstreamServer;
	private static volatile List<MapSource> mapSources;

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = RuntimeProperties.class.getResourceAsStream(SETTINGS)) {
			if (in == null) throw new IllegalStateException("Settings file " + SETTINGS + " is missing");
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read " + SETTINGS, e);
		}
		return props;
	}

	public static IJSONProvider getJSONProvider() {
		return jsonProvider;
	}

	/**
	 * @return the setting, or null when it is absent
	 */
	public static String getProperty(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * The backend server: the one set by setUpstreamServer, else the setting
	 * welvavio.upstream.server.
	 */
	public static String getUpstreamServer() {
		String server = upstreamServer;
		return server != null ? server : getProperty("welvavio.upstream.server");
	}

	/**
	 * @param server the backend to use from now on, or null to go back to the setting
	 */
	public static void setUpstreamServer(String server) {
		upstreamServer = server;
	}

	/** Whether this program is the backend itself rather than a client of one. */
	public static boolean isUpstream() {
		return Boolean.parseBoolean(getProperty("welvavio.upstream", "false"));
	}

	/** Whether this program is the mobile app. */
	public static boolean isApp() {
		return Boolean.parseBoolean(getProperty("welvavio.app", "false"));
	}

	public static boolean isHttpsCapable() {
		return Boolean.parseBoolean(getProperty("server.https", "false"));
	}

	public static String getVersion() {
		return getProperty("welvavio.version");
	}

	public static String getUserAgent() {
		return getProperty("welvavio.useragent") + "/" + getVersion();
	}

	/** Changes on every start, so that browsers fetch the static files again. */
	public static String getBrowserCacheTS() {
		return browserCacheTS;
	}

	/**
	 * The map modes of welvavio.map.modes ("key:label,key:label"), in order, or null when none
	 * are set.
	 */
	public static Map<String, String> getMapModes() {
		String modes = getProperty("welvavio.map.modes");
		if (modes == null || modes.trim().isEmpty()) return null;
		Map<String, String> result = new LinkedHashMap<>();
		for (String mode : modes.split(",")) {
			int colon = mode.indexOf(':');
			result.put(mode.substring(0, colon).trim(), mode.substring(colon + 1).trim());
		}
		return result;
	}

	/** Values handed to the page's script; parts of the program add to it as they start. */
	public static Map<String, Object> getClientProperties() {
		return clientProperties;
	}

	/**
	 * The configured map layers (welvavio.map.backgrounds), read once.
	 */
	public static List<MapSource> getMapSources() {
		List<MapSource> sources = mapSources;
		if (sources == null) {
			sources = LayerManager.cleanMapSources(LayerManager.getMapSourcesFromProperties());
			mapSources = sources;
		}
		return sources;
	}

	/**
	 * @return the configured layer with the alias, or null
	 */
	public static MapSource getMapSourceByAlias(String alias) {
		for (MapSource source : getMapSources()) {
			if (source.getAlias().equals(alias)) return source;
		}
		return null;
	}
}
