package org.welvavio.common.admin;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.UserDataService;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.offline.NetworkInformation;

/**
 * The app's own routes for the map page (bodies as the "json" parameter):
 * <ul>
 * <li>POST /api/v1/app/view, /api/v1/app/draft: keep the page's view, or the unsaved map's
 * objects, for the next start; {url} of the open map's page.</li>
 * <li>GET /api/v1/app/map: the open map ({draftMode, mapId, mapTitle, accountId}).</li>
 * <li>GET /api/v1/app/network: {online, offlineForced, canMakeTileRequest, satellite}.</li>
 * <li>GET /api/v1/app/location: the location tasks' status; POST /api/v1/app/location/{action}
 * starts or stops one (follow-start, follow-stop, navigation-start, navigation-stop,
 * marker-start, marker-cancel, sharing-start, sharing-stop, recording-change, recording-stop,
 * permission-granted).</li>
 * <li>POST /api/v1/app/media ({camera, multiple}): lets the user take or pick photos, through
 * the screen registered with registerCaptureMediaCallback; {ids, count}.</li>
 * </ul>
 */
@Singleton
public class MobileRequestHandler {

	/**
	 * The screen that takes or picks photos for the page.
	 */
	public interface CaptureMedia {
		/**
		 * Blocks until the user is done; the new media ids and how many items were chosen.
		 */
		Pair<List<String>, Integer> captureMedia(boolean openCamera, boolean multiple) throws Exception;
	}

	private final MobileImageryHandler imageryHandler;
	private final UserDataService userDataService;
	private final OpenMapOptionsService openMapOptionsService;
	private final GpsService gpsService;
	private final NetworkInformation network;
	private volatile CaptureMedia captureMedia;

	@Inject
	public MobileRequestHandler(RequestDispatcher dispatcher, MobileImageryHandler imageryHandler, UserDataService userDataService,
			OpenMapOptionsService openMapOptionsService, GpsService gpsService, NetworkInformation network) {
		this.imageryHandler = imageryHandler;
		this.userDataService = userDataService;
		this.openMapOptionsService = openMapOptionsService;
		this.gpsService = gpsService;
		this.network = network;

		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/app/view", (params, body, account) -> url(openMapOptionsService.saveViewConfig(body)));
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/app/draft", (params, body, account) -> url(openMapOptionsService.saveDraftConfig(body)));
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/app/map", (params, body, account) -> openMapOptionsService.getCurrentMapState());
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/app/network", (params, body, account) -> getNetworkStatus());
		dispatcher.registerAPIHandler(HttpMethod.GET, "/api/v1/app/location", (params, body, account) -> gpsService.getStatus());
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/app/location/{action}", (params, body, account) -> handleLocationRequest(params.get("action"), body));
		dispatcher.registerAPIHandler(HttpMethod.POST, "/api/v1/app/media", (params, body, account) -> handleCaptureMediaRequest(body));
	}

	/**
	 * The screen that handles photo requests from now on (the last one registered).
	 */
	public void registerCaptureMediaCallback(CaptureMedia captureMedia) {
		this.captureMedia = captureMedia;
	}

	private static IJSONObject url(String url) {
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("url", url);
		return result;
	}

	private IJSONObject getNetworkStatus() {
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("online", !network.isOffline());
		result.put("offlineForced", network.isOfflineForced());
		result.put("canMakeTileRequest", network.canMakeTileRequest());
		result.put("satellite", network.isSatellite());
		return result;
	}

	private IJSONObject handleLocationRequest(String action, IJSONObject body) throws HandlerStatusException {
		switch (action) {
			case "follow-start": gpsService.locationStartFollow(); break;
			case "follow-stop": gpsService.locationStopFollow(); break;
			case "navigation-start": gpsService.navigationStart(body); break;
			case "navigation-stop": gpsService.navigationStop(); break;
			case "marker-start": gpsService.createMarkerStart(); break;
			case "marker-cancel": gpsService.createMarkerCancel(); break;
			case "sharing-start": gpsService.sharingStart(body); break;
			case "sharing-stop": gpsService.sharingStop(); break;
			case "recording-change": gpsService.recordingChange(body); break;
			case "recording-stop": gpsService.recordingStop(body); break;
			case "permission-granted": gpsService.locationPermissionGranted(body); break;
			default: throw new HandlerStatusException(404, "Unknown location action " + action);
		}
		return gpsService.getStatus();
	}

	private IJSONObject handleCaptureMediaRequest(IJSONObject body) throws HandlerStatusException {
		CaptureMedia capture = captureMedia;
		if (capture == null) throw new HandlerStatusException(503, "Photos can't be taken now");
		Pair<List<String>, Integer> captured;
		try {
			captured = capture.captureMedia(body != null && body.getBoolean("camera", false), body != null && body.getBoolean("multiple", false));
		} catch (Exception e) {
			throw new HandlerStatusException(500, String.valueOf(e.getMessage()));
		}
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("ids", RuntimeProperties.getJSONProvider().getJSONArray(captured.getFirst().toArray(new String[0])));
		result.put("count", captured.getSecond());
		return result;
	}
}
