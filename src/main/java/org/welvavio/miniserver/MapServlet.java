/*
 * Renders the main map page for a GET request. It sets up request properties with no map id, gets
 * a page name and attributes from the handler, and passes them to the inherited respond.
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

class MapServlet extends JSPBaseServlet {
	private static final long serialVersionUID = 0L;
	private AdminService admin;
	private DownstreamCollaborativeMapHandler handler;
	
	MapServlet(ComponentMap map, DownstreamCollaborativeMapHandler handler) {
		super(map);
		this.admin = map.get(AdminService.class);
		this.handler = handler;
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		admin.initRequestProperties(req,  null);		
		Pair<String, Map<String, Object>> response = handler.processShowMapRequest(req);
		respond(resp, response.getFirst(), response.getSecond());
	}	
}
