/*
 * Top-level API v0 router that takes URI token 3 as the request type. It hands "map" to the map
 * dispatcher and handles user data, server time and geodata itself, leaving "authmap" to
 * subclasses. When an auth interface is present, each request must carry its key in the
 * "secretKey" parameter; otherwise nothing is written and null is returned. User data is loaded or
 * created through the user data service and saved through the DAO.
 */
package org.welvavio.common.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.UserDataService;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserData;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV0RequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {

	@Autowired
	ICommonDAO dao;

	@Autowired
	protected APIV0MapRequestDispatcher apiV0MapRequestDispatcher;

	@Autowired
	protected UserDataService userdata;

	private IAuthJSInterface authJSInterface;

	@Autowired
	protected AdminService admin;

	public APIV0RequestDispatcher() {}

	/**
	 * Takes the map dispatcher as an argument, while the other collaborators are looked up by type
	 * in the component map.
	 */
	public APIV0RequestDispatcher(ComponentMap map, APIV0MapRequestDispatcher mapDispatcher) {
		this.dao = map.get(ICommonDAO.class);
		this.apiV0MapRequestDispatcher = mapDispatcher;
		this.userdata = map.get(UserDataService.class);
		this.authJSInterface = map.get(IAuthJSInterface.class);
		this.admin = map.get(AdminService.class);

	}

	/**
	 * Each handled type except "map" writes its own reply and returns null. An unknown type writes
	 * nothing and returns null.
	 */
	protected Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response, String type) {
		switch (type) {
		case "map":
			return apiV0MapRequestDispatcher.dispatch(request, response);
		case "userdata":
			// For the two listed origins the CORS headers echo the origin and allow credentials,
			// so those pages can call with cookies. Any other origin gets no CORS headers.
			String origin = request.getHeader("Origin");
			if (origin != null && (origin.equalsIgnoreCase("https://training.maps.example") || (origin.equalsIgnoreCase("http://training.maps.example")))) {
				response.setHeader("Access-Control-Allow-Origin", origin);
				response.setHeader("Access-Control-Allow-Credentials", "true");
			}
			// GET only reads user data. Any other method is treated as an update taken from the
			// "json" parameter.
			if (request.getMethod().equalsIgnoreCase("GET")) {
				handleUserDataRequest(response);
			} else {
				handleUserDataRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")));
			}
			return null;
		case "timestamp":
			handleTimestampRequest(response);
			return null;
		case "authmap":
			handleAuthMapRequest(request, response);
			return null;
		case "geodata":
			handleGeodataRequest(request, response);
			return null;
		}
		return null;
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		// When no auth interface was supplied, no key check is made at all.
		if (authJSInterface != null && !authJSInterface.getSecretKey().equals(request.getParameter("secretKey"))) return null;
		String uri = request.getRequestURI();
		// Example: "/api/v0/timestamp" splits into "", "api", "v0", "timestamp", so type is
		// "timestamp".
		String type = uri.split("/")[3];
		return dispatch(request, response, type);
	}

	private void handleTimestampRequest(HttpServletResponse response) {
		IJSONObject object = RuntimeProperties.getJSONProvider().getJSONObject();
		object.put("timestamp", System.currentTimeMillis());
		respondJSON(response, object);
	}

	private void handleUserDataRequest(HttpServletResponse response) {
		UserData ud = userdata.getOrCreate(response);
		IJSONObject properties = ud.toGeoJSON().getJSONObject("properties");
		respondJSON(response, properties);
	}

	/**
	 * Each of the four keys is applied only when data.has reports it, so an update changes only
	 * the fields it sends. Browser, map and print are stored as JSON strings. The record is then
	 * saved, and its GeoJSON properties are returned.
	 */
	private void handleUserDataRequest(HttpServletResponse response, IJSONObject data) {
		UserData ud = userdata.getOrCreate(response);
		if (data.has("browser", true)) {
			ud.setBrowser(data.getJSONObject("browser").toString());
		}
		if (data.has("map", true)) {
			ud.setMap(data.getJSONObject("map").toString());
		}
		if (data.has("print", true)) {
			ud.setPrint(data.getJSONObject("print").toString());
		}
		if (data.has("cookiesAllowed", true)) {
			ud.setCookiesAllowed(data.getBoolean("cookiesAllowed"));
		}
		dao.saveGenericObject(ud);
		IJSONObject properties = ud.toGeoJSON().getJSONObject("properties");
		respondJSON(response, properties);
	}

	/**
	 * Only the "buffer" id is handled: the posted geometry is read into a Way, and its lat/lng
	 * coordinates are replaced by Geometry.buffer with the given size. The result is marked as a
	 * polygon and returned. Any other id writes no response.
	 */
	protected void handleGeodataRequest(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		String id = uri.split("/")[4];
		if ("buffer".equals(id)) {
			IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
			double size = json.getDouble("size");
			Way way = new Way();
			way.fromGeoJSON(json.getJSONObject("geometry"));
			way.setLatLngCoordinates(Geometry.buffer(way.getLatLngCoordinates(), size));
			way.setPolygon(true);
			respondJSON(response, way.toGeoJSON());
		}
	}

	public abstract void handleAuthMapRequest(HttpServletRequest request, HttpServletResponse response);
}
