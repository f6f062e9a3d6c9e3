/*
 * Registers this handler's HTTP routes with the dispatcher when it is constructed, and implements
 * them. The routes cover map change polling, map object create, update, get and delete, URL and
 * file import, and export. Map API lambdas receive the map authorization, URI variables, client
 * JSON and user, and pass them to the matching handle method. The session key links two routes:
 * /rest/copy parks posted state in temporary storage and stores its id in the session, and
 * processShowMapRequest takes both out once to preload the map view.
 */
package org.welvavio.common;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.ModeJsonTransformer;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.admin.TemporaryDataService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.dispatch.ViewAndModel;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.BaseMapObject;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.LiveTrack;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.location.LocationReport;

/**
 * Subclasses inherit the route registration, because it runs in this constructor, so every
 * subclass instance registers the same routes on the dispatcher it is given.
 */
public abstract class CollaborativeMapRequestHandler {

	/**
	 * Session attribute holding the Long id returned by storeTemporaryData; processShowMapRequest
	 * removes it on first read.
	 */
	public static final String CLIENT_STATE_ID_SESSION_KEY = "client_state_id";
	protected ILogger logger = LogFactory.getLogger(CollaborativeMapRequestHandler.class);
	protected ICommonDAO dao;
	protected AdminService admin;

	protected RequestDispatcher dispatcher;

	/**
	 * An ImporterExporter is obtained through get() at each import or export rather than held as a
	 * field.
	 */
	private final Provider<ImporterExporter> importExportProvider;
	private MapObjectService mapObjectService;

	private TemporaryDataService temporaryDataService;

	public CollaborativeMapRequestHandler(ICommonDAO dao, AdminService admin, RequestDispatcher dispatcher,
										  Provider<ImporterExporter> importExportProvider, MapObjectService mapObjectService, TemporaryDataService temporaryDataService) {
		super();
		this.dao = dao;
		this.admin = admin;
		this.dispatcher = dispatcher;
		this.importExportProvider = importExportProvider;
		this.mapObjectService = mapObjectService;
		this.temporaryDataService = temporaryDataService;

		// A non-numeric {when} makes Long.parseLong throw NumberFormatException. Without client
		// params, paginate is false.
		dispatcher.registerMapAPIHandler(HttpMethod.GET, 1, "/since/{when}", (mapAuthorization, uriVariables, clientParams, userAccount) -> {
			boolean paginate = clientParams != null ? clientParams.getBoolean("paginate", false) : false;
			return handleGetSinceRequest(mapAuthorization, Long.parseLong(uriVariables.get("when")), paginate);
		}, "map.heartbeat");
		dispatcher.registerMapAPIHandler(HttpMethod.POST, 1, "/{type}", (mapAuthorization, uriVariables, clientParams, userAccount) ->
			handleMapObjectCreateRequest(mapAuthorization, uriVariables.get("type"), clientParams, userAccount)
		);
		// The {id} path variable is not passed on; the object id comes from the posted JSON
		// itself.
		dispatcher.registerMapAPIHandler(HttpMethod.POST, 1, "/{type}/{id}", (mapAuthorization, uriVariables, clientParams, userAccount) ->
			handleMapObjectPostRequest(mapAuthorization, uriVariables.get("type"), clientParams, userAccount)
		);
		dispatcher.registerMapAPIHandler(HttpMethod.GET, 1, "/{type}/{id}", (mapAuthorization, uriVariables, clientParams, userAccount) ->
			handleMapObjectGetRequest(mapAuthorization, uriVariables.get("type"), uriVariables.get("id"), userAccount)
		);
		dispatcher.registerMapAPIHandler(HttpMethod.DELETE, 1, "/{type}/{id}", (mapAuthorization, uriVariables, clientParams, userAccount) ->
			handleMapObjectDeleteRequest(mapAuthorization, uriVariables.get("type"), uriVariables.get("id"), userAccount)
		);

		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v0/url", (uriVariables, clientParams, userAccount) ->
			handleURLImportRequest(clientParams.getString("url"))
		);
		// Without a {tid}, getMapPermissions is called with a null map id.
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v0/import", (uriVariables, clientParams, userAccount) ->
			handleImportRequest(userAccount, null, clientParams)
		);
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v0/import/{tid}", (uriVariables, clientParams, userAccount) ->
			handleImportRequest(userAccount, uriVariables.get("tid"), clientParams)
		);

		dispatcher.register(HttpMethod.POST, "/rest/out", (request, uriVariables) ->
			handleExportRequest(request, request.getParameter("state"))
		);

		// Stores the posted state, remembers its id in the session and redirects, so the next map
		// view can preload it.
		dispatcher.register(HttpMethod.POST, "/rest/copy", (request, uriVariables) -> {
			long id = temporaryDataService.storeTemporaryData(request.getParameter("state"));
			request.getSession().setAttribute(CLIENT_STATE_ID_SESSION_KEY, id);
			return CTResponse.createRedirect("/map.html");
		});
	}

	/**
	 * The timestamp is taken before loading, so a change made during the load is still after it on
	 * the next poll.
	 */
	public IJSONObject handleGetSinceRequest(MapAuthorization authorization, Long when, boolean paginate) throws HandlerStatusException {
		IJSONObject retval = RuntimeProperties.getJSONProvider().getJSONObject();
		retval.put("timestamp", System.currentTimeMillis());
		// When anything was deleted since when, a full list of current ids per class is added.
		// From it the client can work out what no longer exists.
		if(dao.hasMapObjectsDeletedSince(authorization.getMapId(), when)) {
			IJSONObject idmap = RuntimeProperties.getJSONProvider().getJSONObject();
			// Every known class starts with an empty array, so a class whose objects were all
			// deleted still appears, as an empty list.
			for(String className : MapObjectService.getClassNames()) {
				idmap.put(className, RuntimeProperties.getJSONProvider().getJSONArray());
			}

			// For example, pairs ("a","Marker") and ("b","MapObject") add "a" to the Marker array
			// and skip "b". A type missing from getClassNames gets its array created here.
			for(Pair<String, String> idpair : mapObjectService.loadAllIds(authorization.getMapId())) {
				if(idpair.getSecond().equals("MapObject")) continue;
				if(!idmap.has(idpair.getSecond(), true)) idmap.put(idpair.getSecond(), RuntimeProperties.getJSONProvider().getJSONArray());
				idmap.getJSONArray(idpair.getSecond()).add(idpair.getFirst());
			}
			retval.put("ids", idmap);
		}
		if(paginate) {
			// The second value of the pair is returned as nextPage for the client's next request.
			Pair<ClientState, Long> pair = mapObjectService.loadSincePaginate(authorization.getMapId(), when);
			retval.put("state", pair.getFirst().toGeoJSON(when));
			retval.put("nextPage", pair.getSecond());
		} else {
			retval.put("state", mapObjectService.loadSince(authorization.getMapId(), when).toGeoJSON(when));
		}
		return retval;
	}

	/**
	 * Shared by create and update: login required (401), object built from the posted GeoJSON,
	 * saved as the user. A null save result becomes 400.
	 */
	private IJSONObject saveMapObject(MapAuthorization authorization, String type, IJSONObject jsonObject, UserAccount userAccount) throws HandlerStatusException {
		if(userAccount == null) throw new HandlerStatusException(401, "User not logged in");
		BaseMapObject mapObject = MapObjectService.create(type);
		mapObject.fromGeoJSON(jsonObject);
		if(mapObject instanceof LiveTrack) {
			LiveTrack track = (LiveTrack) mapObject;
			// An update without properties carries no device id. The stored track is loaded so its
			// device id can be checked, and a missing track gives 404.
			if(!jsonObject.has("properties", true)) {
				track = dao.getMapObject(authorization.getMapId(), LiveTrack.class, mapObject.getId(), "LiveTrack");
				if(track == null) throw new HandlerStatusException(404, "Not found");
			}
			if(!canSaveTrackWithDeviceId(track.getDeviceId(), userAccount)) {
				throw new HandlerStatusException(403, "Permission denied");
			}
		}
		BaseMapObject object = mapObjectService.saveAsUser(authorization, type, mapObject, userAccount.getId());
		if(object == null) throw new HandlerStatusException(400, "Error saving object");
		return object.toGeoJSON(object.getTimestamp());
	}

	/**
	 * Allow the live feed track associated with a specific device to be updated if:
	 *   1. The device is public
	 *   2. The live feed device originated on the local system
	 *   3. It is associated with the same account that originally posted it
	 *   4. The current user has auth rights from the origin account
	 */
	private boolean canSaveTrackWithDeviceId(String deviceId, UserAccount userAccount) {
		if(LocationReport.isPublic(deviceId)) {
			return true;
		}
		if(StringUtils.equals("LOCAL", LocationReport.originFromDeviceId(deviceId))) {
			return true;
		}
		String origin = LocationReport.originFromDeviceId(deviceId);
		// An origin equal to the user's id passes, as does any auth group level at or above READ
		// for that origin.
		return (userAccount.getId().equals(origin) || userAccount.authGroup(origin) >= Permission.READ.getLevel());
	}

	/**
	 * Implements POST /{type}
	 */
	IJSONObject handleMapObjectCreateRequest(MapAuthorization authorization, String type, IJSONObject jsonObject, UserAccount userAccount) throws HandlerStatusException {
		// Removing id means a create never passes a client-chosen id to fromGeoJSON.
		jsonObject.remove("id");
		// Checked before the login test in saveMapObject, so a Locator request gets 500 even when
		// nobody is logged in.
		if("Locator".equals(type)) throw new HandlerStatusException(500, "Locators not directly creatable");
		return saveMapObject(authorization, type, jsonObject, userAccount);
	}

	/**
	 * Implements POST /{type}/{id}
	 */
	IJSONObject handleMapObjectPostRequest(MapAuthorization authorization, String type, IJSONObject jsonParams, UserAccount userAccount) throws HandlerStatusException {
		return saveMapObject(authorization, type, jsonParams, userAccount);
	}

	/**
	 * Implements GET /{type}/{id}
	 */
	IJSONObject handleMapObjectGetRequest(MapAuthorization authorization, String type, String id, UserAccount userAccount) throws HandlerStatusException {
		// Needs no user account; getAsUser works from the map authorization only.
		BaseMapObject object = mapObjectService.getAsUser(authorization, type, id);
		if(object == null) throw new HandlerStatusException(400, "Object not found");
		return object.toGeoJSON(object.getTimestamp());
	}

	/**
	 * Implements DELETE /{type}/{id}
	 */
	IJSONObject handleMapObjectDeleteRequest(MapAuthorization authorization, String type, String id, UserAccount userAccount) throws HandlerStatusException {
		// Unlike get, delete requires a logged-in user and passes their id to deleteAsUser.
		if(userAccount == null) throw new HandlerStatusException(401, "User not logged in");
		BaseMapObject object = mapObjectService.deleteAsUser(authorization, type, id, userAccount.getId());
		if(object == null) throw new HandlerStatusException(400, "Error saving object");
		return object.toGeoJSON(object.getTimestamp());
	}

	/**
	 * Shows the map view, preloading any client state stored in the session by /rest/copy.
	 */
	public ViewAndModel processShowMapRequest(CTRequest request) {
		ViewAndModel vm = new ViewAndModel("/map");
		Long localStateID = (Long) request.getSession().getAttribute(CLIENT_STATE_ID_SESSION_KEY);
		if(localStateID != null) {
			// The attribute is removed before the data is fetched, so a reload shows a plain map
			// even when the stored data is gone.
			request.getSession().removeAttribute(CLIENT_STATE_ID_SESSION_KEY);
			String localState = temporaryDataService.getAndClearTemporyData(localStateID);
			// No preload is added when the stored data is null.
			if(localState != null) {
				IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
				preload.put("state", RuntimeProperties.getJSONProvider().getJSONObject(localState));
				vm.put("preload", preload);
			}
		}
		return vm;
	}

	public ViewAndModel processShowCollabMapRequest(CTRequest request, UserAccount userAccount, String mapId) throws HandlerStatusException {
		MapAuthorization authorization = admin.getMapPermissions(userAccount, mapId);
		// Without authorization the map is looked up directly: an existing map gives 403 and an
		// unknown id gives 404.
		if(authorization == null) {
			if(dao.getAccountObject(CollaborativeMap.class, mapId) != null) {
				throw new HandlerStatusException(403, "Not authorized");
			} else {
				throw new HandlerStatusException(404, "Map not found");
			}
		}
		// The map is loaded by the id from the authorization, not by the raw mapId argument.
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, authorization.getMapId());
		ViewAndModel vm = new ViewAndModel("/collabmap");
		vm.put("tenant", map);
		IJSONObject js_map = map.toJSONProperties();
		// The JSON id passes through ModeJsonTransformer in the OUTPUT direction, so it can differ
		// from map.getId().
		js_map.put("id", ModeJsonTransformer.processId(map.getId(), ModeJsonTransformer.Direction.OUTPUT));
		vm.put("js_tenant", js_map);
		vm.put("js_permission", authorization.getPermission());
		return vm;
	}

	public CTResponse handleExportRequest(CTRequest request, String clientState) {
		// Defaults are format GPX and filename "export". Elevation is included only when the
		// parameter parses as true, case-insensitively.
		String format = request.getParameter("format") != null ? request.getParameter("format") : "GPX";
		// lineType stays null when not sent and is passed on as is.
		String lineType = request.getParameter("lineType");
		IJSONObject mapState = RuntimeProperties.getJSONProvider().getJSONObject(clientState);
		String name = request.getParameter("filename") != null ? request.getParameter("filename") : "export";
		boolean includeElevation = request.getParameter("includeElevation") != null && Boolean.parseBoolean(request.getParameter("includeElevation"));

		ExportFile exportedFile = importExportProvider.get().export(format, name, mapState, lineType, includeElevation);

		CTResponse response = new CTResponse(200);
		// The filename goes through RequestUtil.encodeAttachmentFilename before it is placed in
		// the header.
		response.setHeader("Content-Disposition", "attachment; filename=" + RequestUtil.encodeAttachmentFilename(exportedFile.filename));
		response.setHeader("Content-Type", exportedFile.contentType);
		response.setBody(exportedFile.data);
		return response;
	}

	/**
	 * The objects as a GPX (the default), KML or GeoJSON file named after title.
	 */
	public static ExportFile handleExportRequest(String format, String title, IJSONObject data, String lineType, GPXProvider gpxProvider) {
		// Builds its own ImporterExporter with a null first argument and never includes elevation.
		return new ImporterExporter(null, gpxProvider).export(format, title, data, lineType, false);
	}

	/**
	 * A file already on disk, to hand to the user.
	 */
	public static ExportFile exportFile(String filename, String contentType, String filePath) {
		// The file's content is left null, so only filePath locates the data.
		return new ExportFile(filename, contentType, null, null, filePath);
	}

	public IJSONObject handleImportRequest(UserAccount account, String tid, IJSONObject jsonParams) {
		MapAuthorization mapAuthorization = admin.getMapPermissions(account, tid);
		return importExportProvider.get().parse(mapAuthorization, jsonParams);
	}

	public IJSONObject handleURLImportRequest(String url) throws HandlerStatusException {
		String data;
		// try-with-resources closes the stream. Any failure while opening or copying is logged and
		// reported as 400.
		try(InputStream is = RequestUtil.open(url).getInputStream()) {
			StringWriter writer = new StringWriter();
			// IOUtils.copy from a stream to a writer decodes with the platform default charset,
			// and getBytes below encodes with it again.
			IOUtils.copy(is, writer);
			data = writer.toString();
		} catch(Exception e) {
			logger.e("Error reading data from URL", e);
			throw new HandlerStatusException(400, "Error reading data from URL");
		}
		// The whole response body becomes one file in a single-element list, which
		// parseGpxKmlOrKmz turns into the returned client state.
		List<byte[]> files = new ArrayList<>();
		files.add(data.getBytes());
		return new ClientState(importExportProvider.get().parseGpxKmlOrKmz(files)).toGeoJSON();
	}

}
