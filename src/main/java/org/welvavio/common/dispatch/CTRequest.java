package org.welvavio.common.dispatch;

/**
 * A request reaching the RequestDispatcher. An API body travels as the "json" parameter.
 */
public interface CTRequest {
	/** The path, without the query. */
	String getUrl();

	/** GET, POST or DELETE. */
	String getMethod();

	/** @return the parameter, or null when absent */
	String getParameter(String name);

	Object getAttribute(String name);

	CTSession getSession();
}
