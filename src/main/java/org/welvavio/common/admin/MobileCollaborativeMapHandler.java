/*
 * Extends the downstream map handler with state from an app presenter given through
 * setMainPresenter. Each show request runs the parent hook, then copies the presenter's 'appstate'
 * and 'preload' objects into the model. The collaborative-map web view later replaces 'preload'
 * itself, so only the plain map page keeps the presenter's copy.
 */
package org.welvavio.common.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.presenter.MainPresenter;

public class MobileCollaborativeMapHandler extends DownstreamCollaborativeMapHandler {

	private MainPresenter mainPresenter;

	MobileCollaborativeMapHandler() {
		super();
	}

	public MobileCollaborativeMapHandler(ComponentMap map) {
		super(map);
	}

	public void setMainPresenter(MainPresenter mainPresenter) {
		this.mainPresenter = mainPresenter;
	}

	protected void handleShowMapRequestCallback(HttpServletRequest request, Map<String, Object> model, CollaborativeMap map) {
		super.handleShowMapRequestCallback(request, model, map);
		if (mainPresenter != null) {
			IJSONObject appState = mainPresenter.getAppState();
			if (appState != null) {
				model.put("appstate", appState.getJSONObject("appstate"));
				model.put("preload", appState.getJSONObject("preload"));
			}
		}
	}

	@Override
	public void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap collabMap) {
		synchronized(clientProvider != null ? clientProvider : this) {
			collabMap.setState(AccountObject.State.PENDING);
		}
	}
}
