/*
 * Forwards an address lookup to the upstream API as a GET and writes the JSON result back to the
 * servlet response. It answers 503 when no result comes back or the connection fails. The client
 * comes from Spring injection or from a component map.
 */
package org.welvavio.offline;

import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamGeoHandler extends BaseRequestHandler {
	@Autowired
	private IAPIClientProvider apiClientProvider;

	public DownstreamGeoHandler() {}

	public DownstreamGeoHandler(ComponentMap componentMap) {
		// The map entry must be a concrete APIClientProvider, or this cast throws
		// ClassCastException.
		this.apiClientProvider = (APIClientProvider) componentMap.get(IAPIClientProvider.class);
	}

	public void handleAddressRequest(HttpServletResponse response, IJSONObject requestJson) {
		try {
			IJSONObject res = apiClientProvider.request("GET", "/api/v1/geo/address", requestJson);
			// A null result counts as a failure, so it gets a generic 503 message rather than an
			// empty body.
			if (res == null) {
				respondJSONError(response, 503, "error or unable to connect");
			} else {
				respondJSON(response, res);
			}
		} catch (NetworkFailureException nfe) {
			respondJSONError(response, 503, "unable to connect to " + RuntimeProperties.getUpstreamServer());
		}
	}
}
