/*
 * Boots CTApplication, then checks the app's wiring and routes in two ways. In process, it
 * dispatches JSON requests through the injector's request dispatcher with a MobileWebSession. Over
 * HTTP, it requests the local URL. The in-process session starts without an account, so it sees
 * the sign-in redirect and the sign-in page.
 */
package org.welvavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;

/**
 * The app's start through its Application: the database is created, the graph built once, its
 * routes registered, the older code's map filled from it, and the local server answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CTApplication.class)
public class MobileAppTest {

	@Test
	public void bootsThroughTheApplication() throws Exception {
		CTApplication application = (CTApplication) RuntimeEnvironment.getApplication();
		// The upgrade is pending before boot and cleared after it, with no error recorded.
		assertTrue(application.isDatabaseUpgradePending());
		MobileApp app = application.boot();
		assertSame(app, application.getApp());
		assertFalse(application.isDatabaseUpgradePending());
		assertNull(app.getDatabaseUpgradeError());
		// The component map holds the very instances that the app and injector give out.
		assertSame(app.getDAO(), app.getComponents().get(ICommonDAO.class));
		assertSame(app.injector.apiClientProvider(), app.getComponents().get(IAPIClientProvider.class));

		// In process: not signed in, the map page sends the WebView to the sign-in page.
		MobileWebSession session = new MobileWebSession();
		// A new session has no account, so the map page answers with a redirect to /offline-login.
		assertEquals("/offline-login", dispatch(app, session, "/map.html").getHeader("Location"));
		CTResponse login = dispatch(app, session, "/offline-login");
		assertEquals(200, login.getStatus());
		assertTrue(new String(login.getContents(), StandardCharsets.UTF_8).contains("main/login_if_needed"));
		// The network route answers 200 without sign-in.
		assertEquals(200, dispatch(app, session, "/api/v1/app/network").getStatus());

		HttpURLConnection connection = (HttpURLConnection) app.getLocalUrl().resolve("/map.html").toURL().openConnection();
		// Timeouts keep a stalled server from hanging the test.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<div id=\"map\">"));
		}
	}

	/**
	 * Builds a request holding only a url, binds it to the session with MobileWebRequest.fromJSON
	 * and dispatches it without HTTP; the session carries state between calls.
	 */
	private static CTResponse dispatch(MobileApp app, MobileWebSession session, String url) {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("url", url);
		return app.injector.requestDispatcher().dispatch(MobileWebRequest.fromJSON(request, session));
	}
}
