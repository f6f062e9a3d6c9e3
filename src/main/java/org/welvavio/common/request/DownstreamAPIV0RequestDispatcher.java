/*
 * Extends the V0 request dispatcher so that bookmarking, password map auth and some geodata types
 * are forwarded to a remote API through IAPIClientProvider instead of being answered locally.
 * Bookmark and auth both POST to /api/v1/mapauth and, on success, resync the acting account. The
 * helper methods return a Pair whose first element is an error message and whose second is the
 * response JSON, and a null message means success. admin.initRequestProperties runs before the
 * acting account is read from RequestProperties.
 */
package org.welvavio.common.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV0RequestDispatcher extends APIV0RequestDispatcher {

	/**
	 * Required injection here, unlike the optional client provider in the map dispatchers.
	 */
	@Autowired
	protected IAPIClientProvider apiClientProvider;

	public DownstreamAPIV0RequestDispatcher () {}
	public DownstreamAPIV0RequestDispatcher (ComponentMap components, APIV0MapRequestDispatcher mapDispatcher) {
		super(components, mapDispatcher);
		this.apiClientProvider = components.get(IAPIClientProvider.class);
	}

	@Override
	protected Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response, String type) {
		// A bookmark request writes its own response, and this method then returns null; every
		// other type gets the parent's result.
		if ("bookmark".equals(type)) {
			handleBookmarkMapRequest(request, response);
		} else {
			return super.dispatch(request, response, type);
		}
		return null;
	}
	
	public void handleBookmarkMapRequest(HttpServletRequest request, HttpServletResponse response) {
		// The "json" parameter must hold a "properties" object, and the map id is read from inside
		// it.
		IJSONObject requestJSON = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		requestJSON = requestJSON.getJSONObject("properties");
		// This must come before the helper call, which reads the acting account from
		// RequestProperties.
		admin.initRequestProperties(request, null);
		// A null account id and a null access code make the helper use the acting account's id and
		// send no code.
		Pair<String, IJSONObject> result =  handleBookmarkMapRequest(null, requestJSON.getString("mapId"), null);
		// A null error writes the remote JSON; otherwise the message is returned with status 500.
		if (result.getFirst() == null) {
			respondJSON(response, result.getSecond());
		} else {
			respondJSONError(response, 500, result.getFirst());
		}
	}

	public Pair<String, IJSONObject> handleBookmarkMapRequest(String accountId, String mapId, String genericAccessCode) {
		try {
			IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
			request.put("mapId", mapId);
			// With no usable account id and no acting account, the method fails without a network
			// call. For example, accountId "" with no session account gives the error pair.
			if ((accountId == null || accountId.length() <= 0) && RequestProperties.getActingAccount() == null) {
				return new Pair<String, IJSONObject>("No permissions or map not found", null);
			}
			// A null or empty accountId falls back to the acting account's id.
			request.put("accountId", accountId == null || accountId.length() <= 0 ? RequestProperties.getActingAccount().getId() : accountId);
			// The code field is sent only when it is non-empty.
			if (genericAccessCode != null && genericAccessCode.length() > 0) {
				request.put("code", genericAccessCode);
			}
			IJSONObject response = apiClientProvider.request("POST", "/api/v1/mapauth", request);
			// A null remote response drops through to the generic error at the end.
			if (response != null) {
				apiClientProvider.syncAccount(RequestProperties.getActingAccount());
				return new Pair<String, IJSONObject>(null, response);
			}
		} catch (NetworkFailureException e) {
			return new Pair<String, IJSONObject>(e.getMessage(), null);
		}
		return new Pair<String, IJSONObject>("No permissions or map not found", null);
	}
	
	/**
	 * POSTs type and create=true to the map's access-code endpoint. For example, mapId "abc" gives
	 * "/api/v1/map/abc/AccessCode". It uses the same error/response Pair convention as the
	 * bookmark helper.
	 */
	public Pair<String, IJSONObject> handleGenerateAccessCode(String mapId, int type){
		try {
			String requestURL = "/api/v1/map/"+mapId+"/AccessCode";
			IJSONObject httpBody = RuntimeProperties.getJSONProvider().getJSONObject();			
			httpBody.put("type",type);
			httpBody.put("create", true);
			IJSONObject response = apiClientProvider.request("POST", requestURL, httpBody);
			if (response != null) {
			  return new Pair<String, IJSONObject>(null, response);	
			}
		} catch (NetworkFailureException e) {
			return new Pair<String, IJSONObject>(e.getMessage(), null);
		}
		return new Pair<String, IJSONObject>("Unable to generate Access Code", null);
	}
	
	@Override
	public void handleAuthMapRequest(HttpServletRequest request, HttpServletResponse response) {
		IJSONObject requestJSON = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		String tid = requestJSON.getString("tid");
		
		admin.initRequestProperties(request, null);
		UserAccount acct = RequestProperties.getActingAccount();
		if (acct != null) {
			IJSONObject postData = RuntimeProperties.getJSONProvider().getJSONObject();
			postData.put("mapId", requestJSON.getString("tid"));
			postData.put("accountId", acct.getId());
			postData.put("code", requestJSON.getString("password"));
			try {
				IJSONObject responseJSON = apiClientProvider.request("POST", "/api/v1/mapauth", postData);
				// Success requires a "type" in the response. That integer becomes the session
				// permission level for tid after the account is resynced.
				if (responseJSON != null && responseJSON.has("type", true)) {
					int type = responseJSON.getInteger("type");
					apiClientProvider.syncAccount(RequestProperties.getActingAccount());
					admin.initPermissions(request.getSession(true), tid, type);
					respondJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendJSONError(response, e.getMessage());
				return;
			}
		}
		
		// Reached when there is no acting account or the remote reply has no type.
		sendJSONError(response, "Invalid password or map not found");
	}

	@Override
	protected void handleGeodataRequest(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		// Takes the fifth "/"-separated segment. "/api/v0/geodata/weather/x" splits into "",
		// "api", "v0", "geodata", "weather", so index 4 is "weather". A URI with fewer segments
		// throws ArrayIndexOutOfBoundsException.
		String geodataType = uri.split("/")[4];
		
		// The listed types are forwarded with the request's own method and URI; every other type
		// is handled by the parent.
		if ("forecast".equals(geodataType) || "snotel".equals(geodataType) || "water".equals(geodataType) || 
				"weather".equals(geodataType) || "parcel".equals(geodataType) || "structure".equals(geodataType) || "avalanche".equals(geodataType) || "sharedLocations".equals(geodataType)) {
			admin.initRequestProperties(request, null);
			IJSONObject requestJSON = null;
			// The JSON body is optional and stays null when the parameter is absent.
			if (request.getParameter("json") != null) {
				requestJSON = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
			}
			try {
				IJSONObject remoteResponse = apiClientProvider.request(request.getMethod(), uri, requestJSON);
				respondJSON(response, remoteResponse);
			} catch (NetworkFailureException e) {
				// A network failure is answered with 503 rather than an exception.
				respondJSONError(response, 503, "unable to make network request");
			}
		} else {
			super.handleGeodataRequest(request, response);
		}
	}

}
