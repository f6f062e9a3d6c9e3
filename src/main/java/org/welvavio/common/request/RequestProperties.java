/*
 * Holds the context of each request in ThreadLocals: tenant map id, permission level, acting
 * account, server name, port and scheme, session id and an app flag. Values are visible only on
 * the thread that set them. RequestPropertyFilter resets and fills several of them at the start of
 * each request, and the tenant and acting account are set later by other code. Unset getters
 * return null, except that permission defaults to 0 and features default to the "free" group.
 * Server name, port and URL prefer configured runtime properties over the request's values.
 */
package org.welvavio.common.request;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.FeatureGroup;
import org.welvavio.common.model.UserAccount;

public class RequestProperties {
	private static ThreadLocal<String> tTenant = new ThreadLocal<String>();;
	private static ThreadLocal<Integer> tTenantPermission = new ThreadLocal<Integer>();
	private static ThreadLocal<UserAccount> tActingAccount = new ThreadLocal<UserAccount>();
    private static ThreadLocal<String> tServerName = new ThreadLocal<String>();
    private static ThreadLocal<Integer> tServerPort = new ThreadLocal<Integer>();
    private static ThreadLocal<Boolean> tHttps = new ThreadLocal<Boolean>();
	private static ThreadLocal<String> tSSID = new ThreadLocal<String>();
	private static ThreadLocal<Boolean> tRequestFromApp = new ThreadLocal<Boolean>();

    // ID of the collaborative map the request concerns
	public static void setTenant(String id) {
		tTenant.set(id);
	}
	
	public static String getTenant() {
		return tTenant.get();
	}

	public static UserAccount getActingAccount() {
		return tActingAccount.get();
	}
	
	public static void setActingAccount(UserAccount account) {
		tActingAccount.set(account);
	}
	
	public static FeatureGroup getFeatures() {
		UserAccount acct = getActingAccount();
		// With no acting account, the "free" feature group is used.
		return FeatureGroup.get(acct != null ? acct.getFeatureGroupID(true) : "free");
	}
	
	public static void setTenantPermission(int permissions) {
		tTenantPermission.set(permissions);
	}
	
	public static int getTenantPermission() {
		Integer ret = tTenantPermission.get();
		// Returns 0 when nothing was set on this thread.
		return ret != null ? ret : 0;
	}
	
	static void setServerName(String server) {
		tServerName.set(server);
	}
	
	public static String getServerName() {
		String p = RuntimeProperties.getProperty("server.name");
		// A configured server.name overrides the host the request came in on.
		return p != null ? p : tServerName.get();
	}

	static void setServerPort(Integer port) {
		tServerPort.set(port);
	}
	
	private static Integer getServerPort() {
		String p = RuntimeProperties.getProperty("server.port");
		// A configured server.port is parsed on every call, and a non-numeric value throws
		// NumberFormatException.
		return p != null ? Integer.parseInt(p) : tServerPort.get();
	}
	
	public static String getServerUrl() {
		return getServerUrl(null);
	}
	
	public static String getServerUrl(Boolean https) {
		String serverUrl = RuntimeProperties.getProperty("server.externalUrl");
		// A configured external URL is returned as is, whatever https was asked for.
		if (serverUrl != null) { return serverUrl; }
		
		boolean useHttps;
		// Asking for https when the runtime can't serve it falls back to the request's own scheme.
		if (https == Boolean.TRUE && !RuntimeProperties.isHttpsCapable()) {
			// whatever, doesn't work, we're not configured to support it
			https = null; 
		}
		// if not specified, just use whatever the request used
		if (https == null) {
			// If the filter has not set the scheme on this thread, this is null and the next line
			// throws NullPointerException; an unset port does the same on unboxing.
			https = isHttps();		
		}
		useHttps = https.booleanValue();
		serverUrl = useHttps ? "https://" : "http://";
		serverUrl+= RequestProperties.getServerName();
		int port = RequestProperties.getServerPort();
		if (port != 80) {
			serverUrl += ":" + port;			
		}
		serverUrl += "/";
		
		return serverUrl;
	}

	static void setHttps(Boolean https) {
		tHttps.set(https);
	}
	
	public static Boolean isHttps() {
		return tHttps.get();
	}
	
	static void setSSID(String ssid) {
		tSSID.set(ssid);
	}
	
	public static String getSSID() {
		return tSSID.get();
	}

	public static void setRequestFromApp(Boolean arg) {
		// Null is stored as false, so isRequestFromApp returns null only if it was never set on
		// this thread.
		if (arg == null) {
			arg = false;
		}
		tRequestFromApp.set(arg);
	}

	public static Boolean isRequestFromApp() {
		return tRequestFromApp.get();
	}

}
