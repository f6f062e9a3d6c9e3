/*
 * Parses tile coordinates from the URL path and passes them, with the layers and dark mode query
 * parameters, to the shared ImageryHandler.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

public class TileServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;
	private ImageryHandler imageryResponder;
	
	public TileServlet(ImageryHandler imageryResponder) {
		this.imageryResponder = imageryResponder;
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String[] pathParts = req.getRequestURI().split("/");
		String type = pathParts[2];
		int z = Integer.parseInt(pathParts[3]);
		int x = Integer.parseInt(pathParts[4]);
		String yinfo = pathParts[5];
		yinfo = yinfo.replaceAll(".png", "");
		boolean isHighDensity;
		// The @2x marker must follow at least one character, since index 0 does not count. 1583@2x
		// yields y 1583 with high density.
		if(yinfo.indexOf("@2x") > 0) { 
			yinfo = yinfo.replace("@2x", ""); 
			isHighDensity = true;
		} else {
			isHighDensity = false;
		}
		int y = Integer.parseInt(yinfo);
		
		String layers = req.getParameter("layers");
		boolean darkMode = "true".equals(req.getParameter("ctdarkmode"));
		
		// Scale is always 1, and darkMode is true only for ctdarkmode=true exactly.
		imageryResponder.handleTileRequest(req, resp, type, layers, darkMode, z, x, y, 1F, isHighDensity);
	}

}
