/*
 * Answers GET address lookups. It sets up request properties with no map id, parses the "json"
 * query parameter with the runtime JSON provider, and passes the result and the response to the
 * geo handler.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.offline.DownstreamGeoHandler;

class GeoAddressServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;
	
	private DownstreamGeoHandler geoHandler;
	private AdminService admin;
	
	GeoAddressServlet(ComponentMap map, DownstreamGeoHandler geoHandler) {
		this.geoHandler = geoHandler;
		this.admin = map.get(AdminService.class);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		admin.initRequestProperties(req, null);
		// Request properties are set up before parsing, so the handler runs with them already in
		// place.
		IJSONObject jsonObject = RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json"));
		geoHandler.handleAddressRequest(resp, jsonObject);
	}
}
