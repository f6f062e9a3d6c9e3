/*
 * Sends two fixed image URIs to the imagery handler: svgpath.png as a pattern request and svg.png
 * as a path request with path, color and weight. For any other URI this method writes nothing.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

class ImageryServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;
	private ImageryHandler imageryResponder;
	
	ImageryServlet(ImageryHandler responder) {
		this.imageryResponder = responder;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if ("/resource/imagery/svgpath.png".equals(req.getRequestURI())) {
			imageryResponder.handleSVGPatternRequest(resp, req.getParameter("pattern"));
		}  else if ("/resource/imagery/svg.png".equals(req.getRequestURI())) {
			// weight goes through Integer.parseInt, so a missing or non-numeric value throws
			// NumberFormatException before the handler is called.
			imageryResponder.handleSVGPathRequest(resp, req.getParameter("path"), req.getParameter("color"), Integer.parseInt(req.getParameter("weight")));
		}
	}
}
