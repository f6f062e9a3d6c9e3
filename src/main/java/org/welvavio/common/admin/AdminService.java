package org.welvavio.common.admin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.welvavio.base.util.Hash;
import org.welvavio.common.UserDataService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.ServletCTRequest;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserCredential;
import org.welvavio.common.request.RequestProperties;

public abstract class AdminService {

	public static final String HTTP_SESSION_REQUEST_FROM_APP = "requestFromApp";
	public static final String JSP_SUPPRESS_COOKIES = "suppressCookies";
	public static final String REDIRECTED_FROM_URL_ATTRIBUTE = "welvavio.redirectedFrom";

	/**
	 * Limits lastUsed saves to at most one per credential per minute, instead of a save on every
	 * signed request.
	 */
	static final long USER_CREDENTIAL_UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

	protected ICommonDAO dao;
	protected UserDataService userdata;

	private static final Map<String, String> adminMobileLoginAs = new ConcurrentHashMap<String, String>();


	/**
	 * Return the user account id for the account ID to login as.
	 * @param sessionAccountId
	 *   The id of the actual logged-in account (the one that has the session).
	 * @return
	 *   The ID of the account to act as.
	 */
	public abstract String getAccountIdToLoginAs(String sessionAccountId);

	public AdminService(ICommonDAO dao, UserDataService userdata) {
		this.dao = dao;
		this.userdata = userdata;
	}

	/**
	 * Given a signed API request, look up the account being spoken for.
	 * 
	 * @param req
	 * @return The originator's UserAccount, or null if not found or invalid.
	 */
	private UserAccount getAccountFromSignature(CTRequest req) {
		UserCredential credential = getUserCredentialFromSignedRequest(req, dao);
		return (credential == null) ? null : credential.getAccount();
	}
	
	/**
	 * Makes the map the session's current one (session attribute "tenantid", its permission under
	 * "tenantpermission") and this request's tenant, for the older servlet requests.
	 */
	public void initPermissions(HttpSession session, String mapId, int permission) {
		session.setAttribute("tenantid", mapId);
		session.setAttribute("tenantpermission", permission);
		RequestProperties.setTenant(mapId);
		RequestProperties.setTenantPermission(permission);
	}

	/**
	 * Sets the older servlet request's acting account (signed, else the session's) and, for a map
	 * id, its map and the account's permission on it: the map's own access, else the one the
	 * session was given for it by initPermissions. A map without either leaves no tenant.
	 */
	public void initRequestProperties(HttpServletRequest request, String mapId) {
		UserAccount account = getAccountFromRequest(new ServletCTRequest(request));
		RequestProperties.setActingAccount(account);
		if (mapId == null) return;
		HttpSession session = request.getSession(true);
		MapAuthorization authorization = getMapPermissions(account, mapId);
		if (authorization != null) {
			initPermissions(session, authorization.getMapId(), authorization.getPermission());
		} else if (mapId.equalsIgnoreCase((String) session.getAttribute("tenantid")) && session.getAttribute("tenantpermission") != null) {
			RequestProperties.setTenant((String) session.getAttribute("tenantid"));
			RequestProperties.setTenantPermission((Integer) session.getAttribute("tenantpermission"));
		}
	}

	public MapAuthorization getMapPermissions(UserAccount account, String idParam) {
		if (idParam == null) return null;
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, idParam);
		if (map != null) {
			int permission = map.authUser(account);
			// An authUser result of zero or less means the account has no access to this map, so
			// null is returned.
			if (permission <= 0) return null;
			return new MapAuthorization(map.getId(), permission, Boolean.TRUE.equals(map.isLockedComputed()));
		}
		return null;
	}

	/**
	 * Given a signed API request, return the UserCredential from the request
	 * or null if not found or invalid.
	 * 
	 * @param req
	 * @param dao
	 * @return
	 */
	public static UserCredential getUserCredentialFromSignedRequest(CTRequest req, ICommonDAO dao) {
		final String accessKeyId = req.getParameter("id");
		// For a redirected request, the signature is checked against the URL stored under
		// REDIRECTED_FROM_URL_ATTRIBUTE rather than the current URL.
		String url = (String)req.getAttribute(REDIRECTED_FROM_URL_ATTRIBUTE);
		if (url == null) url = req.getUrl();
		byte[] json = null;
		if (req.getParameter("json") != null) {
			// The json parameter is signed as its UTF-8 bytes. Without a json parameter, null is
			// passed as the body.
			json = req.getParameter("json").getBytes(StandardCharsets.UTF_8);
		}
		return getUserCredentialFromParams(accessKeyId,
				req.getParameter("signature"),
				req.getMethod(),
				url,
				req.getParameter("expires"),
				json,
				dao);
	}

	public static UserCredential getUserCredentialFromParams(String accessKeyId, String signature, String method, String url, String expiresParam, byte[] json, ICommonDAO dao) {
		// expires is an absolute time in epoch milliseconds. A missing or non-numeric value returns
		// null.
		final long expires;
		try {
			expires = Long.parseLong(expiresParam);
		} catch (NumberFormatException e) {
			return null;
		}
		// The comparison is strict, so a request whose expires equals the current millisecond is
		// still accepted.
		if (System.currentTimeMillis() > expires) {
			return null;
		}
		UserCredential credential = dao.getAccountObject(UserCredential.class, accessKeyId);
		if (credential == null) return null;
		final String expectedSign = Hash.apiSign(credential.getSecretKey(), method, url, expires, json);
		// MessageDigest.isEqual takes the same time wherever the two byte arrays differ. signature
		// must be non-null here.
		if (expectedSign != null && MessageDigest.isEqual(
				signature.getBytes(StandardCharsets.UTF_8),
				expectedSign.getBytes(StandardCharsets.UTF_8))) {
			if (credential.getLastUsed() == null || credential.getLastUsed() < (System.currentTimeMillis() - USER_CREDENTIAL_UPDATE_INTERVAL_MS)) {
				credential.setLastUsed(System.currentTimeMillis());
				dao.saveAccountObject(credential, false);
			}
			return credential;
		}
		return null;
	}

	/**
	 * Uses the API signature if the request carries "signature" and "expires"
	 * parameters, otherwise dispatches to getAccountFromSession.
	 * @param request
	 * @return the account matching either the signature of the API request,
	 *                     or the session.
	 */
	public UserAccount getAccountFromRequest(CTRequest request) {
		// Both parameters must be present to use signature auth. If only one is present, the
		// request falls back to the session.
		if (request.getParameter("signature") != null && request.getParameter("expires") != null) {
			return getAccountFromSignature(request);
		}
		return getAccountFromSession(request);
	}


	protected abstract UserAccount getAccountFromSession(CTRequest request);

}
