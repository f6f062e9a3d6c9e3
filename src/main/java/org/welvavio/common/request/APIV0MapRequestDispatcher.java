/*
 * Routes API v0 requests for one map. It splits the request URI on "/", takes token 4 upper-cased
 * as the map ID and the next two tokens as sub-path and id, and parses the "json" parameter of a
 * POST. It then sets up per-request properties through the admin service and picks a handler.
 * Handlers read the tenant and permission from RequestProperties, so initRequestProperties has to
 * run before dispatching. Deletion checks rights, then removes the map's data and the map record
 * and clears the tenant; subclasses can hook in through preDeleteMapCallback.
 */
package org.welvavio.common.request;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Permission;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV0MapRequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {

	@Autowired
	protected ICommonDAO dao;

	@Autowired
	protected DataManager manager;

	@Autowired
	protected AdminService admin;

	@Autowired CollaborativeMapService collaborativeMapService;

	public APIV0MapRequestDispatcher() {}

	/**
	 * Builds the dispatcher from a component map instead of field injection, looking up each of
	 * the four collaborators by its type.
	 */
	public APIV0MapRequestDispatcher(ComponentMap map) {
		this.dao = map.get(ICommonDAO.class);
		this.manager = map.get(DataManager.class);
		this.admin = map.get(AdminService.class);
		this.collaborativeMapService = map.get(CollaborativeMapService.class);

	}

	/**
	 * With no sub-path, only DELETE does anything, and other methods return without writing a
	 * response. "MapConfig" acts only on POST, while "save" runs for any method. Unknown sub-paths
	 * write nothing.
	 */
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String mapID, String path, String id, IJSONObject data) {
		if (path == null) {
			if ("DELETE".equals(method)) {
				handleDeleteMapRequest(request, response, mapID);
				return;
			}
		} else {
			switch (path) {
				case "MapConfig":
					if ("POST".equals(method)) {
						handleSetConfigRequest(response, data);
					}
					return;
				case "save":
					handleBulkSaveRequest(response, data);
					return;
				default:
					return;
			}
		}
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getRequestURI();
		String method = request.getMethod();
		String[] tokens = path.split("/");

		// Example: "/api/v0/map/ab12/save" splits into "", "api", "v0", "map", "ab12", "save", so
		// mapID is "AB12" and seg1 is "save". Shorter URIs leave the missing parts null.
		String mapID = tokens.length > 4 ? tokens[4].toUpperCase() : null;
		String seg1 = tokens.length > 5 ? tokens[5] : null;
		String seg2 = tokens.length > 6 ? tokens[6] : null;

		// Only POST reads a body, from the "json" form parameter; other methods pass null data.
		IJSONObject data = "POST".equals(method) ? RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")) : null;

		// This runs before dispatch because every handler reads the tenant or permission it sets.
		admin.initRequestProperties(request, mapID);

		dispatch(request, response, method, mapID, seg1, seg2, data);
		return null;
	}

	public void handleDeleteMapRequest(HttpServletRequest req, HttpServletResponse resp, String mapID) {
		// A tenant permission level below ADMIN gets a 400 error, and nothing is removed.
		if (RequestProperties.getTenantPermission() < Permission.ADMIN.getLevel()) {
			respondJSONError(resp, 400, "You do not have admin rights to this map");
			return;
		}
		// The map in the URL must equal the tenant set for this request, so a delete aimed at any
		// other map ID is refused.
		if (!mapID.equals(RequestProperties.getTenant())) {
			respondJSONError(resp, 400, "You are not currently working on this map, concerned this may be an accidental deletion");
			return;
		}
		// On upstream servers only, the map's current GeoJSON is written to m-<mapID>.json in the
		// JVM temp directory. If that write fails, the failure is printed and the delete still
		// goes ahead.
		if (RuntimeProperties.isUpstream()) {
			try {
				File tf = new File(System.getProperty("java.io.tmpdir"), "m-" + mapID + ".json");
				FileUtils.writeStringToFile(tf, manager.toGeoJSON(manager.fromDB()).toString());
			} catch (Exception e) {
				System.out.println("error saving map before deletion: " + e.getMessage());
			}
		}
		preDeleteMapCallback(mapID);
		// remove the map's data before the map itself
		manager.removeAllFromDB();
		collaborativeMapService.delete(mapID);
		// Clears the tenant for the rest of the request and drops "tenantid" from the session,
		// creating a session first if there is none.
		RequestProperties.setTenant(null);
		req.getSession(true).removeAttribute("tenantid");
		respondJSON(resp, RuntimeProperties.getJSONProvider().getJSONObject());
	}

	protected void preDeleteMapCallback(String mapID) {
		return;
	}

	/**
	 * Replaces the map config with the posted JSON and stamps the update time, unless the config
	 * is locked. The posted data is echoed back either way, so a locked map also gets an "ok"
	 * reply.
	 */
	public void handleSetConfigRequest(HttpServletResponse resp, IJSONObject data) {
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		if (!map.isCfgLocked()) {
			map.setMapConfig(data.toString());
			map.setCfgUpdated(System.currentTimeMillis());
			dao.saveAccountObject(map);
		}
		respondJSON(resp, data);
	}

	/**
	 * Parses the posted client state, writes it to the database with the flag true, and replies
	 * with that same state as GeoJSON.
	 */
	public void handleBulkSaveRequest(HttpServletResponse resp, IJSONObject data) {
		ClientState state = manager.fromJSON(data);
		manager.toDB(state, true);
		respondJSON(resp, manager.toGeoJSON(state));
	}

}
