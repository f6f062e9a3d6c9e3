package org.welvavio.compatibility;

import java.util.Map;

import org.welvavio.base.util.URLUtil;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.CTSession;

/**
 * A request the page in the WebView sends through the JavaScript bridge, as JSON:
 * {"requestId": "...", "method": "GET", "url": "/path?a=1", "params": {"json": "..."}}. Parameters
 * come from "params" and from the URL's query, "params" winning.
 */
public class MobileWebRequest implements CTRequest {
	private final String method;
	private final String url;
	private final Map<String, String> parameters;
	private final CTSession session;

	private MobileWebRequest(String method, String url, Map<String, String> parameters, CTSession session) {
		this.method = method;
		this.url = url;
		this.parameters = parameters;
		this.session = session;
	}

	public static MobileWebRequest fromJSON(IJSONObject json, MobileWebSession session) {
		String url = json.getString("url", "/");
		Map<String, String> parameters = URLUtil.parseQueryFromUrl(url);
		IJSONObject params = json.getJSONObject("params");
		if (params != null) {
			for (String name : params.keySet()) {
				parameters.put(name, params.getString(name));
			}
		}
		int query = url.indexOf('?');
		return new MobileWebRequest(json.getString("method", "GET").toUpperCase(), query < 0 ? url : url.substring(0, query), parameters, session);
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** A request from the page carries no server-side attributes. */
	@Override
	public Object getAttribute(String name) {
		return null;
	}

	@Override
	public CTSession getSession() {
		return session;
	}
}
