package org.welvavio.common.dispatch;

import javax.servlet.http.HttpServletRequest;

/**
 * A servlet request (the local server's older routes) seen as a CTRequest. It has no CTSession.
 */
public class ServletCTRequest implements CTRequest {
	private final HttpServletRequest request;

	public ServletCTRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public String getUrl() {
		return request.getRequestURI();
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	@Override
	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	@Override
	public CTSession getSession() {
		return null;
	}
}
