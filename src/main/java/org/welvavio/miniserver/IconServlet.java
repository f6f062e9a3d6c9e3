/*
 * Serves icons by passing the "cfg" parameter to the imagery handler. The scale is 2 for an
 * instance built with hidpi and 1 otherwise, fixed when the servlet is constructed.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

class IconServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;
	private boolean hidpi = false;	
	private ImageryHandler imageryResponder;
	
	IconServlet(ImageryHandler responder, boolean hidpi) {
		this.imageryResponder = responder;
		this.hidpi = hidpi;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String cfg = req.getParameter("cfg");
		imageryResponder.handleIconRequest(resp, cfg, hidpi ? 2 : 1);
	}
}
