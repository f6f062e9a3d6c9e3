// Stand-in for the product's backend, the upstream server the app signs in to and syncs with
// (not available here). A small Jetty server on 127.0.0.1 that answers the paths the app calls,
// from accounts, maps, map objects, bookmarks and media it keeps in memory:
//  - sign-in: GET /app/activate/mobile makes a free, unpaid account and a one-time link code (the
//    same page signed by an account gives a code linking another device to it);
//    POST /api/v1/activate {code, name} hands out the account with a credential (authId, authKey)
//  - accounts: GET /api/v1/acct/{aid}/since/{time}; POST /api/v1/acct/{aid}/{type};
//    GET, POST, DELETE /api/v1/acct/{aid}/{type}/{id}; POST /api/v1/accounts/queryNames
//  - bookmarks and access: /api/v1/rel/UserAccountMapRel[/{id}], POST /api/v1/mapauth,
//    POST /api/v1/map/{id}/AccessCode
//  - maps: GET /api/v1/map/{id}/since/{time}; POST /api/v1/map/{id}/{type}[/{oid}];
//    GET, DELETE /api/v1/map/{id}/{type}/{oid}
//  - media: GET, POST /api/v1/media/{id}; GET, POST /api/v1/media/{id}/data
//  - GET /api/v1/shortlink/{id}, GET /api/v1/geo/address, POST /api/v1/position/app,
//    POST /api/v1/downloads/query/tiles
//  - imagery (StandInImagery): GET /tile/{alias}/{z}/{x}/{y}.png, GET /zoomtree/{alias}[/{cfg}]
//  - teams (made with addTeam or main): GET /account/signaturelogin (signed, json {redirect}) signs
//    a browser in and sends it on; GET /group/{team}/signup/{code} joins its account to the team
//    and tells the app (nativeBridge); the activation page joins one given joinGroup and joinCode
// Requests made for an account carry its signature (id, expires, signature, json), checked with
// Hash.apiSign as the app makes it. Answers come in the app's JSON envelope. Trial, licence and
// subscription requests are always refused. Start it with main(port, team titles...) or new
// BackendStandIn(port).start() (port 0 picks a free one); more routes can be added with addServlet.
package org.welvavio.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class BackendStandIn {
	/** The account object types an account sync reports. */
	static final String[] ACCOUNT_TYPES = {"CollaborativeMap", "UserTrack", "UserFolder", "PDFLink", "UserLayer", "Icon", "ShortLink",
			"UserGeoImage", "TrackableDevice", "TrackableFeed", "TrackableAccessUrl"};
	private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Server server;
	private final ServletContextHandler context;
	private final StandInImagery imagery = new StandInImagery();
	private final SecureRandom random = new SecureRandom();
	private long clock;

	static class Account {
		String id;
		String alias;
		String email;
		long updated;
	}

	/** An object kept by id: an account object, a bookmark, a map object or media metadata. */
	static class Stored {
		final String type;
		final String id;
		String owner;
		IJSONObject feature;
		long updated;

		Stored(String type, String id) {
			this.type = type;
			this.id = id;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Each signed-in device's credential: its account and secret key, by id. */
	private final Map<String, Object[]> credentials = new HashMap<>();
	private final Map<String, String> linkCodes = new HashMap<>();
	/** Account objects by type + "/" + id; owner is the account. */
	private final Map<String, Stored> objects = new LinkedHashMap<>();
	/** Bookmarks by id; owner is the account, the map and permission are in the feature. */
	private final Map<String, Stored> rels = new LinkedHashMap<>();
	/** Per map, its objects by type + "/" + id. */
	private final Map<String, Map<String, Stored>> mapObjects = new HashMap<>();
	/** Map access codes: the map and the permission each gives. */
	private final Map<String, Object[]> accessCodes = new HashMap<>();
	private final Map<String, Stored> media = new HashMap<>();
	private final Map<String, byte[]> mediaData = new HashMap<>();
	private final Map<String, IJSONObject> positions = new HashMap<>();
	/** Each team's join code, by the team's account id. */
	private final Map<String, String> joinCodes = new HashMap<>();
	/** Team memberships by id; owner is the member, the team and access level are in the feature. */
	private final Map<String, Stored> memberships = new LinkedHashMap<>();
	/** The account each browser session (cookie "session") is signed in as. */
	private final Map<String, String> sessions = new HashMap<>();
	/** The offline files installed (OfflineFiles.install), which size the map sheets kept here. */
	OfflineFiles offlineFiles;

	/** Thrown to answer with an error envelope. */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/**
	 * @param port the port on 127.0.0.1, or 0 for a free one
	 */
	public BackendStandIn(int port) {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		context = new ServletContextHandler();
		context.setContextPath("/");
		context.setMaxFormContentSize(64 * 1024 * 1024);
		server.setHandler(context);
		addServlet("/", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				handle(request, response);
			}
		});
	}

	/** Serves the paths matching the spec (servlet syntax, e.g. "/downloads/*") with the servlet. */
	public void addServlet(String pathSpec, HttpServlet servlet) {
		context.addServlet(new ServletHolder(servlet), pathSpec);
	}

	/** An API route added beside the built-in ones: the answer for a signed request, or null. */
	interface ApiRoute {
		IJSONObject answer(HttpServletRequest request, Account caller, String method, String[] p, IJSONObject body) throws Refusal;
	}

	private final List<ApiRoute> apiRoutes = new ArrayList<>();

	void addApiRoute(ApiRoute route) {
		apiRoutes.add(route);
	}

	public BackendStandIn start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The address to give the app as its upstream server. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The last position the account shared (POST /api/v1/position/app, with its "time"), or null. */
	public synchronized IJSONObject getPosition(String accountId) {
		return positions.get(accountId);
	}

	/**
	 * Serves until stopped: java ... org.welvavio.standin.BackendStandIn [port [team title...]]
	 * (default 8180), making a team of each title.
	 */
	public static void main(String[] args) throws Exception {
		BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8180).start();
		System.out.println("Backend stand-in serving at " + backend.getUrl());
		for (int i = 1; i < args.length; i++) System.out.println("Team " + args[i] + " join link: " + backend.addTeam(args[i]));
		backend.server.join();
	}

	// Dispatch

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		String[] p = path.substring(1).split("/");
		String method = request.getMethod();
		try {
			if (path.startsWith("/tile/") && p.length == 5) {
				binary(response, imagery.tile(p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4].replace(".png", ""))), "image/png");
				return;
			}
			if (path.startsWith("/zoomtree/")) {
				zoomTree(request, response, p[1]);
				return;
			}
			if (path.equals("/app/activate/mobile")) {
				activationPage(request, response);
				return;
			}
			if (path.equals("/account/signaturelogin")) {
				signatureLogin(request, response);
				return;
			}
			if (path.startsWith("/group/") && p.length == 4 && p[2].equals("signup")) {
				signupPage(request, response, p[1], p[3]);
				return;
			}
			if (path.matches("/api/v1/media/[^/]+/data") && "GET".equals(method)) {
				byte[] data;
				synchronized (this) {
					caller(request, true);
					data = mediaData.get(p[3]);
				}
				Stored stored = media.get(p[3]);
				binary(response, data, stored == null ? null : stored.feature.getJSONObject("properties").getString("mimeType"));
				return;
			}
			IJSONObject result;
			synchronized (this) {
				result = api(request, method, path, p);
			}
			envelope(response, 200, ok(result));
		} catch (Refusal e) {
			envelope(response, e.status, error(e.status, e.getMessage()));
		} catch (RuntimeException e) {
			envelope(response, 400, error(400, String.valueOf(e.getMessage())));
		}
	}

	private IJSONObject api(HttpServletRequest request, String method, String path, String[] p) throws Refusal {
		String lower = path.toLowerCase();
		if (lower.contains("trial") || lower.contains("licen") || lower.contains("subscription") || lower.contains("purchase")) {
			throw new Refusal(403, "Only free accounts are available here");
		}
		IJSONObject body = json(request.getParameter("json"));
		if (path.equals("/api/v1/activate") && "POST".equals(method)) return activate(body);
		Account caller = caller(request, true);
		for (ApiRoute route : apiRoutes) {
			IJSONObject answer = route.answer(request, caller, method, p, body);
			if (answer != null) return answer;
		}
		boolean get = "GET".equals(method);
		boolean post = "POST".equals(method);
		boolean delete = "DELETE".equals(method);
		if (p.length >= 4 && p[2].equals("acct")) {
			String aid = p[3];
			if (p.length == 6 && p[4].equals("since") && get) return accountSince(caller, aid, Long.parseLong(p[5]));
			if (p.length == 5 && post) return createObject(caller, aid, p[4], body);
			if (p.length == 6) {
				if (get) return readObject(caller, p[4], p[5]);
				if (post) return updateObject(caller, p[4], p[5], body);
				if (delete) return deleteObject(caller, p[4], p[5]);
			}
		}
		if (path.equals("/api/v1/rel/UserAccountMapRel") && post) {
			IJSONObject properties = body.getJSONObject("properties");
			return bookmark(caller, properties.getString("mapId"), body.getString("code"), properties.getInteger("permission"), properties.getString("folderId")).feature;
		}
		if (path.startsWith("/api/v1/rel/UserAccountMapRel/") && p.length == 5) return bookmarkById(caller, p[4], method, body);
		if (path.equals("/api/v1/mapauth") && post) {
			IJSONObject answer = RuntimeProperties.getJSONProvider().getJSONObject();
			answer.put("type", bookmark(caller, body.getString("mapId"), body.getString("code"), null, null).feature.getJSONObject("properties").getInteger("permission"));
			return answer;
		}
		if (p.length >= 4 && p[2].equals("map")) {
			String mapId = p[3];
			if (p.length == 6 && p[4].equals("since") && get) return mapSince(caller, mapId, Long.parseLong(p[5]));
			if (p.length == 5 && p[4].equals("AccessCode") && post) return accessCode(caller, mapId, body);
			if (p.length == 5 && post) return saveMapObject(caller, mapId, p[4], null, body);
			if (p.length == 6 && post) return saveMapObject(caller, mapId, p[4], p[5], body);
			if (p.length == 6 && get) return readMapObject(caller, mapId, p[4], p[5]);
			if (p.length == 6 && delete) return deleteMapObject(caller, mapId, p[4], p[5]);
		}
		if (p.length >= 4 && p[2].equals("media")) return media(caller, p, post, body);
		if (p.length == 4 && p[2].equals("shortlink") && get) return shortLink(p[3]);
		if (path.equals("/api/v1/geo/address")) return address(caller, body);
		if (path.equals("/api/v1/position/app") && post) {
			IJSONObject position = copy(body);
			position.put("time", now());
			positions.put(caller.id, position);
			return RuntimeProperties.getJSONProvider().getJSONObject();
		}
		if (path.equals("/api/v1/accounts/queryNames") && post) return queryNames(body);
		if (path.equals("/api/v1/downloads/query/tiles") && post) return queryTiles(body);
		throw new Refusal(404, "Not served here: " + method + " " + path);
	}

	// Accounts

	/**
	 * A link code for a new free account; asked for by a signed-in account (signed), one that links
	 * another device to that account. Given joinGroup and joinCode, the account joins that team.
	 */
	private void activationPage(HttpServletRequest request, HttpServletResponse response) throws IOException, Refusal {
		String code;
		synchronized (this) {
			Account account = caller(request, false);
			if (account == null) {
				account = new Account();
				account.id = newCode(8);
				account.alias = "user-" + account.id.toLowerCase();
				account.email = account.alias + "@example.org";
				account.updated = now();
			}
			if (request.getParameter("joinGroup") != null) join(account, request.getParameter("joinGroup"), request.getParameter("joinCode"));
			accounts.put(account.id, account);
			code = newCode(6);
			linkCodes.put(code, account.id);
		}
		String name = request.getParameter("name") == null ? "" : request.getParameter("name");
		String link = "/app/activated?code=" + code + "&name=" + URLEncoder.encode(name, "UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		response.getOutputStream().write(("<!DOCTYPE html><html><body><p>Link code: <b id=\"code\">" + code + "</b></p>"
				+ "<p><a href=\"" + link + "\">Finish signing in</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Makes a team, an account of its own that accounts join with its join code; its join link. */
	public synchronized String addTeam(String title) {
		Account team = new Account();
		team.id = newCode(8);
		team.alias = title;
		team.updated = now();
		accounts.put(team.id, team);
		joinCodes.put(team.id, newCode(6));
		return getUrl() + "/group/" + team.id + "/signup/" + joinCodes.get(team.id);
	}

	/** Makes the account a member of the team whose join code is given (once). */
	private void join(Account account, String teamId, String code) throws Refusal {
		if (!joinCodes.containsKey(teamId)) throw new Refusal(404, "Unknown team");
		if (!joinCodes.get(teamId).equalsIgnoreCase(code)) throw new Refusal(403, "Wrong join code");
		for (Stored rel : memberships.values()) {
			if (account.id.equals(rel.owner) && teamId.equals(rel.feature.getJSONObject("properties").getString("referenceAccountId"))) return;
		}
		Stored rel = new Stored("UserAccountGroupRel", newCode(10));
		rel.owner = account.id;
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("class", "UserAccountGroupRel");
		properties.put("accountId", account.id);
		properties.put("referenceAccountId", teamId);
		// a member, who may make the team's maps
		properties.put("type", 20);
		properties.put("featuresId", "free");
		rel.feature = feature(rel.id, properties, null);
		rel.updated = now();
		memberships.put(rel.id, rel);
	}

	/**
	 * Signs a browser in as the account that signed the request (json {redirect}) and sends it on
	 * to the redirect, a path here.
	 */
	private void signatureLogin(HttpServletRequest request, HttpServletResponse response) throws IOException, Refusal {
		IJSONObject body = json(request.getParameter("json"));
		String redirect = body == null ? null : body.getString("redirect");
		if (redirect == null || !redirect.startsWith("/") || redirect.startsWith("//")) throw new Refusal(400, "redirect: a path here");
		String session = Hash.hexEncode(randomBytes(16), false);
		synchronized (this) {
			sessions.put(session, caller(request, true).id);
		}
		response.addHeader("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
		response.sendRedirect(redirect);
	}

	/**
	 * A team's signup page: joins the browser's account to the team and tells the app how it went
	 * (nativeBridge.onSuccess, or onError with the reason).
	 */
	private void signupPage(HttpServletRequest request, HttpServletResponse response, String teamId, String code) throws IOException {
		String session = null;
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals("session")) session = cookie.getValue();
		}
		String text = "You joined the team.";
		String script = "nativeBridge.onSuccess()";
		synchronized (this) {
			try {
				Account account = accounts.get(sessions.get(session));
				if (account == null) throw new Refusal(401, "Not signed in");
				join(account, teamId, code);
			} catch (Refusal e) {
				text = e.getMessage();
				script = "nativeBridge.onError(\"" + e.getMessage() + "\")";
			}
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getOutputStream().write(("<!DOCTYPE html><html><body><p>" + text + "</p><script>" + script + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Trades a link code (once) for the account and a new credential for the device. */
	private IJSONObject activate(IJSONObject body) throws Refusal {
		String accountId = body == null ? null : linkCodes.remove(body.getString("code", "").toUpperCase());
		if (accountId == null) throw new Refusal(403, "Unknown link code");
		Account account = accounts.get(accountId);
		String authId = newCode(12);
		String authKey = Hash.hexEncode(randomBytes(32), false);
		credentials.put(authId, new Object[] {account, authKey});
		IJSONObject feature = accountFeature(account);
		feature.getJSONObject("properties").put("authId", authId);
		feature.getJSONObject("properties").put("authKey", authKey);
		return feature;
	}

	private IJSONObject accountFeature(Account account) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("class", "UserAccount");
		properties.put("alias", account.alias);
		properties.put("email", account.email);
		properties.put("title", account.alias);
		properties.put("featuresId", "free");
		properties.put("subscriptionRenew", false);
		properties.putNull("subscriptionExpires");
		properties.putNull("subscriptionType");
		properties.put("subscriptionStatus", "none");
		properties.put("guest", false);
		properties.put("updated", account.updated);
		return feature(account.id, properties, null);
	}

	/**
	 * The checked account a request is signed for; null for an unsigned one unless required.
	 */
	private Account caller(HttpServletRequest request, boolean required) throws Refusal {
		String id = request.getParameter("id");
		if (id == null) {
			if (required) throw new Refusal(401, "Not signed");
			return null;
		}
		Object[] credential = credentials.get(id);
		String expires = request.getParameter("expires");
		String signature = request.getParameter("signature");
		if (credential == null || expires == null || signature == null) throw new Refusal(401, "Unknown credential");
		if (System.currentTimeMillis() > Long.parseLong(expires)) throw new Refusal(401, "Signature expired");
		String json = request.getParameter("json");
		String expected = Hash.apiSign((String) credential[1], request.getMethod(), signedPath(request), Long.parseLong(expires),
				json == null ? null : json.getBytes(StandardCharsets.UTF_8));
		if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
			throw new Refusal(401, "Bad signature");
		}
		return (Account) credential[0];
	}

	/** The path as it was signed: with its own query, without the signing parameters. */
	private static String signedPath(HttpServletRequest request) {
		String query = request.getQueryString();
		StringBuilder own = new StringBuilder();
		if (query != null) {
			for (String part : query.split("&")) {
				if (part.startsWith("id=") || part.startsWith("expires=") || part.startsWith("signature=") || part.startsWith("json=")) continue;
				own.append(own.length() == 0 ? "" : "&").append(part);
			}
		}
		return request.getRequestURI() + (own.length() == 0 ? "" : "?" + own);
	}

	/**
	 * The account's objects, bookmarks, bookmarked maps and team memberships changed after the
	 * time, with the ids of everything it has now.
	 */
	private IJSONObject accountSince(Account caller, String aid, long since) throws Refusal {
		Account account = requireSelf(caller, aid);
		long now = now();
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONObject ids = RuntimeProperties.getJSONProvider().getJSONObject();
		Map<String, IJSONArray> idLists = new HashMap<>();
		for (String type : ACCOUNT_TYPES) {
			idLists.put(type, RuntimeProperties.getJSONProvider().getJSONArray());
			ids.put(type, idLists.get(type));
		}
		for (Stored object : objects.values()) {
			if (!account.id.equals(object.owner) || !idLists.containsKey(object.type)) continue;
			idLists.get(object.type).add(object.id);
			if (object.updated > since) features.add(copy(object.feature));
		}
		IJSONArray relIds = RuntimeProperties.getJSONProvider().getJSONArray();
		ids.put("UserAccountMapRel", relIds);
		for (Stored rel : rels.values()) {
			if (!account.id.equals(rel.owner)) continue;
			relIds.add(rel.id);
			Stored map = objects.get("CollaborativeMap/" + rel.feature.getJSONObject("properties").getString("mapId"));
			if (map == null) continue;
			idLists.get("CollaborativeMap").add(map.id);
			if (rel.updated > since) features.add(copy(rel.feature));
			if (rel.updated > since || map.updated > since) features.add(copy(map.feature));
		}
		IJSONArray teamIds = RuntimeProperties.getJSONProvider().getJSONArray();
		ids.put("UserAccountGroupRel", teamIds);
		for (Stored rel : memberships.values()) {
			if (!account.id.equals(rel.owner)) continue;
			teamIds.add(rel.id);
			if (rel.updated <= since) continue;
			features.add(copy(rel.feature));
			features.add(accountFeature(accounts.get(rel.feature.getJSONObject("properties").getString("referenceAccountId"))));
		}
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("timestamp", now);
		result.put("account", accountFeature(account));
		result.put("features", features);
		result.put("ids", ids);
		return result;
	}

	private Account requireSelf(Account caller, String aid) throws Refusal {
		Account account = accounts.get(aid);
		if (account == null) throw new Refusal(404, "No account " + aid);
		if (!account.id.equals(caller.id)) throw new Refusal(403, "Not your account");
		return account;
	}

	/** A new object of the account, under a new id; a map brings its objects as "state". */
	private IJSONObject createObject(Account caller, String aid, String type, IJSONObject body) throws Refusal {
		Account account = requireSelf(caller, aid);
		Stored object = new Stored(type, newCode("CollaborativeMap".equals(type) ? 7 : 8));
		object.owner = account.id;
		IJSONObject state = body.getJSONObject("state");
		body.remove("state");
		store(object, body);
		objects.put(type + "/" + object.id, object);
		if (state != null) {
			IJSONArray features = state.getJSONArray("features");
			for (int i = 0; features != null && i < features.size(); i++) {
				IJSONObject feature = features.getJSONObject(i);
				putMapObject(object.id, feature.getJSONObject("properties").getString("class"), feature.getString("id"), feature);
			}
		}
		return copy(object.feature);
	}

	/**
	 * Takes the body as the object's feature, as the backend keeps it; a map sheet gets the size of
	 * its file.
	 */
	private void store(Stored object, IJSONObject body) {
		IJSONObject feature = copy(body);
		feature.put("type", "Feature");
		feature.put("id", object.id);
		IJSONObject properties = feature.getJSONObject("properties");
		if (properties == null) {
			properties = RuntimeProperties.getJSONProvider().getJSONObject();
			feature.put("properties", properties);
		}
		object.updated = now();
		properties.remove("lastSync");
		properties.put("class", object.type);
		properties.put("accountId", object.owner);
		properties.put("updated", object.updated);
		Long size = offlineFiles == null || !"UserGeoImage".equals(object.type) ? null : offlineFiles.geoImageSize(properties.getString("backendImageId"));
		if (size != null) properties.put("downloadableSize", size);
		object.feature = feature;
	}

	private IJSONObject readObject(Account caller, String type, String id) throws Refusal {
		Stored object = objects.get(type + "/" + id);
		if (object == null) throw new Refusal(404, "No " + type + " " + id);
		if (!caller.id.equals(object.owner) && !("CollaborativeMap".equals(type) && permission(caller, id) >= 10)) throw new Refusal(403, "Not yours");
		return copy(object.feature);
	}

	private IJSONObject updateObject(Account caller, String type, String id, IJSONObject body) throws Refusal {
		Stored object = ownObject(caller, type, id);
		IJSONObject merged = copy(object.feature);
		IJSONObject properties = body.getJSONObject("properties");
		if (properties != null) merged.getJSONObject("properties").putAll(properties);
		if (body.getJSONObject("geometry") != null) merged.put("geometry", body.getJSONObject("geometry"));
		if (properties != null && properties.getString("accountId") != null && accounts.containsKey(properties.getString("accountId"))) {
			object.owner = properties.getString("accountId");
		}
		store(object, merged);
		return copy(object.feature);
	}

	private IJSONObject deleteObject(Account caller, String type, String id) throws Refusal {
		Stored object = ownObject(caller, type, id);
		objects.remove(type + "/" + id);
		if ("CollaborativeMap".equals(type)) {
			mapObjects.remove(id);
			rels.values().removeIf(rel -> id.equals(rel.feature.getJSONObject("properties").getString("mapId")));
		}
		return copy(object.feature);
	}

	private Stored ownObject(Account caller, String type, String id) throws Refusal {
		Stored object = objects.get(type + "/" + id);
		if (object == null) throw new Refusal(404, "No " + type + " " + id);
		if (!caller.id.equals(object.owner) && !("CollaborativeMap".equals(type) && permission(caller, id) >= 30)) throw new Refusal(403, "Not yours");
		return object;
	}

	private IJSONObject queryNames(IJSONObject body) {
		IJSONObject names = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONArray ids = body == null ? null : body.getJSONArray("ids");
		for (int i = 0; ids != null && i < ids.size(); i++) {
			Account account = accounts.get(ids.getString(i));
			if (account != null) names.put(account.id, account.alias);
		}
		return names;
	}

	// Bookmarks and access

	/**
	 * The account's access to a map (40 its own, else its bookmark's, else 10 for a map shared by
	 * URL or publicly), 0 for none.
	 */
	private int permission(Account account, String mapId) {
		Stored map = objects.get("CollaborativeMap/" + mapId);
		if (map == null) return 0;
		if (account != null && account.id.equals(map.owner)) return 40;
		int level = 0;
		String sharing = map.feature.getJSONObject("properties").getString("sharing");
		if ("URL".equals(sharing) || "PUBLIC".equals(sharing)) level = 10;
		for (Stored rel : rels.values()) {
			IJSONObject properties = rel.feature.getJSONObject("properties");
			if (account != null && account.id.equals(rel.owner) && mapId.equals(properties.getString("mapId"))) level = Math.max(level, properties.getInteger("permission"));
		}
		return level;
	}

	/**
	 * Bookmarks the map for the account with the access its code gives, or read access to a shared
	 * map; at most the permission asked for.
	 */
	private Stored bookmark(Account caller, String mapId, String code, Integer asked, String folderId) throws Refusal {
		if (mapId == null || !objects.containsKey("CollaborativeMap/" + mapId)) throw new Refusal(404, "No map " + mapId);
		Object[] access = code == null ? null : accessCodes.get(code.toUpperCase());
		int level = access != null && mapId.equals(access[0]) ? (Integer) access[1] : permission(caller, mapId) >= 10 ? 10 : 0;
		if (code != null && !code.isEmpty() && (access == null || !mapId.equals(access[0]))) throw new Refusal(403, "Wrong access code");
		if (asked != null) level = Math.min(level, asked);
		if (level <= 0) throw new Refusal(403, "No access to map " + mapId);
		Stored rel = null;
		for (Stored existing : rels.values()) {
			if (caller.id.equals(existing.owner) && mapId.equals(existing.feature.getJSONObject("properties").getString("mapId"))) rel = existing;
		}
		if (rel == null) {
			rel = new Stored("UserAccountMapRel", newCode(10));
			rel.owner = caller.id;
			rels.put(rel.id, rel);
		} else {
			level = Math.max(level, rel.feature.getJSONObject("properties").getInteger("permission"));
			if (folderId == null) folderId = rel.feature.getJSONObject("properties").getString("folderId");
		}
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("mapId", mapId);
		properties.put("folderId", folderId);
		properties.put("permission", level);
		properties.put("title", objects.get("CollaborativeMap/" + mapId).feature.getJSONObject("properties").getString("title"));
		storeRel(rel, properties);
		return rel;
	}

	private void storeRel(Stored rel, IJSONObject properties) {
		properties.put("class", "UserAccountMapRel");
		properties.put("accountId", rel.owner);
		rel.feature = feature(rel.id, properties, null);
		rel.updated = now();
	}

	private IJSONObject bookmarkById(Account caller, String id, String method, IJSONObject body) throws Refusal {
		Stored rel = rels.get(id);
		if (rel == null || !caller.id.equals(rel.owner)) throw new Refusal(404, "No bookmark " + id);
		if ("DELETE".equals(method)) {
			rels.remove(id);
		} else if ("POST".equals(method) && body != null && body.getJSONObject("properties") != null) {
			IJSONObject properties = copy(rel.feature.getJSONObject("properties"));
			properties.put("folderId", body.getJSONObject("properties").getString("folderId"));
			storeRel(rel, properties);
		}
		return copy(rel.feature);
	}

	private IJSONObject accessCode(Account caller, String mapId, IJSONObject body) throws Refusal {
		if (permission(caller, mapId) < 30) throw new Refusal(403, "Only the map's admins make access codes");
		int type = body.getInteger("type", 10);
		String code = newCode(6);
		accessCodes.put(code, new Object[] {mapId, type});
		IJSONObject answer = RuntimeProperties.getJSONProvider().getJSONObject();
		answer.put("id", code);
		answer.put("type", type);
		return answer;
	}

	// Maps

	private IJSONObject mapSince(Account caller, String mapId, long since) throws Refusal {
		requireAccess(caller, mapId, 10);
		long now = now();
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONObject ids = RuntimeProperties.getJSONProvider().getJSONObject();
		for (Stored object : mapObjects.getOrDefault(mapId, new HashMap<>()).values()) {
			if (object.updated > since) features.add(copy(object.feature));
			if (ids.getJSONArray(object.type) == null) ids.put(object.type, RuntimeProperties.getJSONProvider().getJSONArray());
			ids.getJSONArray(object.type).add(object.id);
		}
		IJSONObject state = RuntimeProperties.getJSONProvider().getJSONObject();
		state.put("type", "FeatureCollection");
		state.put("features", features);
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("timestamp", now);
		result.put("state", state);
		result.put("ids", ids);
		return result;
	}

	private void requireAccess(Account caller, String mapId, int level) throws Refusal {
		if (!objects.containsKey("CollaborativeMap/" + mapId)) throw new Refusal(404, "No map " + mapId);
		if (permission(caller, mapId) < level) throw new Refusal(403, "No access to map " + mapId);
	}

	private IJSONObject saveMapObject(Account caller, String mapId, String type, String id, IJSONObject body) throws Refusal {
		requireAccess(caller, mapId, 12);
		return copy(putMapObject(mapId, type, id != null ? id : newCode(12), body).feature);
	}

	private Stored putMapObject(String mapId, String type, String id, IJSONObject body) {
		Stored object = new Stored(type, id);
		object.feature = copy(body);
		object.feature.put("type", "Feature");
		object.feature.put("id", id);
		object.feature.getJSONObject("properties").put("class", type);
		object.updated = now();
		mapObjects.computeIfAbsent(mapId, m -> new LinkedHashMap<>()).put(type + "/" + id, object);
		return object;
	}

	private IJSONObject readMapObject(Account caller, String mapId, String type, String id) throws Refusal {
		requireAccess(caller, mapId, 10);
		Stored object = mapObjects.getOrDefault(mapId, new HashMap<>()).get(type + "/" + id);
		if (object == null) throw new Refusal(404, "No " + type + " " + id);
		return copy(object.feature);
	}

	private IJSONObject deleteMapObject(Account caller, String mapId, String type, String id) throws Refusal {
		requireAccess(caller, mapId, 16);
		Stored object = mapObjects.getOrDefault(mapId, new HashMap<>()).remove(type + "/" + id);
		if (object == null) throw new Refusal(404, "No " + type + " " + id);
		return copy(object.feature);
	}

	// Media, links, places, downloads

	private IJSONObject media(Account caller, String[] p, boolean post, IJSONObject body) throws Refusal {
		String id = p[3];
		Stored stored = media.get(id);
		if (p.length == 4 && post) {
			if (stored == null) {
				stored = new Stored("BackendMediaObject", id);
				stored.owner = caller.id;
				media.put(id, stored);
			}
			stored.feature = copy(body);
			stored.feature.put("id", id);
			stored.feature.getJSONObject("properties").remove("state");
			stored.feature.getJSONObject("properties").put("mediaIsReady", mediaData.containsKey(id));
			stored.updated = now();
		} else if (p.length == 5 && post) {
			if (stored == null) throw new Refusal(404, "No media " + id);
			byte[] data = Base64.getDecoder().decode(body.getString("data"));
			mediaData.put(id, data);
			stored.feature.getJSONObject("properties").put("mediaIsReady", true);
			stored.feature.getJSONObject("properties").put("filesize", data.length);
		}
		if (stored == null) throw new Refusal(404, "No media " + id);
		return copy(stored.feature);
	}

	private IJSONObject shortLink(String id) throws Refusal {
		Stored link = objects.get("ShortLink/" + id);
		if (link == null) throw new Refusal(404, "No link " + id);
		IJSONObject answer = RuntimeProperties.getJSONProvider().getJSONObject();
		answer.put("id", id);
		answer.put("target", link.feature.getJSONObject("properties").getString("url"));
		return answer;
	}

	/**
	 * json {query}: "LAT,LNG" itself, else the points titled with the query on the maps the caller
	 * may read.
	 */
	private IJSONObject address(Account caller, IJSONObject body) throws Refusal {
		String query = body == null ? null : body.getString("query");
		if (query == null || query.trim().isEmpty()) throw new Refusal(400, "No query");
		IJSONArray found = RuntimeProperties.getJSONProvider().getJSONArray();
		String[] parts = query.split(",");
		if (parts.length == 2 && parts[0].trim().matches("-?\\d+(\\.\\d+)?") && parts[1].trim().matches("-?\\d+(\\.\\d+)?")) {
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			properties.put("title", parts[0].trim() + ", " + parts[1].trim());
			found.add(point(properties, Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())));
		} else {
			for (Map.Entry<String, Map<String, Stored>> map : mapObjects.entrySet()) {
				if (permission(caller, map.getKey()) < 10) continue;
				for (Stored object : map.getValue().values()) {
					IJSONObject geometry = object.feature.getJSONObject("geometry");
					String title = object.feature.getJSONObject("properties").getString("title");
					if (geometry != null && "Point".equals(geometry.getString("type")) && title != null && title.toLowerCase().contains(query.toLowerCase())) {
						found.add(copy(object.feature));
					}
				}
			}
		}
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("type", "FeatureCollection");
		result.put("features", found);
		return result;
	}

	/** json {bounds: [w, s, e, n], layers: [alias...] (default: the offline layers)}. */
	private IJSONObject queryTiles(IJSONObject body) throws Refusal {
		IJSONArray bounds = body == null ? null : body.getJSONArray("bounds");
		if (bounds == null || bounds.size() != 4) throw new Refusal(400, "bounds: [west, south, east, north]");
		List<String> layers = new ArrayList<>();
		IJSONArray asked = body.getJSONArray("layers");
		for (int i = 0; asked != null && i < asked.size(); i++) layers.add(asked.getString(i));
		if (asked == null) {
			for (MapSource source : RuntimeProperties.getMapSources()) {
				if (Boolean.parseBoolean(RuntimeProperties.getProperty("welvavio.map.background." + source.getAlias() + ".offline", "false"))) layers.add(source.getAlias());
			}
		}
		Map<String, Integer> files = StandInImagery.offlineFiles(new double[] {bounds.getDouble(0), bounds.getDouble(1), bounds.getDouble(2), bounds.getDouble(3)}, layers);
		IJSONArray list = RuntimeProperties.getJSONProvider().getJSONArray();
		int total = 0;
		for (Map.Entry<String, Integer> file : files.entrySet()) {
			IJSONObject entry = RuntimeProperties.getJSONProvider().getJSONObject();
			entry.put("id", file.getKey());
			entry.put("size", file.getValue());
			list.add(entry);
			total += file.getValue();
		}
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("files", list);
		result.put("size", total);
		return result;
	}

	private void zoomTree(HttpServletRequest request, HttpServletResponse response, String alias) throws IOException {
		byte[] tree = imagery.zoomTree(alias);
		if (tree == null) {
			response.sendError(404);
			return;
		}
		String etag = "\"" + md5(tree) + "\"";
		response.setHeader("ETag", etag);
		if (etag.equals(request.getHeader("If-None-Match"))) {
			response.setStatus(304);
			return;
		}
		binary(response, tree, "application/x-sqlite3");
	}

	// Helpers

	/** A clock that never answers the same time twice, so "since" never misses a change. */
	private synchronized long now() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private String newCode(int length) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
		return code.toString();
	}

	private byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	private static IJSONObject feature(String id, IJSONObject properties, IJSONObject geometry) {
		IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
		feature.put("type", "Feature");
		feature.put("id", id);
		feature.put("properties", properties);
		if (geometry != null) feature.put("geometry", geometry);
		return feature;
	}

	private static IJSONObject point(IJSONObject properties, double lng, double lat) {
		IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
		geometry.put("type", "Point");
		IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
		coordinates.add(lng);
		coordinates.add(lat);
		geometry.put("coordinates", coordinates);
		return feature(null, properties, geometry);
	}

	private static IJSONObject json(String text) {
		return text == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(text);
	}

	private static IJSONObject copy(IJSONObject object) {
		return object == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(object.toString());
	}

	private static IJSONObject ok(Object result) {
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject();
		envelope.put("status", "ok");
		envelope.put("timestamp", System.currentTimeMillis());
		envelope.put("result", result);
		return envelope;
	}

	private static IJSONObject error(int code, String message) {
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject();
		envelope.put("status", "error");
		envelope.put("code", code);
		envelope.put("timestamp", System.currentTimeMillis());
		envelope.put("message", message);
		return envelope;
	}

	private static void envelope(HttpServletResponse response, int status, IJSONObject envelope) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json; charset=UTF-8");
		response.getOutputStream().write(envelope.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void binary(HttpServletResponse response, byte[] data, String type) throws IOException {
		if (data == null) {
			response.sendError(404);
			return;
		}
		response.setContentType(type != null ? type : "application/octet-stream");
		response.setContentLength(data.length);
		response.getOutputStream().write(data);
	}

	private static String md5(byte[] data) {
		try {
			return Hash.hexEncode(MessageDigest.getInstance("MD5").digest(data), false);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
