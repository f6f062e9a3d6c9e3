/*
 * Routes elevation-related HTTP requests to one ElevationHandler method, chosen by the third
 * "/"-separated token of the request URI. Query parameters, and for tiles the remaining path
 * tokens, are parsed into the handler's arguments. The handler writes the reply straight to the
 * response, so dispatch itself returns no view.
 */
package org.welvavio.common.dem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.IRequestDispatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DEMRequestDispatcher implements IRequestDispatcher {

	@Autowired
	private ElevationHandler elevationHandler;

  public DEMRequestDispatcher() {}

  public DEMRequestDispatcher(ElevationHandler elevationHandler) {
    this.elevationHandler = elevationHandler;
  }

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest req, HttpServletResponse res) {
		// A URI such as "/x/sunpoint" splits into ["", "x", "sunpoint"], so index 2 holds the
		// action name; a URI with fewer tokens throws ArrayIndexOutOfBoundsException here.
		String[] urlToks = req.getRequestURI().split("/");
    // An unmatched action writes nothing to the response and still returns null.
    switch(urlToks[2]) {
      case "sunpoint":
        elevationHandler.handleSunpointRequest(res, req.getParameter("ll"));
        break;
      case "grossstats":
        elevationHandler.handleGrossStatRequest(res, RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json")));
        break;
      case "visible":
        String start = req.getParameter("start");
        // A missing or empty start parameter becomes 0 before parsing.
        if (start == null || start.length() == 0) start = "0";
        elevationHandler.handleVisiblePointRequest(res, req.getParameter("ll"), Double.parseDouble(req.getParameter("e")), Integer.parseInt(start));
        break;
      case "pointstats":
        elevationHandler.handleDEMRequest(res, RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json")));
        break;
      case "viewtile":
        // Path tokens 3 to 5 become integers, for example "/x/viewtile/12/654/1583.png" gives 12,
        // 654 and 1583. A non-numeric token or parameter throws NumberFormatException.
        elevationHandler.handleSightlineTileRequest(res, Integer.parseInt(urlToks[3]), Integer.parseInt(urlToks[4]), Integer.parseInt(urlToks[5].replaceAll(".png","")), req.getParameter("location"), Integer.parseInt(req.getParameter("alt")), req.getParameter("texture"), Integer.parseInt(req.getParameter("q")));
        break;
      case "viewid":
        elevationHandler.handleSightlineIdentifyRequest(res, req.getParameter("ll"), Integer.parseInt(req.getParameter("e")), req.getParameter("lookat"));
        break;

    }
    // Null is returned because each handler has already written its output to the response.
    return null;
	}

}
