/*
 * Unit tests for RequestDispatcher routing, wired only with an in-memory DAO, an admin service,
 * server info and a simple JSP renderer. Each test registers a few handlers with lambdas, then
 * dispatches synthetic JSON requests through one session and checks the status, headers or body.
 * Together the tests cover path variables and ** wildcards, the API result envelope, how
 * exceptions map to status codes, redirects and page rendering, and the map-permission check.
 */
package org.welvavio.common.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.UserDataService;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.compatibility.SimpleJSPRenderer;

public class RequestDispatcherTest {
	private SQLiteDAO dao;
	private RequestDispatcher dispatcher;
	private final MobileWebSession session = new MobileWebSession();

	/**
	 * Runs before each test, so every test gets a fresh database and a dispatcher with no
	 * registrations from earlier tests.
	 */
	@Before
	public void dispatcher() {
		dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		ServerInfo serverInfo = new ServerInfo(dao, DownstreamFeatureFlagService_Factory.newInstance(dao));
		CPResourceProvider resources = new CPResourceProvider();
		dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(), new SimpleJSPRenderer(resources, serverInfo));
	}

	private CTResponse request(String method, String url, String json) {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", method);
		request.put("url", url);
		// Unlike TestDevice.request, params is left out entirely when there is no body.
		if (json != null) {
			IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
			params.put("json", json);
			request.put("params", params);
		}
		return dispatcher.dispatch(MobileWebRequest.fromJSON(request, session));
	}

	private static String body(CTResponse response) {
		return new String(response.getContents(), StandardCharsets.UTF_8);
	}

	private static IJSONObject envelope(CTResponse response) {
		return RuntimeProperties.getJSONProvider().getJSONObject(body(response));
	}

	@Test
	public void routesMatchVariablesAndWildcards() {
		// The expected answer shows that ** matches the two segments a/b, that getUrl() returns
		// the path without its query string, and that getParameter still reads q from it.
		dispatcher.register(HttpMethod.GET, "/api/{version}/geodata/**", (r, vars) -> new CTResponse(200, vars.get("version") + " " + r.getUrl() + " " + r.getParameter("q")));
		// An API handler gets the path variables, the body parsed from params.json and the
		// account. Whatever it returns comes back wrapped as result, with status "ok".
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/acct/{aid}/{type}", (vars, body, account) -> {
			IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
			result.put("type", vars.get("type"));
			result.put("title", body.getString("title"));
			return result;
		});

		assertEquals("v1 /api/v1/geodata/a/b x", body(request("GET", "/api/v1/geodata/a/b?q=x", null)));
		IJSONObject answer = envelope(request("POST", "/api/v1/acct/A1/UserFolder", "{\"title\":\"Trips\"}"));
		assertEquals("ok", answer.getString("status"));
		assertEquals("UserFolder", answer.getJSONObject("result").getString("type"));
		assertEquals("Trips", answer.getJSONObject("result").getString("title"));
		// the wrong method, and a path nothing serves
		assertEquals(404, request("GET", "/api/v1/acct/A1/UserFolder", null).getStatus());
		assertEquals(404, request("GET", "/nowhere", null).getStatus());
	}

	@Test
	public void handlerErrorsAndRedirectsBecomeStatuses() {
		// The exception's status becomes the response status, and its text appears as message in
		// the JSON envelope.
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/fail", (vars, body, account) -> { throw new HandlerStatusException(409, "busy"); });
		// Any other exception from a handler ends as a 500.
		dispatcher.register(HttpMethod.GET, "/boom", (r, vars) -> { throw new IllegalStateException("broken"); });
		// A redirect exception becomes a 302 with its target in the Location header.
		dispatcher.registerJSPRequest(HttpMethod.GET, "/", (r, vars) -> { throw new HandlerRedirectException("/map.html"); });
		dispatcher.registerJSPRequest(HttpMethod.GET, "/map.html", (r, vars) -> new ViewAndModel("/map"));

		CTResponse failed = request("GET", "/api/v1/fail", null);
		assertEquals(409, failed.getStatus());
		assertEquals("busy", envelope(failed).getString("message"));
		assertEquals(500, request("GET", "/boom", null).getStatus());
		CTResponse redirect = request("GET", "/", null);
		assertEquals(302, redirect.getStatus());
		assertEquals("/map.html", redirect.getHeader("Location"));
		CTResponse page = request("GET", "/map.html", null);
		assertEquals("text/html", page.getContentType());
		// The rendered view is served as text/html, and its page holds the marker checked below.
		assertTrue(body(page).contains("welvavio={"));
	}

	@Test
	public void mapApiChecksTheMapPermission() {
		// Registered with version 1 and a relative path, it is reached as /api/v1/map/{map
		// id}/since/{when}, and the handler receives the map id and the permission that was
		// resolved.
		dispatcher.registerMapAPIHandler(HttpMethod.GET, 1, "/since/{when}", (authorization, vars, body, account) -> {
			IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
			result.put("map", authorization.getMapId());
			result.put("permission", authorization.getPermission());
			return result;
		});
		// No account exists yet, so the request is refused with 401 before the map is even
		// considered.
		assertEquals(401, request("GET", "/api/v1/map/M1/since/0", null).getStatus());

		UserAccount me = new UserAccount();
		me.setId("A1");
		// A1 is saved with true and A2 with false. The results below, M1 allowed and M2 refused,
		// show the request acts as A1.
		dao.saveAccount(me, true);
		UserAccount other = new UserAccount();
		other.setId("A2");
		dao.saveAccount(other, false);
		for (String[] map : new String[][] {{"M1", "A1"}, {"M2", "A2"}}) {
			CollaborativeMap collaborativeMap = new CollaborativeMap();
			collaborativeMap.setId(map[0]);
			collaborativeMap.setAccountId(map[1]);
			dao.saveAccountObject(collaborativeMap);
		}

		IJSONObject mine = envelope(request("GET", "/api/v1/map/M1/since/0", null)).getJSONObject("result");
		assertEquals("M1", mine.getString("map"));
		assertTrue(mine.getInteger("permission") > 0);
		// M2 exists but belongs to A2, so this gives 403, which is not the 401 sent when there is
		// no account.
		assertEquals(403, request("GET", "/api/v1/map/M2/since/0", null).getStatus());
	}
}
