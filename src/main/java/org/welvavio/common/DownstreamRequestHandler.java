/*
 * Exposes local HTTP endpoints that act on locally stored bookmarks and account objects or forward
 * the request to the upstream server, and registers every route with the request dispatcher while
 * the singleton is being built. Handlers that change local data first check the caller's
 * permission level, then send the change upstream through the API client, and only then apply it
 * through the DAO or an account object service. Network failures from the client become
 * HandlerStatusException codes (mostly 400 or 503) that the dispatcher returns to the caller.
 * Geodata and S3 file routes take the raw request so they can read the URL and query parameters,
 * use a local cache or stream binary content.
 */
package org.welvavio.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.welvavio.base.Nullable;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerRedirectException;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.HttpResponseUtils;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.PDFLink;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.stereotype.Component;

/**
 * Holds no per-request state; every handler works only on its arguments and the injected
 * collaborators.
 */
@Singleton
@Component
public class DownstreamRequestHandler {

	/**
	 * Each collaborator is set once by the constructor and is visible to subclasses.
	 */
	protected ICommonDAO dao;
	protected APIClientProvider apiClientProvider;
	protected RequestDispatcher dispatcher;
	protected AdminService admin;
	protected MapObjectService mapObjectService;
	protected AccountObjectManager accountObjectManager;
	protected PDFLinkService pdfLinkService;
	/**
	 * Used only as a cache for autodraw geodata responses.
	 */
	private LocalTileProvider localTileProvider;

	/**
	 * Routes are registered inside the constructor, so they exist as soon as the injector creates
	 * this singleton.
	 */
	@Inject
	public DownstreamRequestHandler(ICommonDAO dao, RequestDispatcher dispatcher, AdminService admin, MapObjectService mapObjectService, APIClientProvider apiClientProvider, AccountObjectManager accountObjectManager, PDFLinkService pdfLinkService, LocalTileProvider localTileProvider) {
		this.dao = dao;
		this.apiClientProvider = apiClientProvider;
		this.dispatcher = dispatcher;
		this.admin = admin;
		this.mapObjectService = mapObjectService;
		this.accountObjectManager = accountObjectManager;
		this.pdfLinkService = pdfLinkService;
		this.localTileProvider = localTileProvider;

		// The same {id} path is bound to POST, DELETE and GET with a different handler for each
		// method, and the id reaches the handler through params.
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/rel/UserAccountMapRel/{id}", (params, body, auth) -> updateBookmark(params.get("id"), body, auth));
		dispatcher.registerAPIHandler(HttpMethod.DELETE, "/api/v1/rel/UserAccountMapRel/{id}", (params, body, auth) -> deleteBookmarkAsUser(params.get("id"), body, auth));
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/rel/UserAccountMapRel/{id}", (params, body, auth) -> getBookmark(params.get("id"), auth));

		// The collection path with no id creates a new bookmark relation.
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/rel/UserAccountMapRel", (params, body, auth) -> handleBookmarkMapRequest(body, auth));
		// The caller's account is not passed on; only the body is forwarded.
		dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/api/v1/geo/address", (params, body, auth) -> handleGeoAddressRequest(body));

		// Uses the raw form of register so the handler gets the CTRequest itself and can read its
		// URL and "json" query parameter.
		dispatcher.register(HttpMethod.GETORPOST, "/api/{version}/geodata/**", (CTRequest request, Map<String, String> params) -> wrapGeodataRequest(request));

		// The handler never returns normally: throwing HandlerRedirectException sends the browser
		// to the upstream server's page of the same name.
		dispatcher.registerJSPRequest(HttpMethod.GET, "/about", (request, params) -> { throw new HandlerRedirectException(RuntimeProperties.getUpstreamServer() + "/about"); });
		dispatcher.registerJSPRequest(HttpMethod.GET, "/help", (request, params) -> { throw new HandlerRedirectException(RuntimeProperties.getUpstreamServer() + "/help"); });

		// account objects
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/acct/{aid}/{type}/{id}", (params, body, auth) -> getAccountObject(params.get("type"), params.get("id"), auth));
		// The literal UserGeoImage segment has its own route, which forwards creation upstream
		// instead of going through the account object services.
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/acct/{aid}/UserGeoImage", (params, body, auth) -> proxyCreateGeoImage(params.get("aid"), body));
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/acct/{aid}/{type}", (params, body, auth) -> createAccountObject(params.get("aid"), params.get("type"), body, auth));
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/acct/{aid}/{type}/{id}", (params, body, auth) -> updateAccountObject(params.get("type"), params.get("id"), body, auth));
		dispatcher.registerAPIHandler(HttpMethod.DELETE, "/api/v1/acct/{aid}/{type}/{id}", (params, body, auth) -> deleteAccountObject(params.get("type"), params.get("id"), auth));
		// The caller's account is not passed to the sync handler.
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v0/acct/{aid}/{type}/{id}/sync", (params, body, auth) -> syncAccountObject(params.get("type"), params.get("id")));

		// The tenant segment becomes the map segment of the upstream URL.
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/geodata/maps/{tenant}/{type}/{id}", (params, body, auth) -> proxyGetFullAccountObject(params.get("tenant"), params.get("type"), params.get("id")));
		// Passes the full request URL, which the handler signs and fetches.
		dispatcher.register(HttpMethod.GET, "/api/v0/s3-file/**", (request, params) -> handleS3ProxyRequest(request.getUrl()));

		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/accounts/queryNames", (params, body, auth) -> proxyQueryNamesRequest(body));

		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v0/SmsLocation/validate/{number}", (params, body, auth) -> proxyValidateSMSNumber(params.get("number")));
		// Map handlers receive a MapAuthorization, and its map id is what builds the upstream
		// SmsLocationRequest URL.
		dispatcher.registerMapAPIHandler(HttpMethod.POST, 1, "/SmsLocationRequest", (authorization, params, body, auth) -> proxySMSLocatorCreate(authorization, body));
		dispatcher.registerMapAPIHandler(HttpMethod.GET, 1, "/SmsLocationRequest/{id}/number", (authorization, params, body, auth) -> proxyGetSMSNumber(authorization, params.get("id")));
		dispatcher.registerMapAPIHandler(HttpMethod.POST, 1, "/SmsLocationRequest/{id}/send", (authorization, params, body, auth) -> proxyNewSMSMessage(authorization, params.get("id"), body));

		dispatcher.registerAPIHandler(HttpMethod.POST, "/rest/nearby/geoimages", (params, body, auth) -> proxyNearbyGeoimages(body));
	}

	/**
	 * Reads mapId, folderId, accountId and permission from the body's "properties" object. A
	 * non-null message in the result pair means failure and becomes a 500.
	 */
	public IJSONObject handleBookmarkMapRequest(IJSONObject body, UserAccount account) throws HandlerStatusException {
		IJSONObject data = body.getJSONObject("properties");
		String mapId = data.getString("mapId");
		String folderId = data.getString("folderId");

		Pair<String, IJSONObject> results = handleBookmarkMapRequest(data.getString("accountId"), mapId, folderId, null, data.getInteger("permission"), account);
		String message = results.getFirst();
		if (message != null)
			throw new HandlerStatusException(500, message);

		return results.getSecond();
	}

	/**
	 * A relation with no owning account can be read by anyone, anonymous callers included;
	 * otherwise READ level on the owner is needed. The map is attached before serializing so the
	 * GeoJSON carries it.
	 */
	public IJSONObject getBookmark(String id, UserAccount account) throws HandlerStatusException {
		UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
		if (rel.getAccount() != null && (account == null || account.auth(rel.getAccount()) < Permission.READ.getLevel()))
			throw new HandlerStatusException(401, "Not authorized or object not found");
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, rel.getMapId());
		rel.setMap(map);
		return rel.toGeoJSON();
	}

	/**
	 * Same as the longer overload but sends no permission.
	 */
	public Pair<String, IJSONObject> handleBookmarkMapRequest(String accountId, String mapId, String folderId, String code, UserAccount account) {
		return handleBookmarkMapRequest(accountId, mapId, folderId, code, null, account);
	}

	/**
	 * Returns a pair whose first value is an error message and second the upstream reply, with
	 * exactly one of them non-null. The body sent is
	 * {"properties":{mapId,accountId,folderId[,permission]}[,"code"]}; for example, an empty
	 * accountId is replaced by the caller's own id. After a successful create the caller's account
	 * is synced again.
	 */
	public Pair<String, IJSONObject> handleBookmarkMapRequest(String accountId, String mapId, String folderId, String code, Integer permission, UserAccount account) {
		try {
			accountId = accountId != null && accountId.length() > 0 ? accountId : account.getId();
			IJSONObject shadow = RuntimeProperties.getJSONProvider().getJSONObject();
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			properties.put("mapId", mapId);
			properties.put("accountId", accountId);
			properties.put("folderId", folderId);
			shadow.put("properties", properties);
			// The access code goes at the top level of the body, not inside properties.
			if (StringUtils.isNotEmpty(code)) shadow.put("code", code);
			if (permission != null) properties.put("permission", permission);
			IJSONObject retval = apiClientProvider.request("POST", "/api/v1/rel/UserAccountMapRel", shadow);
			if (retval != null) {
				apiClientProvider.syncAccount(account);
				return new Pair<String, IJSONObject>(null, retval);
			}
		} catch(NetworkFailureException e) {
			return new Pair<String, IJSONObject>(e.getMessage(), null);
		}
		// Reached when the upstream reply is null.
		return new Pair<String, IJSONObject>("No permissions or map not found", null);
	}

	/**
	 * Only owner and folder changes are supported. The caller needs ADMIN on the current owner and
	 * WRITE on the new one. The local relation changes only after the upstream POST succeeds.
	 */
	public IJSONObject updateBookmark(String id, IJSONObject body, UserAccount account) throws HandlerStatusException {
		String url = "/api/v1/rel/UserAccountMapRel/" + id;
		IJSONObject properties = body.getJSONObject("properties");
		String accountId = properties.getString("accountId");
		String folderId = properties.getString("folderId");
		if (accountId == null && folderId == null)
			throw new HandlerStatusException(404, "Unsupported account relation update");
		UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
		if (rel.getAccount() != null && account.auth(rel.getAccount()) < Permission.ADMIN.getLevel())
			throw new HandlerStatusException(401, "Not authorized or object not found");
		// Assigned only when accountId is present, and read below under the same condition.
		UserAccount newOwner = null;
		if (accountId != null) {
			newOwner = dao.getAccountById(accountId);
			if (account.auth(newOwner) < Permission.WRITE.getLevel()) {
				throw new HandlerStatusException(401, "Not authorized or object not found");
			}
		}
		// The upstream reply is ignored; local state is updated from the request values.
		try {
			apiClientProvider.request("POST", url, body);
		} catch (NetworkFailureException e) {
			throw new HandlerStatusException(400, "Network error while updating bookmark");
		}
		if (accountId != null) {
			newOwner.getMapRels().add(rel);
			rel.setAccount(newOwner);
		}
		// Set even when absent from the body, so a request that only moves the owner stores a null
		// folderId.
		rel.setFolderId(folderId);
		dao.saveAccountRel(rel);
		return rel.toGeoJSON();
	}

	/**
	 * Requires ADMIN on the relation's owner unless it has none, then hands off to deleteBookmark,
	 * which does no permission check of its own.
	 */
	private IJSONObject deleteBookmarkAsUser(String id, IJSONObject body, UserAccount account) throws HandlerStatusException {
		UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
		if (rel.getAccount() != null && account.auth(rel.getAccount()) < Permission.ADMIN.getLevel())
			throw new HandlerStatusException(401, "Not authorized or object not found");
		return deleteBookmark(id, body);
	}

	/**
	 * Deletes upstream first; the local relation is removed only if that call did not throw, and
	 * its GeoJSON is returned after deletion.
	 */
	public IJSONObject deleteBookmark(String id, IJSONObject body) throws HandlerStatusException {
		UserAccountMapRel rel = dao.getAccountRel(UserAccountMapRel.class, id);
		String url = "/api/v1/rel/UserAccountMapRel/" + id;
		try {
			apiClientProvider.request("DELETE", url, body);
		} catch (NetworkFailureException e) {
			throw new HandlerStatusException(400, "Network error while deleting bookmark");
		}
		dao.deleteAccountRel(rel);
		return rel.toGeoJSON();
	}

	/**
	 * Sends {"type": permission, "create": true} to the map's AccessCode endpoint and returns the
	 * same message-or-result pair as handleBookmarkMapRequest.
	 */
	public Pair<String, IJSONObject> handleGenerateAccessCode(String mapId, int permission) {
		try {
			String url = "/api/v1/map/" + mapId + "/AccessCode";
			IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
			obj.put("type", permission);
			obj.put("create", true);

			IJSONObject retval = apiClientProvider.request("POST", url, obj);
			if (retval != null) {
				return new Pair<String, IJSONObject>(null, retval);
			}
		} catch(NetworkFailureException e) {
			return new Pair<String, IJSONObject>(e.getMessage(), null);
		}
		return new Pair<String, IJSONObject>("Unable to generate Access Code", null);
	}

	/**
	 * Both a null reply and a network failure are reported as 503.
	 */
	private IJSONObject handleGeoAddressRequest(IJSONObject body) throws HandlerStatusException {
		try {
			IJSONObject response = apiClientProvider.requestWithSatelliteRetry("GET", "/api/v1/geo/address", body);
			if (response == null) throw new HandlerStatusException(503, "error or unable to connect");
			return response;
		} catch(NetworkFailureException e) {
			throw new HandlerStatusException(503, "unable to connect to " + RuntimeProperties.getUpstreamServer());
		}
	}

	/**
	 * The cache is used when the path after "geodata/" starts with "autodraw":
	 * "/api/v1/geodata/autodraw/a" gives "autodraw/a", so it is true. The route pattern guarantees
	 * "geodata/" is present in the URL.
	 */
	public CTResponse wrapGeodataRequest(CTRequest request) {
		String url = request.getUrl();
		boolean useCache = url.substring(url.indexOf("geodata/") + 8).startsWith("autodraw");
		String method = request.getMethod();
		String jsonParam = request.getParameter("json");
		// Parsed before wrapping so the lambda captures final values; a missing "json" parameter
		// gives a null body.
		IJSONObject json = jsonParam != null ? RuntimeProperties.getJSONProvider().getJSONObject(jsonParam) : null;
		// The account that wrapAPI supplies is not used.
		return dispatcher.wrapAPI(request, (auth) -> handleGeodataRequest(method, url, json, useCache));
	}

	/**
	 * On a cache hit the stored bytes are parsed and returned with no network call. On a miss the
	 * reply is fetched and, if non-null, stored as its serialized text. Both directions use the
	 * platform default charset, so they match each other.
	 */
	public IJSONObject handleGeodataRequest(String method, String url, IJSONObject json, boolean useCache) throws HandlerStatusException {
		try {
			if (useCache) {
				Nullable<byte[]> bytes = localTileProvider.getFromCache(url);
				if (bytes != null && bytes.get() != null) {
					return RuntimeProperties.getJSONProvider().getJSONObject(new String(bytes.get()));
				}
			}
			// Also reached when useCache is false, with no cache lookup or store.
			IJSONObject obj = apiClientProvider.request(method, url, json);
			if (useCache && obj != null) {
				localTileProvider.putInCache(url, obj.toString().getBytes());
			}
			return obj;

		} catch(NetworkFailureException e) {
			// Cache errors are not caught here; only network failures map to 503.
			throw new HandlerStatusException(503, "unable to make network request");
		}
	}


	/**
	 * Signs a GET for the URL against the upstream server, follows at most one redirect by reading
	 * the Location header, then returns the body bytes with the upstream content type. For
	 * example, a 302 with a Location opens a second connection, and its 200 is returned. A
	 * redirect without a Location becomes 500, a final code of 300 or above is returned as an API
	 * error with that code, and any exception gives 500.
	 */
	public CTResponse handleS3ProxyRequest(String url) {
		try {
			String endpoint = RuntimeProperties.getUpstreamServer();
			Pair<String, StringBuilder> p = apiClientProvider.generateSignedAPIURL("GET", endpoint, url, null);
			HttpURLConnection con = getConnection(p.getFirst() + "?" + p.getSecond().toString());
			int responseCode = con.getResponseCode();
			// Only codes 300 to 399 count as a redirect.
			if (con.getResponseCode() < 300 || con.getResponseCode() >= 400) {
				// not redirect code.
			} else {
				String redirectURL = con.getHeaderField("Location");
				if (redirectURL != null) {
					con = getConnection(redirectURL);
					responseCode = con.getResponseCode();
				} else
					responseCode = 500;
			}
			if (responseCode >= 300) return HttpResponseUtils.apiError(responseCode, "unable to proxy to S3");

			InputStream in =  con.getInputStream();
			try {
				return CTResponse.fromResource(IOUtils.toByteArray(in), con.getContentType());
			} finally {
				in.close();
				con.disconnect();
			}
		} catch (Exception e) {
			return HttpResponseUtils.apiError(500, "unable to proxy to S3");
		}
	}

	/**
	 * Connect timeout is 4 seconds and read timeout 10 seconds; the method is always GET.
	 */
	private HttpURLConnection getConnection(String url) throws Exception {
		HttpURLConnection  con = RequestUtil.open(url);
		con.setConnectTimeout(4000);
		con.setReadTimeout(10000);
		con.setRequestMethod("GET");
		return con;
	}
	/**
	 * The path accountId names the owner, while auth is the acting user. The client's id is
	 * dropped and the state set to PENDING, so the object exists only locally until it is synced.
	 * For a CollaborativeMap, the body's "state" is also written to the map store, which needs the
	 * id that createAsUser assigns.
	 */
	public IJSONObject createAccountObject(String accountId, String type, IJSONObject body, UserAccount auth) throws HandlerStatusException {
		UserAccount account = dao.getAccountById(accountId);
		AccountObject obj = accountObjectManager.getService(type).create();
		obj.fromGeoJSON(body);
		obj.setId(null);
		obj.setState(AccountObject.State.PENDING);
		accountObjectManager.getService(type).createAsUser(obj, auth, account);
		if ("CollaborativeMap".equals(type)) {
			MapAuthorization mapAuthorization = admin.getMapPermissions(auth, obj.getId());
			mapObjectService.toDBAsUser(mapAuthorization, new ClientState(body.getJSONObject("state")), auth.getId());
		}
		return obj.toGeoJSON(true);
	}

	/**
	 * Objects that are not PENDING are updated upstream first; PENDING ones change only locally. A
	 * differing or missing stored accountId triggers an owner change before the update is saved.
	 */
	public IJSONObject updateAccountObject(String type, String id, IJSONObject body, UserAccount auth) throws HandlerStatusException {
		IJSONObject properties = body.getJSONObject("properties");
		AccountObjectService<AccountObject,AccountObject> service = accountObjectManager.getService(type);
		AccountObject obj = service.get(id);
		if (obj.getState() != AccountObject.State.PENDING) {
			try {
				apiClientProvider.request("POST", "/api/v1/acct/" + obj.getAccountId() + "/" + type + "/" + obj.getId(), body);
			} catch (NetworkFailureException e) {
				throw new HandlerStatusException(400,"Network error while updating object");
			}
		}
		// For a PDFLink, "retain" extends the PDF and is removed so fromGeoJSON does not apply it
		// as a property.
		if ("PDFLink".equals(type) && properties.has("retain", true)) {
			pdfLinkService.extendPDF((PDFLink)obj, properties.getLong("retain"));
			properties.remove("retain");
		}
		obj.fromGeoJSON(body);
		String newAccountId = properties.getString("accountId");
		if (obj.getAccountId() == null || !obj.getAccountId().equals(newAccountId)) {
			service.changeOwnerAsUser(obj, auth, dao.getAccountById(newAccountId));
		}
		service.updateAsUser(obj, auth);
		return obj.toGeoJSON();
	}

	/**
	 * Permission checks are left to the service's getAsUser.
	 */
	public IJSONObject getAccountObject(String type, String id, UserAccount auth) throws HandlerStatusException {
		return accountObjectManager.getService(type).getAsUser(id, auth).toGeoJSON(true);
	}

	/**
	 * A PENDING object is pushed upstream, maps and other types through separate client calls, and
	 * a null result gives 400. Otherwise the call blocks on the sync futures: for maps the forced
	 * map sync decides success, for other types the result of syncAccountObject does. IOException
	 * gives 400.
	 */
	public IJSONObject syncAccountObject(String type, String id) throws HandlerStatusException {
		AccountObjectService<AccountObject,AccountObject> service = accountObjectManager.getService(type);
		AccountObject obj = service.get(id);
		try {
			if (obj.getState() == AccountObject.State.PENDING) {
				AccountObject retval = null;
				if (obj instanceof CollaborativeMap)
					retval = apiClientProvider.pushPendingMap((CollaborativeMap)obj);
				else
					retval = apiClientProvider.pushPendingAccountObject(obj.getAccount(), obj, service);
				if (retval == null) throw new HandlerStatusException(400, "Unable to push object");
				return retval.toGeoJSON();
			} else {
				boolean newer = apiClientProvider.syncAccountObject(obj).get();
				boolean success = false;
				if (obj instanceof CollaborativeMap)
					success = apiClientProvider.forceSyncMap((CollaborativeMap)obj, true).get();
				else
					success = newer;
				if (!success) throw new HandlerStatusException(400, "Unable to sync object");
				return obj.toGeoJSON();
			}
		} catch (IOException e) {
			throw new HandlerStatusException(400, "network error while syncing");
		}
	}

	/**
	 * Non-PENDING objects are deleted upstream first. The local deleteAsUser then decides
	 * permission, and a false result gives 400.
	 */
	public IJSONObject deleteAccountObject(String type, String id, UserAccount auth) throws HandlerStatusException {
		AccountObject obj = accountObjectManager.getService(type).get(id);
		if (obj.getState() != AccountObject.State.PENDING) {
			try {
				String serviceUrl = "/api/v1/acct/" + obj.getAccountId() + "/" + type + "/" + obj.getId();
				apiClientProvider.request("DELETE", serviceUrl, null);
			} catch (NetworkFailureException e) {
				throw new HandlerStatusException(400,"Network error while updating object");
			}
		}
		if (!accountObjectManager.getService(type).deleteAsUser(obj, auth))
			throw new HandlerStatusException(400, "unable to delete object");
		return obj.toGeoJSON();
	}

	public IJSONObject proxyQueryNamesRequest(IJSONObject body) throws HandlerStatusException {
		return proxyRequest("POST", "/api/v1/accounts/queryNames", body, "Failed to query names since offline");
	}

	private IJSONObject proxyValidateSMSNumber(String number) throws HandlerStatusException {
		return proxyRequest("GET", "/api/v0/SmsLocation/validate/" + number, null, "You must be online to create a new SMS Locator");
	}

	private IJSONObject proxySMSLocatorCreate(MapAuthorization mapAuthorization, IJSONObject body) throws HandlerStatusException {
		return proxyRequest("POST", "/api/v1/map/" + mapAuthorization.getMapId() + "/SmsLocationRequest", body, "You must be online to create a new SMS Locator");
	}

	private IJSONObject proxyGetSMSNumber(MapAuthorization mapAuthorization, String smsRequestId) throws HandlerStatusException {
		return proxyRequest("GET", "/api/v1/map/" + mapAuthorization.getMapId() + "/SmsLocationRequest/" + smsRequestId + "/number", null, "You must be online to look up phone number");
	}

	private IJSONObject proxyNewSMSMessage(MapAuthorization mapAuthorization, String smsRequestId, IJSONObject body) throws HandlerStatusException {
		return proxyRequest("POST", "/api/v1/map/" + mapAuthorization.getMapId() + "/SmsLocationRequest/" + smsRequestId + "/send", body, "You must be online to send a new message");
	}

	private IJSONObject proxyGetFullAccountObject(String tenant, String type, String id) throws HandlerStatusException {
		return proxyRequest("GET", "/api/v1/map/" + tenant + "/" + type + "/" + id, null, "Must be online");
	}

	private IJSONObject proxyNearbyGeoimages(IJSONObject body) throws HandlerStatusException {
		return proxyRequest("POST", "/rest/nearby/geoimages", body, "Unable to retrieve nearby Map Sheets.");
	}

	private IJSONObject proxyCreateGeoImage(String aid, IJSONObject body) throws HandlerStatusException {
		return proxyRequest("POST", "/api/v1/acct/" + aid + "/UserGeoImage", body, "Must be online to to save Map Sheet.");
	}

	/**
	 * Shared forwarding step: the upstream reply is returned as is, null included, and a network
	 * failure becomes 503 with "Network failure. " put in front of the given message.
	 */
	private IJSONObject proxyRequest(String method, String endpoint, IJSONObject body, String errorMessage) throws HandlerStatusException {
		try {
			return apiClientProvider.request(method, endpoint, body);
		} catch (NetworkFailureException e) {
			throw new HandlerStatusException(503, "Network failure. " + errorMessage);
		}
	}
}
