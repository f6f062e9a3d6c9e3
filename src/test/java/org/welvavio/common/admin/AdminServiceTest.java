/*
 * Checks how DownstreamAdminService fills RequestProperties for a servlet request on a map: the
 * acting account, the tenant and the tenant permission. The request and session are JDK dynamic
 * proxies over a plain attribute map, so anything the service stores in the session can be read
 * back. Map M1 belongs to A1 and yields permission 40. M2 belongs to another account and gets a
 * tenant only after initPermissions stores 16 in the session.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.welvavio.common.UserDataService;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;

/**
 * The older servlet requests' properties: the signed-in account, and a map's access from the map
 * itself or from the session.
 */
public class AdminServiceTest {

	@Test
	public void aMapRequestTakesTheMapsAccessElseTheSessions() {
		SQLiteDAO dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		UserAccount me = new UserAccount();
		me.setId("A1");
		dao.saveAccount(me, true);
		for (String[] map : new String[][] {{"M1", "A1"}, {"M2", "A2"}}) {
			CollaborativeMap m = new CollaborativeMap();
			m.setId(map[0]);
			m.setAccountId(map[1]);
			dao.saveAccountObject(m);
		}
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		Map<String, Object> attributes = new HashMap<>();
		HttpServletRequest request = request(attributes);

		admin.initRequestProperties(request, "M1");
		assertEquals("A1", RequestProperties.getActingAccount().getId());
		assertEquals("M1:40", RequestProperties.getTenant() + ":" + RequestProperties.getTenantPermission());
		// The service also records the tenant id as a session attribute, which the proxy keeps in
		// attributes.
		assertEquals("M1", attributes.get("tenantid"));

		// RequestProperties holds the tenant across calls, so it is cleared first. Otherwise M1's
		// tenant would still be there when M2 is checked.
		RequestProperties.setTenant(null);
		admin.initRequestProperties(request, "M2");
		assertNull(RequestProperties.getTenant());
		// access given to the session, as a map password gives it
		admin.initPermissions(request.getSession(true), "M2", 16);
		RequestProperties.setTenant(null);
		admin.initRequestProperties(request, "M2");
		assertEquals("M2:16", RequestProperties.getTenant() + ":" + RequestProperties.getTenantPermission());
	}

	private static HttpServletRequest request(Map<String, Object> attributes) {
		// Only getAttribute and setAttribute reach the map; every other session method returns
		// null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(AdminServiceTest.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, args) -> {
			if (m.getName().equals("getAttribute")) return attributes.get(args[0]);
			if (m.getName().equals("setAttribute")) attributes.put((String) args[0], args[1]);
			return null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(AdminServiceTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, args) -> {
			switch (m.getName()) {
				case "getSession": return session;
				// The URI always names M1, whatever map id is passed, so the outcome depends only
				// on the second argument.
				case "getRequestURI": return "/api/v0/map/M1";
				case "getMethod": return "GET";
				default: return null;
			}
		});
	}
}
