/*
 * Routes each client HTTP request by its third path segment to a ClientRequestHandler method,
 * after AdminService initializes the request properties. Most handlers write straight to the
 * response and the method returns null; the data and finish-activate handlers return a Pair, which
 * is passed back to the caller.
 */
package org.welvavio.offline;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.request.IRequestDispatcher;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientRequestDispatcher implements IRequestDispatcher {

	@Autowired
	private AdminService admin;
	@Autowired
	private ClientRequestHandler clientHandler;

	public ClientRequestDispatcher() {}

	/**
	 * Used outside Spring injection; AdminService is taken from the component map.
	 */
	public ClientRequestDispatcher(ComponentMap map, ClientRequestHandler handler) {
		admin = map.get(AdminService.class);
		clientHandler = handler;
	}

	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest req, HttpServletResponse resp) {
		admin.initRequestProperties(req, null);
		String uri = req.getRequestURI();
		String method = req.getMethod();
		// Splitting a URI such as /a/start-activate/42 gives ["", "a", "start-activate", "42"], so
		// tokens[2] names the action and tokens[3] the client id. Fewer segments or an unknown
		// name leave action at -1, so no handler is called.
		String[] tokens = uri.split("/");
		
		int action = -1;
		
		switch(tokens.length > 2 ? tokens[2] : "") {
		case "data" : action = 2; break;
		case "start-activate" : action = 7; break;
		case "finish-activate" : action = 8; break;
		case "deactivate" : action = 10; break;
		case "tiles" : action = 1; break;
		case "tile-delete" : action = 6; break;
		case "download" : action = 3; break;
		case "downloads-cancel" : action = 5; break;
		case "coverage" : action = 4; break;
		case "sync" : action = 9; break;
		case "apistatus" : action = 0; break;
		}	
		switch(action) {
			case 0 : clientHandler.getAPIStatus(resp); break;
			case 1 : clientHandler.handleTileCoverageRequest(resp, RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json"))); break;
			case 2 : return clientHandler.handleDataRequest(RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("state"))); 
			case 3 :
				// GET checks download status; any other method starts the download described by
				// the json and id parameters.
				if("GET".equals(method)) {
					clientHandler.handleCheckDownloadRequest(resp);
				} else {
					clientHandler.handleStartDownloadRequest(resp, RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json")), req.getParameter("id"));					
				}
				break;
			case 4 : clientHandler.handleCoverageRequest(resp); break;
			case 5 : clientHandler.handleCancelDownloads(resp); break;
			case 6 : clientHandler.handleDeleteTileRequest(resp, RuntimeProperties.getJSONProvider().getJSONObject(req.getParameter("json"))); break;
			case 7 :
				try {
					// A missing or non-numeric client id gets a 404; an IOException while sending
					// any of these responses is ignored.
					if(tokens.length < 4) { resp.sendError(404, "invalid client"); return null; }
					int clientid = -1;
					try {
						clientid = Integer.parseInt(tokens[3]);
					} catch(NumberFormatException e) {
						resp.sendError(404, "invalid client");
						return null;
					}
					clientHandler.startActivation(resp, req.getSession(true), clientid);
				} catch (IOException e) { }
				break;
			case 8 :
				return clientHandler.activateClient(resp, req.getSession(true), req.getParameter("code"), req.getParameter("name")); 
			case 9: clientHandler.syncClient(resp); break;
			case 10: clientHandler.deactivateClient(resp, req.getParameter("id")); break;
		}
		return null;
	}

}
