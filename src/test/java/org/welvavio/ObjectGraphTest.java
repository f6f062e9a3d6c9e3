/*
 * Builds and initializes the test object graph, then sends requests through its dispatcher with
 * one shared session, checking the redirects, the map page once an account exists, and the answer
 * of the tiles query.
 */
package org.welvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;

public class ObjectGraphTest {

	@Test
	public void theTestGraphServesItsRoutes() {
		MobileTestComponent graph = DaggerMobileTestComponent.create();
		DownstreamLazyComponentInitializer.initializeObjectGraph(graph);
		MobileWebSession session = new MobileWebSession();

		// With no saved account, "/" redirects to the map page and the map page redirects to the
		// offline login.
		assertEquals("/map.html", get(graph, session, "/").getHeader("Location"));
		assertEquals("/offline-login", get(graph, session, "/map.html").getHeader("Location"));

		UserAccount account = new UserAccount();
		account.setId("A1");
		// Saving an account through the graph's dao is what lets the same session now get the map
		// page with status 200 instead of a redirect.
		graph.dao().saveAccount(account, true);
		CTResponse page = get(graph, session, "/map.html");
		assertEquals(200, page.getStatus());
		assertTrue(new String(page.getContents(), StandardCharsets.UTF_8).contains("<div id=\"map\">"));
		// the graph's handlers log as they answer: offline, the download size query says so
		IJSONObject query = RuntimeProperties.getJSONProvider().getJSONObject();
		query.put("url", "/client/tiles-query");
		query.put("method", "POST");
		// The request carries only url and method; the test checks only that the response body
		// contains the failure text.
		CTResponse sized = graph.requestDispatcher().dispatch(MobileWebRequest.fromJSON(query, session));
		assertTrue(new String(sized.getContents(), StandardCharsets.UTF_8).contains("Network failure"));
	}

	/**
	 * Builds request JSON holding just the url and dispatches it with the given session, so every
	 * request in the test shares that session's state.
	 */
	private static CTResponse get(MobileTestComponent graph, MobileWebSession session, String url) {
		IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
		request.put("url", url);
		return graph.requestDispatcher().dispatch(MobileWebRequest.fromJSON(request, session));
	}
}
