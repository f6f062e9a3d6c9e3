/*
 * Passes GET, POST and DELETE requests unchanged to one dispatcher. When the dispatcher returns a
 * page and attributes, they are rendered through respond. A null result renders nothing here, so
 * the response stays as the dispatcher left it. Other HTTP methods fall back to HttpServlet's
 * defaults.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.common.request.IRequestDispatcher;
import org.welvavio.compatibility.ComponentMap;

class MiniDispatcherServlet<T extends IRequestDispatcher> extends JSPBaseServlet {
	private static final long serialVersionUID = 0L;
	
	/**
	 * The type parameter lets callers keep the concrete dispatcher type, while this class needs
	 * only dispatch.
	 */
	private T dispatcher = null;
	
	MiniDispatcherServlet(ComponentMap map, T dispatcher) {
		super(map);
		this.dispatcher = dispatcher;
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Pair<String, Map<String, Object>> response = dispatcher.dispatch(req, resp);
		if (response != null) respond(resp, response.getFirst(), response.getSecond());
	}	
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Pair<String, Map<String, Object>> response = dispatcher.dispatch(req, resp);
		if (response != null) respond(resp, response.getFirst(), response.getSecond());
	}
	
	public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Pair<String, Map<String, Object>> response = dispatcher.dispatch(req, resp);
		if (response != null) respond(resp, response.getFirst(), response.getSecond());
	}

}
