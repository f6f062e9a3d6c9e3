package org.welvavio.common;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.LayerAttributionService;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.HttpResponseUtils;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.mapobject.UnavailableMediaError;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.BackendMediaObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * Registers the routes every page uses besides the map's own (tiles and icons are served by
 * LazyComponentInitializer's routes):
 * <ul>
 * <li>GET /api/v1/acct/{aid}: the account with everything it holds (AccountClientJsonSerializer);
 * GET /api/v1/acct/{aid}/{type}: its objects of one type as a FeatureCollection. Both need read
 * access to the account.</li>
 * <li>GET /api/v1/media/{id}: a media file's metadata; GET /media/{id}/original and
 * /media/{id}/{size}.{format} (e.g. 256.jpeg): the file, fetched or rendered as needed.</li>
 * <li>GET /api/v1/attribution, json {background, bounds: [w, s, e, n], perimeterIds, retina,
 * printing}: {attributions: [...]} for a background whose copyright depends on the area.</li>
 * </ul>
 */
@Singleton
public class CommonRequestHandler {
	private final ICommonDAO dao;
	private final AccountObjectManager accountObjectManager;
	private final BackendMediaService<?> backendMediaService;
	private final LayerAttributionService layerAttributionService;

	@Inject
	public CommonRequestHandler(ICommonDAO dao, MapObjectService mapObjectService, IconProvider iconProvider, RequestDispatcher dispatcher,
			AccountObjectManager accountObjectManager, TileProvider tileProvider, AccountClientJsonSerializer accountClientJsonSerializer,
			BackendMediaService backendMediaService, LayerAttributionService layerAttributionService) {
		this.dao = dao;
		this.accountObjectManager = accountObjectManager;
		this.backendMediaService = backendMediaService;
		this.layerAttributionService = layerAttributionService;

		// readableAccount runs first, so a refused request throws before any part of the account
		// is serialized.
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/acct/{aid}", (params, body, auth) -> accountClientJsonSerializer.toJSON(readableAccount(params.get("aid"), auth)));
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/acct/{aid}/{type}", (params, body, auth) -> getAccountObjects(params.get("aid"), params.get("type"), auth));
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/media/{id}", (params, body, auth) -> getMediaMetadata(params.get("id")));
		// This route is registered as a plain route rather than an API handler, so getMedia builds
		// the whole CTResponse itself, including its content type and any error.
		dispatcher.register(HttpMethod.GET, "/media/{id}/{format}", (request, params) -> getMedia(params.get("id"), params.get("format")));
		// The attribution parameters are read from the request body as JSON, even though the route
		// is a GET.
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/attribution", (params, body, auth) -> getAttribution(body));
	}

	/** The account, when the one asking may read it. */
	private UserAccount readableAccount(String accountId, UserAccount auth) throws HandlerStatusException {
		// The signed-in check comes before the lookup, so an anonymous caller gets 401 whether or
		// not the account id exists.
		if (auth == null) throw new HandlerStatusException(401, "Not signed in");
		UserAccount account = dao.getAccountById(accountId);
		if (account == null) throw new HandlerStatusException(404, "Account not found");
		// auth.auth gives the caller's permission level on the account, or null for none; both
		// null and levels below READ lead to 403.
		Integer level = auth.auth(account);
		if (level == null || level < Permission.READ.getLevel()) throw new HandlerStatusException(403, "Not authorized for this account");
		return account;
	}

	public IJSONObject getAccountObjects(String accountId, String type, UserAccount auth) throws HandlerStatusException {
		UserAccount account = readableAccount(accountId, auth);
		// The {type} path segment selects the object service; an unknown type gives null, which
		// becomes 400.
		AccountObjectService<AccountObject, AccountObject> service = accountObjectManager.getService(type);
		if (service == null) throw new HandlerStatusException(400, "Unknown object type " + type);
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		// The objects are written in the same form as AccountClientJsonSerializer writes them, but
		// without the properties.class entry.
		for (AccountObject object : service.getCollection(account)) features.add(object.toGeoJSON(false));
		IJSONObject collection = RuntimeProperties.getJSONProvider().getJSONObject();
		collection.put("type", "FeatureCollection");
		collection.put("features", features);
		return collection;
	}

	public IJSONObject getMediaMetadata(String id) throws HandlerStatusException {
		// A null result from the media service means there is no such id, and it becomes 404.
		BackendMediaObject media = backendMediaService.getBackendMediaObject(id);
		if (media == null) throw new HandlerStatusException(404, "No media " + id);
		return media.toGeoJSON();
	}

	/**
	 * @param format "original", or SIZE.FORMAT for a rendering
	 */
	public CTResponse getMedia(String id, String format) throws Exception {
		BackendMediaObject media = backendMediaService.getBackendMediaObject(id);
		// Errors are returned as responses here rather than thrown, because the handler's result
		// is the CTResponse itself.
		if (media == null) return HttpResponseUtils.apiError(404, "No media " + id);
		try {
			// "original" is checked before the dot split, and it sends the stored file with the
			// MIME type from the metadata.
			if ("original".equals(format)) {
				return CTResponse.fromResource(backendMediaService.getOriginalMediaData(id), media.getMimeType());
			}
			// For "256.jpeg" the dot is at index 3, giving size 256 and type "jpeg"; with no dot
			// (-1) or a leading dot (0) the request fails with 400.
			int dot = format.indexOf('.');
			if (dot <= 0) return HttpResponseUtils.apiError(400, "Unknown media format " + format);
			String type = format.substring(dot + 1);
			// A size that is not a number, such as "big.png", throws NumberFormatException here,
			// which the catch below turns into 400.
			byte[] data = backendMediaService.getOrComputeResizedMedia(id, Integer.valueOf(format.substring(0, dot)), type);
			// The content type comes from the requested extension, so "256.jpeg" is sent as
			// image/jpeg.
			return CTResponse.fromResource(data, "image/" + type);
		} catch (UnavailableMediaError e) {
			return HttpResponseUtils.apiError(404, e.getMessage());
		} catch (NumberFormatException e) {
			return HttpResponseUtils.apiError(400, "Unknown media format " + format);
		}
	}

	public IJSONObject getAttribution(IJSONObject body) throws HandlerStatusException {
		// A missing body, a missing background, or a background that is not among the configured
		// map sources all give 404.
		String background = body == null ? null : body.getString("background");
		if (background == null || RuntimeProperties.getMapSourceByAlias(background) == null) throw new HandlerStatusException(404, "Unknown background " + background);
		IJSONArray bounds = body.getJSONArray("bounds");
		IJSONArray perimeters = body.getJSONArray("perimeterIds");
		// Bounds are copied in order ([w, s, e, n]); when bounds are absent, box stays null and
		// the loop guard skips the copy.
		double[] box = bounds == null ? null : new double[bounds.size()];
		for (int i = 0; box != null && i < box.length; i++) box[i] = bounds.getDouble(i);
		// When perimeterIds are absent, an empty array is passed rather than null.
		int[] perimeterIds = perimeters == null ? new int[0] : new int[perimeters.size()];
		for (int i = 0; perimeters != null && i < perimeterIds.length; i++) perimeterIds[i] = perimeters.getInteger(i);
		// retina and printing default to false when the body leaves them out.
		Set<String> attributions = layerAttributionService.getDynamicLayerAttribution(background, perimeterIds, box,
				body.getBoolean("retina", false), body.getBoolean("printing", false));
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		// A null set from the service is written as an empty attributions array.
		result.put("attributions", RuntimeProperties.getJSONProvider().getJSONArray(attributions == null ? new String[0] : attributions.toArray(new String[0])));
		return result;
	}
}
