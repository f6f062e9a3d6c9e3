/*
 * Serves the web requests around a collaborative map: the blank map page, a tenant's map as web
 * page, JSON, GPX or KML, creation of a new map, and conversion of map data for export and import.
 * Map contents pass through DataManager for the tenant held in RequestProperties, and through
 * GPXProvider for GeoJSON to GPX or KML conversion. Subclasses supply two hooks: one runs on every
 * show request before the response is built, the other on a new map before it is created.
 */
package org.welvavio.common.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.welvavio.Format;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ResourceProvider;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CollaborativeMapHandler extends BaseRequestHandler {

	@Autowired
	protected URLRequestProvider requestProvider;
	@Autowired
	private UserDataService userDataService;
	protected Logger logger = Logger.getLogger(CollaborativeMapHandler.class);
	@Autowired
	protected ICommonDAO dao;
	@Autowired
	protected DataManager manager;
	@Autowired
	private GPXProvider gpxProvider;
	@Autowired
	private ResourceProvider resourceProvider;
	@Autowired
	protected AdminService admin;
	@Autowired
	CollaborativeMapService collaborativeMapService;

	public CollaborativeMapHandler() {
		super();
	}

	/**
	 * Used outside Spring; requestProvider and userDataService are not taken from the map and stay
	 * null on this path.
	 */
	CollaborativeMapHandler(ComponentMap map) {
		this.dao = map.get(ICommonDAO.class);
		this.manager = map.get(DataManager.class);
		this.gpxProvider = map.get(GPXProvider.class);
		this.resourceProvider = map.get(ResourceProvider.class);
		this.admin = map.get(AdminService.class);
		this.collaborativeMapService = map.get(CollaborativeMapService.class);
	}

	protected abstract void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap map);

	protected abstract void handleShowMapRequestCallback(HttpServletRequest request, Map<String, Object> model, CollaborativeMap map);

	/**
	 * Serves the plain map page by dropping any tenant from the request and the session, then
	 * letting the subclass hook fill the model with a null map.
	 */
	public Pair<String, Map<String, Object>> processShowMapRequest(HttpServletRequest request) {
		HashMap<String, Object> model = new HashMap<String, Object>();
		RequestProperties.setTenant(null);
		HttpSession session = request.getSession(true);
		session.removeAttribute("tenantid");

		handleShowMapRequestCallback(request, model, null);

		return new Pair<String, Map<String, Object>>("/map", model);
	}

	public Pair<String, Map<String, Object>> processShowCollabMapRequest(HttpServletRequest request, HttpServletResponse response, String code) {
		// Without a tenant no map is shown: a code naming an existing map gets 403, an unknown one
		// a 404 page, and null is returned so no view renders.
		if (RequestProperties.getTenant() == null) {
			CollaborativeMap collabMap = dao.getAccountObject(CollaborativeMap.class, code);
			if (collabMap != null) {
				response.setStatus(403);
			} else {
				send404ErrorPage(response);
			}
			return null;
		}

		Format format;
		// Names are upper-cased first, so 'kml' selects KML; an unknown name falls back to WEB.
		if (request.getParameter("format") != null) {
			try {
				format = Format.valueOf(request.getParameter("format").toUpperCase());
			} catch (IllegalArgumentException e) {
				format = Format.WEB;
			}
		} else {
			format = Format.WEB;
		}

		String userAgent = request.getHeader("User-Agent");
		// For Google Earth KML polling the session keeps the last request time per tenant. Within
		// 20 seconds of that time the map counts as modified only if objects were deleted or
		// updated since then. For example, a repeat at 15 s with no changes gets 304, while one at
		// 25 s always gets the full KML. The time is refreshed even when 304 is sent.
		if (format == Format.KML && userAgent != null && userAgent.indexOf("GoogleEarth") >= 0) {
			boolean isModified = true;
			HttpSession session = request.getSession(true);
			if (session.getAttribute("earthinfo") == null) {
				session.setAttribute("earthinfo", new HashMap<String, Long>());
			}
			@SuppressWarnings("unchecked") HashMap<String, Long> earthinfo = (HashMap<String, Long>) session.getAttribute("earthinfo");
			if (earthinfo.containsKey(RequestProperties.getTenant())) {
				Long lasttime = earthinfo.get(RequestProperties.getTenant());
				long now = System.currentTimeMillis();
				if (now - lasttime < 20000) {
					isModified = dao.hasMapObjectsDeletedSince(lasttime) || dao.hasMapObjectsUpdatedSince(lasttime);
				}
			}
			earthinfo.put(RequestProperties.getTenant(), System.currentTimeMillis());
			if (!isModified) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return null;
			}
		}
		CollaborativeMap collabMap = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		// The download name is the description when it is non-empty, else the map code.
		String filename = RequestUtil.encodeAttachmentFilename((collabMap.getDescription()!=null && collabMap.getDescription().length() > 0 ? collabMap.getDescription() : collabMap.getCode()));

		Map<String, Object> model = new HashMap<String, Object>();
		// The hook runs for every format, so anything the subclass does happens before the manager
		// reads the map.
		handleShowMapRequestCallback(request, model, collabMap);
		switch (format) {
			case JSON:
				sendJSON(response, manager.toGeoJSON(manager.fromDB()));
				return null;
			case GPX:
				response.setHeader("Content-Disposition", "attachment; filename=" + filename + ".gpx");
				writeString(response, gpxProvider.toGPX(manager.toGeoJSON(manager.fromDB())));
				return null;
			case KML:
				response.setHeader("Content-Disposition", "attachment; filename=" + filename + ".kml");
				response.setHeader("Content-Type", "application/vnd.google-earth.kml+xml");
				writeString(response, gpxProvider.toKML(manager.toGeoJSON(manager.fromDB())));
				return null;
			case WEB:
			// The web view gets a preload object holding the current time, the map state as
			// GeoJSON and the parsed map configuration; this replaces any 'preload' the hook put
			// in the model.
			default: {
				IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
				preload.put("timestamp", System.currentTimeMillis());
				preload.put("state", manager.toGeoJSON(manager.fromDB()));
				preload.put("MapConfig", RuntimeProperties.getJSONProvider().getJSONObject(collabMap.getMapConfig()));
				model.put("preload", preload);
				model.put("tenant", collabMap);
				return new Pair<String, Map<String, Object>>("/collabmap", model);
			}
		}
	}

	public void handleCreateMapRequest(HttpServletResponse response, String preloadJSON, String mapConfig, Boolean cfgLocked, HttpServletRequest request) {
		// Reject accidental form submissions from map.html
		if (request.getRequestURI().endsWith(".html")) {
			sendError(response, "This looks like an accidental form submission from map.html");
			return;
		}

		// A request that already carries an 'id' parameter is refused.
		if (request.getParameterMap().containsKey("id")) {
			sendError(response, "It looks like you're already working on a map.");
			return;
		}

		CollaborativeMap collabMap = new CollaborativeMap();
		collabMap.setDescription(request.getParameter("name"));
		collabMap.setComments(request.getParameter("comments"));
		// New maps are shared by URL; description and comments come straight from the 'name' and
		// 'comments' parameters and may be null.
		collabMap.setSharing(CollaborativeMap.Sharing.URL);
		collabMap.setMapConfig(mapConfig);
		collabMap.setCfgLocked(cfgLocked);

		UserAccount actingAccount = RequestProperties.getActingAccount();
		UserAccount account = dao.getAccountById(request.getParameter("accountId"));

		// The hook runs before create, so a state it sets, such as PENDING in the subclasses, is
		// part of the created map.
		handleCreateMapRequestCallback(request, collabMap);

		collaborativeMapService.create(collabMap, account);

		HttpSession session = request.getSession(true);
		admin.initPermissions(session, collabMap.getCode(), actingAccount.auth(account));

		// The preloaded GeoJSON is written to the store, then the client is redirected to a path
		// built from the request's current tenant.
		manager.toDB(manager.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(preloadJSON)), true);
		sendRedirect(response, "/m/" + RequestProperties.getTenant());
	}

	public String processRootPageRequest(HttpServletResponse response) {
		return "redirect:/map.html";
	}

	/**
	 * Holds an export as text or raw bytes; getBytes prefers the bytes and otherwise encodes the
	 * text with the platform default charset.
	 */
	public static class ExportFile {

		public final String filename;
		public final String contentType;
		public final String data;
		public final byte[] rawData;

		public ExportFile(String filename, String contentType, String data, byte[] rawData) {
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
			this.rawData = rawData;
		}

		public byte[] getBytes() {
			return this.rawData == null ? data.getBytes() : rawData;
		}
	}

	/**
	 * Format names are matched exactly: 'GeoJSON' and 'KML' select those outputs and anything
	 * else, null included, yields GPX; a null filename becomes 'export' before the extension is
	 * added.
	 */
	public static org.welvavio.common.mapobject.ExportFile handleExportRequest(String format, String filename, IJSONObject mapState, GPXProvider gpxProvider) {
		if (filename == null) filename = "export";

		if ("GeoJSON".equals(format)) {
			return export(filename + ".json", "application/vnd.geo+json", mapState.toString());
		} else if ("KML".equals(format)) {
			return export(filename + ".kml", "application/vnd.google-earth.kml+xml", gpxProvider.toKML(mapState));
		} else {
			return export(filename + ".gpx", "application/gpx+xml", gpxProvider.toGPX(mapState));
		}
	}

	/**
	 * Missing format and filename parameters default to GPX and 'export'.
	 */
	public void handleExportRequest(HttpServletResponse response, HttpServletRequest request, String mapStateText) {
		String format = request.getParameter("format") != null ? request.getParameter("format") : "GPX";
		IJSONObject mapState = RuntimeProperties.getJSONProvider().getJSONObject(mapStateText);
		org.welvavio.common.mapobject.ExportFile file = handleExportRequest(format,
				request.getParameter("filename") != null ? request.getParameter("filename") : "export",
				mapState, gpxProvider);
		response.setHeader("Content-Disposition", "attachment; filename=" + RequestUtil.encodeAttachmentFilename(file.filename));
		response.setHeader("Content-Type", file.contentType);
		writeString(response, file.data);
	}

	public void handleImportRequest(HttpServletResponse response, String gpxString, Pair<String, byte[]> attachments[], boolean compact) {
		IJSONObject geoJSON = null;
		try {
			// GPX text and attachments are converted together first; attachments whose text starts
			// with '{' are also parsed as GeoJSON and merged, and ones that fail to parse are
			// skipped.
			ClientState cs = manager.fromGeoJSON(gpxProvider.toGeoJSON(attachments, gpxString));
			int dupes = 0;

			if (attachments != null) {
				for (int i = 0; i < attachments.length; i++) {
					String content = new String(attachments[i].getSecond());
					if (content.startsWith("{")) {
						try {
							IJSONObject mapState = RuntimeProperties.getJSONProvider().getJSONObject(content);
							cs.addAll(manager.fromGeoJSON(mapState));
						} catch (Exception e) {
						}
					}
				}
			}

			// Duplicates of stored objects are counted only when a tenant is active, and 'dupes'
			// is added only when that count is above zero.
			if (RequestProperties.getTenant() != null) {
				dupes = manager.dedupe(cs, manager.fromDB());
			}
			geoJSON = manager.toGeoJSON(cs);
			if (dupes > 0) {
				geoJSON.put("dupes", dupes);
			}
		} catch (Exception e) {
			logger.warn("Exception encountered importing data", e);
			geoJSON = RuntimeProperties.getJSONProvider().getJSONObject();
			if (e.getMessage() == null) {
				geoJSON.put("error", "unknown error");
			} else {
				// The regex strips everything up to the last 'Exception:' on the message's first
				// line, so 'java.io.IOException: bad file' is sent as ' bad file'.
				geoJSON.put("error", e.getMessage().replaceFirst("^.*Exception:", ""));
			}
		}
		sendJSON(response, geoJSON, compact);
	}

	public static org.welvavio.common.mapobject.ExportFile export(String filename, String contentType, String data) {
		return new org.welvavio.common.mapobject.ExportFile(filename, contentType, data, null, null);
	}

	public static org.welvavio.common.mapobject.ExportFile export(String filename, String contentType, byte[] rawData) {
		return new org.welvavio.common.mapobject.ExportFile(filename, contentType, null, rawData, null);
	}

}
