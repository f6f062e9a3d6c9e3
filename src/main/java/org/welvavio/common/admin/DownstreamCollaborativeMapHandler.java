/*
 * Adds syncing through an optional API client to the collaborative map flow. New maps are marked
 * PENDING on creation, and show requests skip pending maps. Other maps sync at once when a user is
 * acting and the map is unsynced or never synced; otherwise they are queued for the background
 * sync thread.
 */
package org.welvavio.common.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamCollaborativeMapHandler extends CollaborativeMapHandler {

	/**
	 * Optional; when absent, the show hook does nothing.
	 */
	@Autowired(required = false)
	IAPIClientProvider clientProvider;

	DownstreamCollaborativeMapHandler() {
		super();
	}

	public DownstreamCollaborativeMapHandler(ComponentMap map) {
		super(map);
		this.clientProvider = map.get(IAPIClientProvider.class);
	}

	@Override
	protected void handleShowMapRequestCallback(HttpServletRequest request, Map<String, Object> model, CollaborativeMap map) {
		if (map == null || map.getState() == AccountObject.State.PENDING) {
			return;
		} else if (clientProvider == null) {
			return;
		} else if (RequestProperties.getActingAccount() != null && (map.getState() == AccountObject.State.UNSYNCED || map.getLastSync() == null)) {
			// sync on entry when the map is unsynced or has never been synced
			synchronized(clientProvider) {
				// The sync runs inside the request while holding the provider's lock, so
				// concurrent entries to unsynced maps wait on each other.
				clientProvider.syncMap(map, false);
			}
		} else {
			clientProvider.registerActiveMapCheck(map.getCode());
			clientProvider.notifySyncThread();
		}
	}

	@Override
	public void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap collabMap) {
		synchronized(clientProvider != null ? clientProvider : this) {
			collabMap.setState(AccountObject.State.PENDING);
		}
	}
}
