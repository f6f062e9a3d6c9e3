package org.welvavio.common.dispatch;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.springframework.util.AntPathMatcher;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SimpleJSPRenderer;

/**
 * Routes the app's own requests to the handlers registered for them. Paths may hold "{name}"
 * variables and end in "**"; the first route registered that matches a request serves it. A path
 * no route matches is served from the static resources, else answered 404. API handlers get the
 * "json" parameter parsed and the account the request speaks for, and answer inside the JSON
 * envelope.
 */
@Singleton
public class RequestDispatcher {
	private static final ILogger logger = LogFactory.getLogger(RequestDispatcher.class);

	public interface RequestHandler {
		CTResponse handle(CTRequest request, Map<String, String> uriVariables) throws Exception;
	}

	public interface APIHandler {
		IJSONObject handle(Map<String, String> uriVariables, IJSONObject body, UserAccount account) throws HandlerStatusException;
	}

	public interface MapAPIHandler {
		IJSONObject handle(MapAuthorization authorization, Map<String, String> uriVariables, IJSONObject body, UserAccount account) throws HandlerStatusException;
	}

	public interface JSPHandler {
		ViewAndModel handle(CTRequest request, Map<String, String> uriVariables) throws HandlerStatusException, HandlerRedirectException;
	}

	public interface AccountHandler {
		IJSONObject handle(UserAccount account) throws HandlerStatusException;
	}

	private static class Route {
		final HttpMethod method;
		final String pattern;
		final RequestHandler handler;

		Route(HttpMethod method, String pattern, RequestHandler handler) {
			this.method = method;
			this.pattern = pattern;
			this.handler = handler;
		}
	}

	private final AntPathMatcher matcher = new AntPathMatcher();
	private final List<Route> routes = new CopyOnWriteArrayList<>();
	private final AdminService admin;
	private final ResourceProvider resourceProvider;
	private final IStatsd statsd;
	private final SimpleJSPRenderer renderer;

	@Inject
	public RequestDispatcher(AdminService admin, ResourceProvider resourceProvider, IStatsd statsd, SimpleJSPRenderer renderer) {
		this.admin = admin;
		this.resourceProvider = resourceProvider;
		this.statsd = statsd;
		this.renderer = renderer;
	}

	public void register(HttpMethod method, String path, RequestHandler handler) {
		routes.add(new Route(method, path, handler));
	}

	public void registerAPIHandler(HttpMethod method, String path, APIHandler handler) {
		register(method, path, (request, uriVariables) -> wrapAPI(request, account -> handler.handle(uriVariables, body(request), account)));
	}

	public void registerMapAPIHandler(HttpMethod method, int version, String suffix, MapAPIHandler handler) {
		registerMapAPIHandler(method, version, suffix, handler, null);
	}

	/**
	 * Serves /api/vVERSION/map/{mapId}SUFFIX for accounts with access to the map: 401 without an
	 * account, 403 without access.
	 *
	 * @param statsdKey the counter each request increments, or null
	 */
	public void registerMapAPIHandler(HttpMethod method, int version, String suffix, MapAPIHandler handler, String statsdKey) {
		register(method, "/api/v" + version + "/map/{mapId}" + suffix, (request, uriVariables) -> wrapAPI(request, account -> {
			if (statsdKey != null) statsd.increment(statsdKey);
			if (account == null) throw new HandlerStatusException(401, "Not signed in");
			MapAuthorization authorization = admin.getMapPermissions(account, uriVariables.get("mapId"));
			if (authorization == null) throw new HandlerStatusException(403, "No access to map " + uriVariables.get("mapId"));
			return handler.handle(authorization, uriVariables, body(request), account);
		}));
	}

	public void registerJSPRequest(HttpMethod method, String path, JSPHandler handler) {
		registerJSPRequest(method, path, handler, null);
	}

	/**
	 * @param statsdKey the counter each request increments, or null
	 */
	public void registerJSPRequest(HttpMethod method, String path, JSPHandler handler, String statsdKey) {
		register(method, path, (request, uriVariables) -> {
			if (statsdKey != null) statsd.increment(statsdKey);
			try {
				CTResponse response = new CTResponse(200);
				response.setContentType("text/html");
				response.setBody(renderer.render(handler.handle(request, uriVariables)));
				return response;
			} catch (HandlerStatusException e) {
				return new CTResponse(e.getStatus(), e.getMessage());
			} catch (HandlerRedirectException e) {
				return CTResponse.createRedirect(e.getLocation());
			}
		});
	}

	/**
	 * Answers an API request: the handler's result in the envelope, or its HandlerStatusException
	 * as an error envelope.
	 */
	public CTResponse wrapAPI(CTRequest request, AccountHandler handler) {
		try {
			return HttpResponseUtils.apiOk(handler.handle(admin.getAccountFromRequest(request)));
		} catch (HandlerStatusException e) {
			return HttpResponseUtils.apiError(e.getStatus(), e.getMessage());
		}
	}

	public CTResponse dispatch(CTRequest request) {
		String path = request.getUrl();
		for (Route route : routes) {
			if (route.method.matches(request.getMethod()) && matcher.match(route.pattern, path)) {
				try {
					return route.handler.handle(request, matcher.extractUriTemplateVariables(route.pattern, path));
				} catch (Exception e) {
					logger.e("Error handling " + request.getMethod() + " " + path, e);
					return new CTResponse(500, String.valueOf(e.getMessage()));
				}
			}
		}
		// Static files sit at the root of the resources, as the local server's /static/* has them.
		byte[] resource = resourceProvider.getBytes(path.startsWith("/static/") ? path.substring("/static".length()) : path);
		if (resource != null) {
			String type = URLConnection.guessContentTypeFromName(path);
			return CTResponse.fromResource(resource, type != null ? type : "application/octet-stream");
		}
		return new CTResponse(404, "Not found: " + path);
	}

	private static IJSONObject body(CTRequest request) {
		return RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
	}
}
