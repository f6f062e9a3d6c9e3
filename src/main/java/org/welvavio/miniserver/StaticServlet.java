/*
 * Serves ResourceProvider bytes for /static/ URLs. The content type comes from a fixed table of
 * five extensions. Any other extension, or a resource the provider lacks, gets not found.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ResourceProvider;

class StaticServlet extends HttpServlet {
	
	private static final long serialVersionUID = 0L;

	private Logger logger = Logger.getLogger(StaticServlet.class);
	
	private HashMap<String,String> mimeTypes = new HashMap<String,String>();

	private ResourceProvider resourceProvider;
	
	StaticServlet(ComponentMap components) {
		this.resourceProvider = components.get(ResourceProvider.class);
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".css", "text/css");
		mimeTypes.put(".js", "text/javascript");
		mimeTypes.put(".svg", "image/svg+xml");
		mimeTypes.put(".png", "image/png");
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only the first /static/ is rewritten, so /static/js/app.js becomes /js/app.js, and that
		// path is the key passed to the resource provider.
		String requestedResource = req.getRequestURI().replaceFirst("/static/", "/");
		
		String contentType = null;
		// Matching is case-sensitive, so app.JS gets no type. With these five keys, at most one
		// suffix can match a name, so HashMap iteration order does not change the result.
		for(String ext : mimeTypes.keySet()) {
			if(requestedResource.endsWith(ext)) {
				contentType = mimeTypes.get(ext);
			}
		}
		// For any other extension the method answers with not found.
		if(contentType == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	
		byte[] bytes = resourceProvider.getBytes(requestedResource);
		// A missing resource is logged and answered with not found.
		if(bytes == null) {
			logger.warn("static resource " + requestedResource + " not found");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			resp.setContentType(contentType);
			resp.getOutputStream().write(bytes);
		}
	}
}
