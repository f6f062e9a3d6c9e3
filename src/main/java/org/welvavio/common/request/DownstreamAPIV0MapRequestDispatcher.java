/*
 * Adds two map paths to the V0 map dispatcher, served through the injected API client provider.
 * "sync" is handled only here: a pending map is pushed, any other map is synced, and on success
 * session permissions are granted. "admin" first applies edits to a pending map through
 * updateAdmin and then still goes on to the parent dispatch. Both handlers load the map for the
 * current thread's tenant from RequestProperties, so the tenant must be set before dispatch runs.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV0MapRequestDispatcher extends APIV0MapRequestDispatcher {

	/**
	 * Optional for Spring injection; the ComponentMap constructor fills it from the component map
	 * instead.
	 */
	@Autowired(required=false) IAPIClientProvider clientProvider;
	
	public DownstreamAPIV0MapRequestDispatcher() {}
	public DownstreamAPIV0MapRequestDispatcher(ComponentMap components) {
		super(components);
		this.clientProvider = components.get(IAPIClientProvider.class);
	}
	
	@Override
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String mapId, String path, String id, IJSONObject data) {
		// "sync" ends here and never reaches the parent dispatch.
		if ("sync".equals(path)) {
			handleSyncMapRequest(request, response);
		} else {
			// updateAdmin runs before the parent dispatch, not instead of it, and the parent still
			// receives the same "admin" path.
			if ("admin".equals(path)) {
				updateAdmin(request, response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")), mapId);
			}
			super.dispatch(request, response, method, mapId, path, id, data);
		}
	}

	public void handleSyncMapRequest(HttpServletRequest request, HttpServletResponse response) {
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		boolean success;
		// A pending map is pushed whole; the returned map replaces the local reference, and a null
		// result counts as failure.
		if (map.getState() == AccountObject.State.PENDING) {
			map = clientProvider.pushPendingMap(map);
			if (map != null) {
				success = true;
			} else {
				success = false;
			}
		} else {
			try {
				// Any other state is synced with a false second argument; the value from get() is
				// the success flag, and an IOException counts as failure.
				success = clientProvider.syncMap(map, false).get();
			} catch (IOException e) {
				success = false;
			}
		}
    	if (success) {
    		// Permissions for the map's code come from authUser on the offline account and are
    		// stored in a session created if needed, before the GeoJSON reply is written.
    		admin.initPermissions(request.getSession(true), map.getCode(), map.authUser(dao.getOfflineAccount()));
    		respondJSON(response, map.toGeoJSON(false));
    	} else {
    		// A failed push or sync returns HTTP 400.
    		respondJSONError(response, 400, "error syncing map");    		
    	}
	}
		
    public void updateAdmin(HttpServletRequest request, HttpServletResponse response, IJSONObject requestJSON, String mapId) {
    	// only maps that are still pending can be updated; always update comments and description
    	CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
    	// A map that is no longer pending gets 401, and nothing is changed or saved.
    	if (map.getState() != AccountObject.State.PENDING) {
    		respondJSONError(response, 401, "Can only update maps that have not yet been synced");
    		return;
    	}
    	// The request JSON is parsed into a throwaway map so that only the fields copied below
    	// reach the stored map.
    	CollaborativeMap incoming = new CollaborativeMap();
    	incoming.fromJSONProperties(requestJSON);
    	map.setDescription(incoming.getDescription());
    	map.setComments(incoming.getComments());
    	// The config is copied only when the incoming map is locked. Unlocking just clears the
    	// flag and keeps the stored config and its cfgUpdated time.
    	if (incoming.isCfgLocked()) {
    		map.setCfgLocked(true);
    		map.setMapConfig(incoming.getMapConfig());
    		map.setCfgUpdated(System.currentTimeMillis());
    	} else {
    		map.setCfgLocked(false);
    	}
    	// The updated time is set on every successful edit, even when only the description or
    	// comments changed.
    	map.setUpdated(System.currentTimeMillis());
    	dao.saveAccountObject(map);
    	respondJSON(response, map.toJSONProperties());
	}

}
