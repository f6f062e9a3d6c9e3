/*
 * Serves the sightline page by having the inherited respond render the /sightline view with an
 * empty model.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.compatibility.ComponentMap;

class SightlineServlet extends JSPBaseServlet {

	private static final long serialVersionUID = 0L;

	SightlineServlet(ComponentMap components) {
		super(components);
	}
	
	/**
	 * No request parameters are read, so every GET gets the same page.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		respond(resp, "/sightline", new HashMap<>());
	}

}
