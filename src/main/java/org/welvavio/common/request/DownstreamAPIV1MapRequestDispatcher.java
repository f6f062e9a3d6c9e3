/*
 * After the parent V1 map dispatcher answers a get-since request, the current tenant's map id is
 * registered with the API client provider for an active-map check.
 */
package org.welvavio.common.request;

import javax.servlet.http.HttpServletResponse;

import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV1MapRequestDispatcher extends APIV1MapRequestDispatcher {

	/**
	 * Optional for injection, so handleGetSinceRequest checks it for null.
	 */
	@Autowired(required=false) IAPIClientProvider clientProvider;
	
	public DownstreamAPIV1MapRequestDispatcher() {}
	
	public DownstreamAPIV1MapRequestDispatcher(ComponentMap components) {
		super(components);
		this.clientProvider = components.get(IAPIClientProvider.class);
	}
	
	@Override
	public void handleGetSinceRequest(HttpServletResponse response, Long since) {
		super.handleGetSinceRequest(response, since);
		String mapId = RequestProperties.getTenant();
		// Registration is skipped when there is no provider or no tenant on this thread.
		if (clientProvider != null && mapId != null) {
			clientProvider.registerActiveMapCheck(mapId);
		}
	}
}
