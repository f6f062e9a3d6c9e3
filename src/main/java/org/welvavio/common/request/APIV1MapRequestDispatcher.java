/*
 * Routes API v1 map requests and throttles remote addresses that probe for map IDs. After an
 * optional secret-key check, it splits the URI as v0 does: map ID at token 4, then sub-path and
 * id. It resets its per-address counters once CRAWL_RESET_INTERVAL has passed, and it counts
 * "since" polls that find no tenant. Past MAX_CRAWL_ATTEMPTS an address is refused unless it owns
 * the map. "since" returns the changes after a timestamp; any other sub-path names a map object
 * type to create or delete.
 */
package org.welvavio.common.request;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV1MapRequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {

	/**
	 * 15 * 60 * 1000 = 900000 ms, or 15 minutes. The cast makes the product long.
	 */
	public static long CRAWL_RESET_INTERVAL = (long) 15 * 60 * 1000;
	public static int MAX_CRAWL_ATTEMPTS = 50;
	/**
	 * Keyed by remote address; the second map holds the last failed map ID for that address. Both
	 * are concurrent maps because every request goes through this one instance.
	 */
	public Map<String, Integer> crawlAttempts = new ConcurrentHashMap<String,Integer>();
	public Map<String, String> lastFailedID = new ConcurrentHashMap<String, String>();
	/**
	 * Time of the last reset of both maps, checked on each dispatch.
	 */
	public long lastCrawlClear = System.currentTimeMillis();
	
	@Autowired
	protected ICommonDAO dao;
	
	@Autowired
	protected DataManager manager;

	@Autowired
	protected AdminService admin;

	private IAuthJSInterface authJSInterface;

	public APIV1MapRequestDispatcher() {}

	public APIV1MapRequestDispatcher(ComponentMap map) {
		this.dao = map.get(ICommonDAO.class);
		this.manager = map.get(DataManager.class);
		this.admin = map.get(AdminService.class);
		this.authJSInterface = map.get(IAuthJSInterface.class);
	}

	/**
	 * For the "since" sub-path, the id is parsed as a millisecond timestamp, and a non-number gets
	 * a 400 error. Every other sub-path is passed on as the object type.
	 */
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String mapID, String path, String id, IJSONObject data) {
		switch (path) {
			case "since":
				try {
					handleGetSinceRequest(response, Long.parseLong(id));
				} catch (NumberFormatException e) {
					respondJSONError(response, 400, "Invalid timestamp");
				}
				break;
			default:
				handleMapObjectRequest(response, method, path, id, data);
				break;
		}
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		if (authJSInterface != null && !authJSInterface.getSecretKey().equals(request.getParameter("secretKey"))) return null;

		String path = request.getRequestURI();
		String method = request.getMethod();
		String[] tokens = path.split("/");
		
		String mapID = tokens.length > 4 ? tokens[4].toUpperCase() : null;
		String seg1 = tokens.length > 5 ? tokens[5] : null;
		String seg2 = tokens.length > 6 ? tokens[6] : null;
		
		IJSONObject data = "POST".equals(method) ? RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")) : null;

		String remoteAddr = request.getRemoteAddr();
		// All requests with no remote address share the empty-string key.
		if (remoteAddr == null) remoteAddr = "";

		long now = System.currentTimeMillis();
		// Both maps are cleared together once more than 15 minutes have passed since the last
		// reset, so a blocked address is freed at the next reset.
		if (now - lastCrawlClear > CRAWL_RESET_INTERVAL) {
			crawlAttempts.clear();
			lastFailedID.clear();
			lastCrawlClear = now;
		}

		int attempts = 0;
		if (crawlAttempts.containsKey(remoteAddr)) attempts = crawlAttempts.get(remoteAddr).intValue();

		admin.initRequestProperties(request, mapID);
		
		// Blocking starts once an address has 51 counted failures while MAX_CRAWL_ATTEMPTS is 50.
		// Even then, a request passes when the acting account is the map's account.
		if (attempts > MAX_CRAWL_ATTEMPTS) {
			CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapID);
			if (RequestProperties.getActingAccount() == null || map == null || (RequestProperties.getActingAccount() != map.getAccount())) {
				respondJSONError(response, 500, "Too many failed map attempts, your IP is temporarily blocked.  Try again later.");
				return null;
			}
		}
		// The count is raised after the block check, so the request that raises it is still
		// dispatched. Only the last failed ID is kept, so alternating between two unknown IDs
		// counts every request.
		if ("since".equals(seg1) && RequestProperties.getTenant() == null && (mapID == null || !mapID.equals(lastFailedID.get(remoteAddr)))) { // count failed map lookups per IP addr, ignoring repeats of the same map ID
			crawlAttempts.put(remoteAddr, attempts + 1);
			lastFailedID.put(remoteAddr, mapID);
		}

		dispatch(request, response, method, mapID, seg1, seg2, data);
		return null;

	}

	/**
	 * With no tenant, the reply is a 401 error. Otherwise the reply holds the server time and the
	 * objects changed since the timestamp as GeoJSON. Only when something was deleted since then
	 * does it also hold the current ID list.
	 */
	public void handleGetSinceRequest(HttpServletResponse response, Long since) {
		if (RequestProperties.getTenant() == null) {
			respondJSONError(response, 401, "Not authorized or map does not exist");
			return;
		}
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("timestamp", System.currentTimeMillis());
		if (dao.hasMapObjectsDeletedSince(since)) json.put("ids", manager.getIDs());
		json.put("state", manager.toGeoJSON(manager.fromDB(new Date(since)), since));
		respondJSON(response, json);
	}

	/**
	 * The type picks the service from the data manager. POST builds a new object from the GeoJSON
	 * body and saves it, and DELETE deletes by id; a POSTed "Locator" without an id gets an empty
	 * "ok" reply instead. A parse failure, another method, or a null result from save or delete
	 * gives a 400 error; success returns the object's GeoJSON at its own timestamp.
	 */
	void handleMapObjectRequest(HttpServletResponse response, String method, String type, String id, IJSONObject o) {

		MapObjectService<MapObject> service = (MapObjectService<MapObject>) manager.getService(type);

		MapObject mo = null;
		if ("POST".equals(method)) {
			// a Locator posted without an id gets an empty response
			if ("Locator".equals(type) && id == null) {
				respondJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
				return;
			}
			MapObject obj = service.create();
			try {
				obj.fromGeoJSON(o);
			} catch (Exception e) {
				System.out.println("Exception detected on fromGeoJSON:");
				e.printStackTrace();
				respondJSONError(response, 400, "Error saving object");
				return;
			}
			mo = service.save(obj);
		} else if ("DELETE".equals(method)) {
			mo = service.delete(id);
		}
		if (mo != null) {
			respondJSON(response, mo.toGeoJSON(mo.getTimestamp()));
		} else {
			respondJSONError(response, 400, "Error saving object");
		}
	}


}
