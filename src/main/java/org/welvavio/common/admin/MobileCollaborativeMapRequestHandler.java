/*
 * Extends the shared map handler for the app by post-processing the ViewAndModel that each parent
 * show method returns. OpenMapOptions are read fresh on every request, and putAppState parses the
 * saved view string into JSON for the page. For collaborative maps it also drives the
 * APIClientProvider: it either syncs inline while holding that object's monitor, or only registers
 * the map and wakes the sync thread. Sync failures are logged and the page is still returned.
 */
package org.welvavio.common.admin;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.dispatch.ViewAndModel;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.model.OpenMapOptions;
import org.welvavio.mobile.service.OpenMapOptionsService;

/**
 * The map pages of the app. A page starts with the app's state for it: the view last saved for
 * the open map ("appstate") and, on the unsaved map, the draft's objects ("preload"). Showing a
 * saved map syncs it first when it has never been synced here, else tells the sync to keep it
 * current while it is shown.
 */
@Singleton
public class MobileCollaborativeMapRequestHandler extends CollaborativeMapRequestHandler {
	private final APIClientProvider api;
	private final OpenMapOptionsService openMapOptionsService;

	@Inject
	public MobileCollaborativeMapRequestHandler(ICommonDAO dao, DownstreamAdminService admin, RequestDispatcher dispatcher,
			Provider<ImporterExporter> importExportProvider, APIClientProvider api, MapObjectService mapObjectService,
			OpenMapOptionsService openMapOptionsService, DownstreamTemporaryDataService temporaryDataService) {
		super(dao, admin, dispatcher, importExportProvider, mapObjectService, temporaryDataService);
		this.api = api;
		this.openMapOptionsService = openMapOptionsService;
	}

	/**
	 * A null view means nothing was saved. In that case no key is added, and any "appstate"
	 * already in the model stays.
	 */
	private void putAppState(ViewAndModel vm, OpenMapOptions options) {
		String view = options.getViewConfig(dao);
		if (view != null) vm.put("appstate", RuntimeProperties.getJSONProvider().getJSONObject(view));
	}

	@Override
	public ViewAndModel processShowMapRequest(CTRequest request) {
		ViewAndModel vm = super.processShowMapRequest(request);
		OpenMapOptions options = openMapOptionsService.getOpenMapOptions();
		// When the draft mode is SAVED, neither app state nor draft objects are added.
		if (options.getDraftMode() != OpenMapOptions.DraftMode.SAVED) {
			putAppState(vm, options);
			String draft = options.getDraftState(dao);
			// A "preload" that the parent already put wins. Otherwise the draft string is parsed
			// and wrapped as {"state": parsed draft}.
			if (draft != null && !vm.getModel().containsKey("preload")) {
				IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
				preload.put("state", RuntimeProperties.getJSONProvider().getJSONObject(draft));
				vm.put("preload", preload);
			}
		}
		return vm;
	}

	@Override
	public ViewAndModel processShowCollabMapRequest(CTRequest request, UserAccount userAccount, String mapId) throws HandlerStatusException {
		ViewAndModel vm = super.processShowCollabMapRequest(request, userAccount, mapId);
		// Relies on the parent's model holding the map under "tenant".
		CollaborativeMap map = (CollaborativeMap) vm.getModel().get("tenant");
		// PENDING maps skip both the inline sync and the sync-thread notice.
		if (map.getState() != AccountObject.State.PENDING) {
			try {
				if (map.getState() == AccountObject.State.UNSYNCED || map.getLastSync() == null) {
					// Locking on api serializes this blocking sync with any other code that locks
					// the same APIClientProvider.
					synchronized (api) {
						api.syncMap(map, false);
					}
				} else {
					api.registerActiveMapCheck(map.getId());
					api.notifySyncThread();
				}
			} catch (RuntimeException e) {
				logger.e("Unable to sync map " + map.getId() + " on opening it", e);
			}
		}
		OpenMapOptions options = openMapOptionsService.getOpenMapOptions();
		// App state is added only when this map's id equals the id in the open-map options.
		if (map.getId().equals(options.getId())) putAppState(vm, options);
		return vm;
	}
}
