/*
 * Answers duplicate checks for an item of a given type in two ways. check asks a local source
 * registered for that type. crosscheck and hasCrossDuplicate send a signed query to a remote
 * server named in runtime properties. A missing source or server, or a failed call, gives null, or
 * false.
 */
package org.welvavio.common.admin;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.stereotype.Component;

@Component
public class CrossCheckProvider {

	private Map<String, ICrossCheckSource> sources;

	public CrossCheckProvider() {
		this.sources = new HashMap<String, ICrossCheckSource>();
	}

	public void addCrossCheckSource(String type, ICrossCheckSource source) {
		this.sources.put(type, source);
	}

	public IJSONObject check(String type, String id) {
		if (!this.sources.containsKey(type)) return null;
		return sources.get(type).crosscheck(type, id);
	}

	public boolean hasCrossDuplicate(String type, String id) {
		IJSONObject response = crosscheck(type, id);
		if (response == null) return false;
		return response.getBoolean("duplicate", false);
	}

	public IJSONObject crosscheck(String type, String id) {
		String server = RuntimeProperties.getProperty("welvavio.crosscheck.server");
		if (server == null || server.length() == 0) return null;
		String channel = "crosscheck-" + type + "-" + id;
		// The signature covers 'crosscheck-<type>-<id>'; the server value is joined directly to
		// 'crosscheck/', so it must end with a slash.
		String signature = Hash.crossCheckSign(channel);
		try {
			URLConnection conn = org.welvavio.common.request.RequestUtil.open(server + "crosscheck/?type=" + type + "&id=" + RequestUtil.encodeURIComponent(id) + "&signature=" + RequestUtil.encodeURIComponent(signature));
			// Connect and read timeouts of 4 seconds each keep an unreachable server from blocking
			// the caller indefinitely.
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			try (InputStream in = conn.getInputStream()) {
				String response = IOUtils.toString(in);
				return RuntimeProperties.getJSONProvider().getJSONObject(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
