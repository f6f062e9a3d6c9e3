/*
 * Base class for servlets that render pages. It takes a ResourceProvider and a ServerInfo from the
 * component map, and respond renders a named page with its attributes through a new
 * SimpleJSPRenderer on each call, then writes the result as text/html.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.admin.ServerInfo;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SimpleJSPRenderer;

abstract class JSPBaseServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	private ResourceProvider resourceProvider;
	private ServerInfo serverInfo;
	
	JSPBaseServlet(ComponentMap map) {
		this.resourceProvider = map.get(ResourceProvider.class);
		this.serverInfo = map.get(ServerInfo.class);
	}
	
	protected void respond(HttpServletResponse resp, String page, Map<String, Object> attributes) {
		String jsp = new SimpleJSPRenderer(resourceProvider, serverInfo).render(page, attributes);

		resp.setContentType("text/html");
		try {
			// getBytes uses the platform default charset, and the content type names no charset.
			resp.getOutputStream().write(jsp.getBytes());
		} catch (IOException e) {
			// can't get output stream, not much we can do about it
			e.printStackTrace();
		}
	}
}
