/*
 * Serves a collaborative map page and map creation. GET reads the map id from the path, sets up
 * request properties for that map, asks the handler for a page name and attributes, and renders
 * them through the inherited respond. POST hands the "state" and "config" parameters to the
 * handler to create a map.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.DownstreamCollaborativeMapHandler;
import org.welvavio.compatibility.ComponentMap;

class CollabMapServlet extends JSPBaseServlet {
	private static final long serialVersionUID = 0L;
	private AdminService admin;
	private DownstreamCollaborativeMapHandler handler;
	
	CollabMapServlet(ComponentMap map, DownstreamCollaborativeMapHandler handler) {
		super(map);
		this.admin = map.get(AdminService.class);
		this.handler = handler;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The id is the third path segment. "/m/abc" splits into "", "m", "abc", so the id is
		// "abc". A path with fewer segments throws ArrayIndexOutOfBoundsException.
		String id = req.getRequestURI().split("/")[2];
		admin.initRequestProperties(req, id);
		
		Pair<String, Map<String, Object>> response = handler.processShowCollabMapRequest(req, resp, id);
		respond(resp, response.getFirst(), response.getSecond());
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Creates a map from the "state" and "config" request parameters, for the acting account.
		admin.initRequestProperties(req, null);
		handler.handleCreateMapRequest(resp, req.getParameter("state"), req.getParameter("config"), false, req);
	}
}
