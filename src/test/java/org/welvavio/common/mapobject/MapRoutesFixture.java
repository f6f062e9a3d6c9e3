/*
 * Base class for the map route tests: before each test it builds a fresh in-memory SQLite DAO,
 * wires the admin service, dispatcher, map object service and import/export into a
 * CollaborativeMapRequestHandler, and stores two accounts and their maps. Tests then call request,
 * which wraps method, url and params into the JSON form MobileWebRequest.fromJSON reads, always
 * under the one session the fixture keeps. api adds the check for status 200 and unwraps the
 * result member of the reply envelope.
 */
package org.welvavio.common.mapobject;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.UserDataService;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.DownstreamTemporaryDataService;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.compatibility.SimpleJSPRenderer;

/**
 * A RequestDispatcher with the routes of CollaborativeMapRequestHandler, built as the app builds
 * them, over a real DAO holding two maps: M1 of the signed-in account A1, and M2 of another
 * account, shared by URL (read only for A1).
 */
public abstract class MapRoutesFixture {
	/**
	 * A Marker feature at longitude -120, latitude 38 titled Camp; tests post it as is and parse
	 * copies of it to build updates.
	 */
	static final String POINT = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.0,38.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}";
	/**
	 * A two-point Shape line whose second longitude, -120.01, is what the API test reads back to
	 * check the stored geometry.
	 */
	static final String LINE = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120.0,38.0],[-120.01,38.02]]},\"properties\":{\"class\":\"Shape\",\"title\":\"Trail\"}}";

	SQLiteDAO dao;
	RequestDispatcher dispatcher;
	DownstreamMapObjectService mapObjects;
	/**
	 * One session for every request of a test, so all calls act as the same user.
	 */
	private final MobileWebSession session = new MobileWebSession();

	@Before
	public void handler() {
		// A new in-memory database per test, so objects from one test never reach another.
		dao = new SQLiteDAO(SQLiteJDBCSource.getInMemoryDatabase(), new HashMapUpdatedCache());
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		ServerInfo serverInfo = new ServerInfo(dao, DownstreamFeatureFlagService_Factory.newInstance(dao));
		CPResourceProvider resources = new CPResourceProvider();
		dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(), new SimpleJSPRenderer(resources, serverInfo));
		mapObjects = DownstreamMapObjectService_Factory.newInstance(dao, null);
		ImporterExporter importerExporter = ImporterExporter_Factory.newInstance(mapObjects, new GPXProvider((ElevationHandler) null));
		// The handler instance is not kept; the routes the tests reach are those it registers on
		// dispatcher while it is constructed, and the empty braces make it an anonymous subclass.
		new CollaborativeMapRequestHandler(dao, admin, dispatcher, () -> importerExporter, mapObjects, new DownstreamTemporaryDataService()) { };

		UserAccount me = new UserAccount();
		me.setId("A1");
		// A1 is saved with the flag true, as SQLiteDAOTest does before reading A1 back as the
		// offline account; A2, saved with false, only owns M2.
		dao.saveAccount(me, true);
		UserAccount other = new UserAccount();
		other.setId("A2");
		dao.saveAccount(other, false);
		for (String[] map : new String[][] {{"M1", "A1"}, {"M2", "A2"}}) {
			CollaborativeMap collaborativeMap = new CollaborativeMap();
			collaborativeMap.setId(map[0]);
			collaborativeMap.setAccountId(map[1]);
			// Both maps are shared by URL, so A1, who owns only M1, can read M2 but not write to
			// it.
			collaborativeMap.setSharing(CollaborativeMap.Sharing.URL);
			dao.saveAccountObject(collaborativeMap);
		}
	}

	/**
	 * A JSON body, when given, travels as the json request parameter; null sends an empty params
	 * object, as the GET and DELETE calls do.
	 */
	CTResponse request(String method, String url, String json) {
		IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject();
		if (json != null) params.put("json", json);
		return request(method, url, params);
	}

	CTResponse request(String method, String url, IJSONObject params) {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("method", method);
		request.put("url", url);
		request.put("params", params);
		// fromJSON reads the method, url and params members set just above, together with the
		// shared session.
		return dispatcher.dispatch(MobileWebRequest.fromJSON(request, session));
	}

	/** The result of an API call, which must have succeeded. */
	IJSONObject api(String method, String url, String json) {
		CTResponse response = request(method, url, json);
		// The body is decoded as UTF-8 JSON before the status check so that a failing assertion
		// prints the whole envelope as its message.
		IJSONObject envelope = RuntimeProperties.getJSONProvider().getJSONObject(new String(response.getContents(), StandardCharsets.UTF_8));
		assertEquals(envelope.toString(), 200, response.getStatus());
		return envelope.getJSONObject("result");
	}

	static List<String> titles(IJSONObject featureCollection) {
		List<String> titles = new ArrayList<String>();
		IJSONArray features = featureCollection.getJSONArray("features");
		// Titles are collected in the order of the features array, so comparing with a list also
		// checks the order.
		for (int i = 0; i < features.size(); i++) titles.add(features.getJSONObject(i).getJSONObject("properties").getString("title"));
		return titles;
	}
}
