package org.welvavio.common.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.IOExceptionable;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.events.AccountObjectSyncEvent;
import org.welvavio.common.events.AccountObjectSyncResult;
import org.welvavio.common.events.AccountObjectsSyncEvent;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.mapobject.DownstreamMapObjectService_Factory;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.MapMediaObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamSettingsProvider;
import org.welvavio.offline.NetworkInformation;

/**
 * The app's side of the backend: signs this device in, and keeps its account, maps and media in
 * step with the backend, in the foreground when asked and in the background through APISyncThread
 * (active maps, pending objects) and APIMediaSyncThread (media). Requests speak for the request's
 * acting account, else the signed-in one. What it asks of the backend:
 * <ul>
 * <li>POST /api/v1/activate {code, name}: the account a link code stands for, with its credential
 * (properties authId, authKey).</li>
 * <li>GET /api/v1/acct/{aid}/since/{time}: {timestamp, account, features: the account objects,
 * bookmarks (class UserAccountMapRel) and bookmarked maps changed after the time, ids: {class: every
 * id there is now}}.</li>
 * <li>POST /api/v1/acct/{aid}/{type} creates an object (a map with its "state", a
 * FeatureCollection) and answers it under the id the backend gives it; GET, POST and DELETE
 * /api/v1/acct/{aid}/{type}/{id} read, update and delete one.</li>
 * <li>GET /api/v1/map/{id}/since/{time}: {timestamp, state: the objects changed after the time, ids:
 * {class: every id on the map}}; POST and DELETE /api/v1/map/{id}/{type}/{oid} change one.</li>
 * <li>POST /api/v1/media/{id} (metadata), POST /api/v1/media/{id}/data {data: base64}, GET
 * /api/v1/media/{id}, and the signed GET /api/v1/media/{id}/data answering the file itself.</li>
 * </ul>
 * A map's local changes are those saved after the local time its last push started (setting
 * "map_pushed_" + id); objects a pull saved are not pushed back. Objects made on this device
 * (PENDING) get the backend's ids when pushed, announced as MapIdChangeEvent and
 * AccountObjectIdChangeEvent.
 */
@Singleton
public class APIClientProvider implements IAPIClientProvider {

	/** Sync work was asked for while this device is not signed in. */
	public static class NotActivatedException extends RuntimeException {
		public NotActivatedException() {
			super("This device is not signed in");
		}
	}

	/** How long a map stays active after its last registerActiveMapCheck. */
	static final long ACTIVE_MAP_WINDOW = TimeUnit.MINUTES.toMillis(2);
	static final String MAP_PUSHED_KEY = "map_pushed_";
	static final int SATELLITE_TIMEOUT_MS = 120000;
	/** The pending types pushPendingSyncItems pushes, folders first as the others name them. */
	static final String[] PUSHED_TYPES = {"UserFolder", "UserLayer", "Icon", "PDFLink", "ShortLink", "UserGeoImage", "TrackableDevice", "TrackableFeed", "TrackableAccessUrl"};
	/** The types whose objects may sit in a folder. */
	static final String[] FOLDERED_TYPES = {"CollaborativeMap", "UserTrack", "PDFLink", "UserLayer", "Icon", "UserGeoImage", "UserFolder"};

	private final SQLiteDAO dao;
	private final MapObjectService<?> mapObjectService;
	private AccountObjectManager accountObjectManager;
	private AdminService adminService;
	private Provider<CollaborativeMapService> collaborativeMapService;
	private UserTrackService userTrackService;
	private MaxZoomTreeProvider maxZoomTreeProvider;
	/** Kept for the older wiring; map objects go through the map-object service. */
	private DataManager dataManager;
	private final DownstreamServerInfo serverInfo;
	private final DownstreamBackendMediaService backendMediaService;
	private final NetworkInformation networkInfo;
	private final EventDispatcher eventDispatcher;
	private final ILogger logger;
	private final APIClient client;
	private final APISyncThread syncThread;
	private final APIMediaSyncThread mediaSyncThread;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "APIObjectSync");
		thread.setDaemon(true);
		return thread;
	});

	/** Map ids by the time they were last shown. */
	private final Map<String, Long> activeMaps = new ConcurrentHashMap<>();
	/** Per map, the objects its last pull saved, by id, with the time they were saved at. */
	private final Map<String, Map<String, Long>> pulledObjects = new ConcurrentHashMap<>();
	/** The backend ids of pushed objects, by the ids they were made with. */
	private final Map<String, String> pushedIds = new ConcurrentHashMap<>();
	private final Map<String, Object> mediaLocks = new ConcurrentHashMap<>();
	private volatile int status;
	private volatile String statusMessage = "";

	@Inject
	public APIClientProvider(SQLiteDAO dao, DownstreamMapObjectService mapObjectService, AccountObjectManager accountObjectManager,
			DownstreamAdminService adminService, Provider<CollaborativeMapService> collaborativeMapService, UserTrackService userTrackService,
			MaxZoomTreeProvider maxZoomTreeProvider, DownstreamServerInfo serverInfo, DownstreamBackendMediaService backendMediaService,
			DownstreamSettingsProvider settingsProvider, NetworkInformation networkInfo, EventDispatcher eventDispatcher, ILogFactory logFactory) {
		this.dao = dao;
		this.mapObjectService = mapObjectService;
		this.accountObjectManager = accountObjectManager;
		this.adminService = adminService;
		this.collaborativeMapService = collaborativeMapService;
		this.userTrackService = userTrackService;
		this.maxZoomTreeProvider = maxZoomTreeProvider;
		this.serverInfo = serverInfo;
		this.backendMediaService = backendMediaService;
		this.networkInfo = networkInfo;
		this.eventDispatcher = eventDispatcher;
		ILogger log = logFactory == null ? null : logFactory.getLogger(APIClientProvider.class);
		this.logger = log != null ? log : LogFactory.getLogger(APIClientProvider.class);
		this.client = new APIClient(networkInfo);
		if (backendMediaService != null) backendMediaService.setAPIClientProvider(this);

		syncThread = new APISyncThread(dao, this, userTrackService);
		syncThread.start();
		if (backendMediaService != null && settingsProvider != null) {
			mediaSyncThread = new APIMediaSyncThread(settingsProvider, networkInfo, dao, backendMediaService);
			mediaSyncThread.setApiClientProvider(this);
			mediaSyncThread.setDaemon(true);
			mediaSyncThread.start();
		} else {
			mediaSyncThread = null;
		}
	}

	/**
	 * For the older wiring: the services added to the map after this one come through the
	 * setters.
	 */
	public APIClientProvider(ComponentMap map) {
		this((SQLiteDAO) map.get(ICommonDAO.class), DownstreamMapObjectService_Factory.newInstance(map.get(ICommonDAO.class), null), null, null, null, null, null,
				(DownstreamServerInfo) map.get(ServerInfo.class), map.get(DownstreamBackendMediaService.class), map.get(DownstreamSettingsProvider.class),
				map.get(NetworkInformation.class), map.get(EventDispatcher.class), null);
	}

	public void setAccountObjectManager(AccountObjectManager accountObjectManager) {
		this.accountObjectManager = accountObjectManager;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void setDownstreamAdminService(DownstreamAdminService adminService) {
		this.adminService = adminService;
	}

	public void setCollaborativeMapService(CollaborativeMapService collaborativeMapService) {
		this.collaborativeMapService = () -> collaborativeMapService;
	}

	public void setUserTrackService(UserTrackService userTrackService) {
		this.userTrackService = userTrackService;
	}

	public void setMaxZoomTreeProvider(MaxZoomTreeProvider maxZoomTreeProvider) {
		this.maxZoomTreeProvider = maxZoomTreeProvider;
	}

	// Requests

	/** 0 while the backend answers; else -1 (unreachable) or the HTTP status of its last failure. */
	@Override
	public int getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @return the result, or null when the backend refused the request
	 */
	@Override
	public IJSONObject request(String verb, String path, IJSONObject body) throws NetworkFailureException {
		return request(verb, path, body, actingAccount());
	}

	public IJSONObject request(String verb, String path, IJSONObject body, UserAccount account) throws NetworkFailureException {
		Pair<Integer, IJSONObject> answer = send(account, verb, path, body, APIClient.DEFAULT_TIMEOUT_MS);
		if (answer.getFirst() >= 300) {
			logger.w(verb + " " + path + " answered " + answer.getFirst() + (answer.getSecond() != null ? " " + answer.getSecond().getString("message") : ""));
			return null;
		}
		return answer.getSecond();
	}

	/** As request, with a second, longer try over a satellite link. */
	public IJSONObject requestWithSatelliteRetry(String verb, String path, IJSONObject body) throws NetworkFailureException {
		try {
			return request(verb, path, body);
		} catch (NetworkFailureException e) {
			if (networkInfo == null || !networkInfo.isSatellite()) throw e;
			Pair<Integer, IJSONObject> answer = send(actingAccount(), verb, path, body, SATELLITE_TIMEOUT_MS);
			return answer.getFirst() >= 300 ? null : answer.getSecond();
		}
	}

	@Override
	public Pair<Integer, IJSONObject> requestWithoutErrorHandling(String verb, String path, IJSONObject body) throws NetworkFailureException {
		return send(actingAccount(), verb, path, body, APIClient.DEFAULT_TIMEOUT_MS);
	}

	public Pair<Integer, IJSONObject> requestWithoutErrorHandling(String verb, String path, IJSONObject body, int timeoutMs) throws NetworkFailureException {
		return send(actingAccount(), verb, path, body, timeoutMs);
	}

	/**
	 * The URL (server and path) and the query that sign a request for the acting account, for
	 * requests made without this client.
	 */
	@Override
	public Pair<String, StringBuilder> generateSignedAPIURL(String verb, String server, String path, IJSONObject json) {
		return new Pair<>(server + path, new StringBuilder(APIClient.signedParameters(actingAccount(), verb, path, json)));
	}

	private Pair<Integer, IJSONObject> send(UserAccount account, String verb, String path, IJSONObject body, int timeoutMs) throws NetworkFailureException {
		try {
			Pair<Integer, IJSONObject> answer = client.request(account, verb, path, body, timeoutMs);
			status = answer.getFirst() >= 500 ? answer.getFirst() : 0;
			statusMessage = status == 0 ? "" : "The server answered " + status;
			return answer;
		} catch (NetworkFailureException e) {
			status = -1;
			statusMessage = "Unable to reach " + RuntimeProperties.getUpstreamServer();
			throw e;
		}
	}

	private UserAccount actingAccount() {
		UserAccount account = RequestProperties.getActingAccount();
		// a thread keeps the account it last acted for, which may since have been signed out
		return account != null && dao.getAccountById(account.getId()) != null ? account : dao.getOfflineAccount();
	}

	private UserAccount signedInAccount() {
		UserAccount account = dao.getOfflineAccount();
		if (account == null) throw new NotActivatedException();
		return account;
	}

	// Account

	/**
	 * Signs this device in with a link code from the backend's activation page.
	 *
	 * @return the account, now this device's; null when the code is refused or the backend can't
	 * be reached
	 */
	public UserAccount linkAccount(String server, String code, String name) {
		IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
		body.put("code", code);
		body.put("name", name);
		try {
			Pair<Integer, IJSONObject> answer = client.request(server, null, "POST", "/api/v1/activate", body, APIClient.DEFAULT_TIMEOUT_MS);
			if (answer.getFirst() != 200 || answer.getSecond() == null) return null;
			UserAccount account = new UserAccount();
			account.fromGeoJSON(answer.getSecond());
			if (account.getId() == null || account.getAuthKey() == null) return null;
			dao.saveAccount(account, true);
			return dao.getOfflineAccount();
		} catch (NetworkFailureException e) {
			logger.w("Unable to link account: " + e.getMessage());
			return null;
		}
	}

	/** Brings the account up to date from its last sync on. */
	@Override
	public Pair<Boolean, Integer> syncAccount(UserAccount account) {
		return syncAccountSince(account, account.getLastSync());
	}

	@Override
	public boolean syncAccount(UserAccount account, Long lastSyncTime) {
		return syncAccountSince(account, lastSyncTime).getFirst();
	}

	/** Reads the whole account again. */
	public Pair<Boolean, Integer> syncAccountShallowSince0(UserAccount account) {
		return syncAccountSince(account, 0L);
	}

	/**
	 * @return whether it worked, with the backend's HTTP status (0 when it could not be reached)
	 */
	private synchronized Pair<Boolean, Integer> syncAccountSince(UserAccount account, Long since) {
		if (account == null) return new Pair<>(false, 0);
		long from = since == null ? 0 : since;
		Pair<Integer, IJSONObject> answer;
		try {
			answer = send(account, "GET", "/api/v1/acct/" + account.getId() + "/since/" + from, null, APIClient.DEFAULT_TIMEOUT_MS);
		} catch (NetworkFailureException e) {
			return new Pair<>(false, 0);
		}
		IJSONObject result = answer.getSecond();
		if (answer.getFirst() != 200 || result == null || result.getJSONObject("ids") == null) return new Pair<>(false, answer.getFirst());

		boolean mapsChanged = false;
		IJSONArray features = result.getJSONArray("features");
		for (int i = 0; features != null && i < features.size(); i++) {
			IJSONObject feature = features.getJSONObject(i);
			String type = feature.getJSONObject("properties").getString("class");
			if ("UserAccountMapRel".equals(type)) {
				UserAccountMapRel rel = new UserAccountMapRel();
				rel.fromGeoJSON(feature);
				if (account.getId().equals(rel.getAccountId())) rel.setAccount(account);
				dao.saveAccountRel(rel);
				mapsChanged = true;
				continue;
			}
			// a team the account is in, and the team's own account
			if ("UserAccountGroupRel".equals(type)) {
				UserAccountGroupRel rel = new UserAccountGroupRel();
				rel.fromGeoJSON(feature);
				dao.saveAccountRel(rel);
				continue;
			}
			if ("UserAccount".equals(type)) {
				UserAccount team = new UserAccount();
				team.fromGeoJSON(feature);
				dao.saveAccount(team, false);
				continue;
			}
			AccountObjectService<?, ?> service = service(type);
			if (service == null || !service.isSyncable()) continue;
			AccountObject object = dao.getAccountObject(service.getType(), feature.getString("id"));
			boolean isNew = object == null;
			if (isNew) object = service.create();
			object.fromGeoJSON(feature);
			if (account.getId().equals(object.getAccountId())) object.setAccount(account);
			// a map is complete once its objects are synced
			object.setState(object instanceof CollaborativeMap && isNew ? AccountObject.State.UNSYNCED
					: object instanceof CollaborativeMap ? object.getState() : AccountObject.State.SYNCED);
			dao.saveAccountObject(object, false);
			mapsChanged |= object instanceof CollaborativeMap;
		}

		// what the backend no longer has goes, except what was made here and not yet pushed
		IJSONObject ids = result.getJSONObject("ids");
		for (String type : ids.keySet()) {
			Set<String> current = new HashSet<>();
			for (Object id : ids.getJSONArray(type).toList()) current.add(String.valueOf(id));
			if ("UserAccountMapRel".equals(type)) {
				for (UserAccountMapRel rel : dao.getAccountRels(UserAccountMapRel.class, account)) {
					if (!current.contains(rel.getId())) {
						dao.deleteAccountRel(rel);
						mapsChanged = true;
					}
				}
				continue;
			}
			AccountObjectService<?, ?> service = service(type);
			if (service == null) continue;
			List<? extends AccountObject> local = "CollaborativeMap".equals(type) ? dao.getAccountObjects(CollaborativeMap.class)
					: dao.getAccountObjects(service.getType(), account);
			for (AccountObject object : local) {
				if (object.getState() == AccountObject.State.PENDING || current.contains(object.getId())) continue;
				if (object instanceof CollaborativeMap) {
					purgeMap((CollaborativeMap) object);
					mapsChanged = true;
				} else {
					dao.deleteAccountObject(object);
				}
			}
		}

		IJSONObject accountFeature = result.getJSONObject("account");
		if (accountFeature != null) account.fromGeoJSON(accountFeature);
		account.setLastSync(result.getLong("timestamp"));
		UserAccount offline = dao.getOfflineAccount();
		dao.saveAccount(account, offline != null && offline.getId().equals(account.getId()));
		if (from == 0 && maxZoomTreeProvider != null) {
			try {
				maxZoomTreeProvider.maybeUpdateZoomTrees();
			} catch (RuntimeException e) {
				logger.w("Unable to update the zoom trees", e);
			}
		}
		if (mapsChanged) post(new MapListChangedEvent());
		return new Pair<>(true, answer.getFirst());
	}

	/**
	 * Removes the account and everything this device holds for it: maps and their objects,
	 * bookmarks, media and account objects.
	 */
	@Override
	public synchronized void deleteAccount(UserAccount account) {
		for (CollaborativeMap map : dao.getAccountObjects(CollaborativeMap.class)) purgeMap(map);
		if (backendMediaService != null) {
			for (DownstreamBackendMediaObject media : dao.getGenericObjects(DownstreamBackendMediaObject.class)) {
				synchronized (getBackendMediaLock(media.getId())) {
					backendMediaService.deleteMedia(media.getId());
				}
			}
		}
		dao.deleteAccount(account);
		activeMaps.clear();
		pulledObjects.clear();
		post(new MapListChangedEvent());
	}

	private void purgeMap(CollaborativeMap map) {
		ClientState objects = mapObjectService.loadSince(map.getId(), Long.MIN_VALUE);
		for (String className : objects.getClassNames()) {
			for (MapObject object : objects.get(className)) dao.deleteMapObject(object);
		}
		dao.deleteAccountObject(map);
		dao.putSetting(MAP_PUSHED_KEY + map.getId(), null);
		pulledObjects.remove(map.getId());
		activeMaps.remove(map.getId());
	}

	// Account objects

	/**
	 * Pushes the objects made here that are not maps or tracks (APISyncThread pushes those).
	 */
	@Override
	public void pushPendingSyncItems() {
		UserAccount account = signedInAccount();
		for (String type : PUSHED_TYPES) {
			AccountObjectService<?, ?> service = service(type);
			if (service == null || !service.isSyncable()) continue;
			for (AccountObject object : dao.getAccountObjectsByState(service.getType(), AccountObject.State.PENDING)) {
				pushPendingAccountObject(account, object, service);
			}
		}
	}

	@Override
	public Pair<String, IJSONObject> pushPendingAccountObject(UserAccount account, AccountObject object) {
		AccountObject pushed = pushPendingAccountObject(account, object, null);
		return pushed != null ? new Pair<String, IJSONObject>(null, pushed.toGeoJSON(true))
				: new Pair<String, IJSONObject>("Unable to push " + object.getId(), null);
	}

	/**
	 * Creates the object made here on the backend and keeps it under the backend's id.
	 *
	 * @param service the object's service, or null to look it up
	 * @return the object as it is now, or null when the push failed
	 */
	public synchronized AccountObject pushPendingAccountObject(UserAccount account, AccountObject object, AccountObjectService<?, ?> service) {
		if (object instanceof CollaborativeMap) return pushPendingMap((CollaborativeMap) object);
		if (service == null) service = service(object.getClass().getSimpleName());
		AccountObject current = current(service.getType(), object.getId());
		if (current == null || current.getState() != AccountObject.State.PENDING) return current;
		String type = service.getType().getSimpleName();
		String owner = current.getAccountId() != null ? current.getAccountId() : account.getId();
		IJSONObject created = create(account, owner, type, current.toGeoJSON(true));
		if (created == null) {
			post(new AccountObjectSyncEvent(current.getId(), false));
			return null;
		}
		AccountObject pushed = service.create();
		pushed.fromGeoJSON(created);
		pushed.setAccount(current.getAccount());
		pushed.setState(AccountObject.State.SYNCED);
		dao.saveAccountObject(pushed, false);
		if (!pushed.getId().equals(current.getId())) {
			dao.deleteAccountObject(current);
			pushedIds.put(current.getId(), pushed.getId());
			refolder(account, current.getId(), pushed.getId());
			post(new AccountObjectIdChangeEvent(pushed.getClass(), current.getId(), pushed.getId()));
		}
		post(new AccountObjectSyncEvent(pushed.getId(), true));
		return pushed;
	}

	/** POSTs a new object; its feature as the backend keeps it, or null. */
	private IJSONObject create(UserAccount account, String owner, String type, IJSONObject body) {
		try {
			IJSONObject created = request("POST", "/api/v1/acct/" + owner + "/" + type, body, account);
			return created != null && created.getString("id") != null ? created : null;
		} catch (NetworkFailureException e) {
			return null;
		}
	}

	/** Objects in the folder that got a backend id move to that id, here and on the backend. */
	private void refolder(UserAccount account, String oldId, String newId) {
		for (String type : FOLDERED_TYPES) {
			AccountObjectService<?, ?> service = service(type);
			if (service == null) continue;
			for (AccountObject object : dao.getAccountObjects(service.getType())) {
				if (!oldId.equals(object.getFolderId())) continue;
				object.setFolderId(newId);
				dao.saveAccountObject(object, false);
				if (object.getState() == AccountObject.State.PENDING) continue;
				try {
					request("POST", "/api/v1/acct/" + object.getAccountId() + "/" + type + "/" + object.getId(), object.toGeoJSON(true), account);
				} catch (NetworkFailureException e) {
					logger.w("Unable to move " + object.getId() + " to folder " + newId);
				}
			}
		}
	}

	@Override
	public IOExceptionable<Boolean> syncAccountObject(AccountObject object) {
		return syncAccountObject(object, actingAccount());
	}

	/**
	 * Reads the object from the backend into the one given and the DAO; one made here is pushed.
	 *
	 * @return whether it is now in step; false when the backend has it no more (it is removed)
	 */
	public synchronized IOExceptionable<Boolean> syncAccountObject(AccountObject object, UserAccount account) {
		if (object.getState() == AccountObject.State.PENDING) {
			AccountObject pushed = pushPendingAccountObject(account, object, null);
			// the one given follows to the backend's id, as callers look it up again by its code
			if (pushed != null && pushed != object) {
				object.fromGeoJSON(pushed.toGeoJSON(true));
				object.setState(pushed.getState());
			}
			return new IOExceptionable<>(pushed != null);
		}
		String type = object.getClass().getSimpleName();
		Pair<Integer, IJSONObject> answer;
		try {
			answer = send(account, "GET", "/api/v1/acct/" + object.getAccountId() + "/" + type + "/" + object.getId(), null, APIClient.DEFAULT_TIMEOUT_MS);
		} catch (NetworkFailureException e) {
			post(new AccountObjectSyncEvent(object.getId(), false));
			return new IOExceptionable<>(new IOException(e.getMessage(), e));
		}
		boolean synced = answer.getFirst() == 200 && answer.getSecond() != null;
		if (synced) {
			object.fromGeoJSON(answer.getSecond());
			if (!(object instanceof CollaborativeMap)) object.setState(AccountObject.State.SYNCED);
			dao.saveAccountObject(object, false);
		} else if (answer.getFirst() == 404) {
			dao.deleteAccountObject(object);
		}
		post(new AccountObjectSyncEvent(object.getId(), synced));
		return new IOExceptionable<>(synced);
	}

	/**
	 * Syncs the objects on a background thread, then posts an AccountObjectsSyncEvent.
	 *
	 * @param accountId the account to sync them for
	 */
	@Override
	public void syncAccountObjectsAsync(List<AccountObject> objects, String accountId) {
		List<AccountObject> copy = new ArrayList<>(objects);
		executor.execute(() -> {
			dao.open();
			try {
				UserAccount account = accountId == null ? dao.getOfflineAccount() : dao.getAccountById(accountId);
				AccountObjectsSyncEvent event = new AccountObjectsSyncEvent();
				for (AccountObject object : copy) {
					if (object == null) continue;
					boolean synced;
					try {
						synced = syncAccountObject(object, account).get();
					} catch (IOException e) {
						synced = false;
					}
					event.addItem(new AccountObjectSyncResult(object.getId(), synced));
				}
				post(event);
			} finally {
				dao.close();
			}
		});
	}

	// Maps

	/** Has the map synced by the background thread while it is being shown. */
	@Override
	public void registerActiveMapCheck(String mapId) {
		if (mapId != null) activeMaps.put(mapId, System.currentTimeMillis());
	}

	/** Syncs the maps shown lately. */
	public void syncActiveMaps() {
		signedInAccount();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Long> entry : new ArrayList<>(activeMaps.entrySet())) {
			CollaborativeMap map = entry.getValue() < now - ACTIVE_MAP_WINDOW ? null : current(CollaborativeMap.class, entry.getKey());
			if (map == null) {
				activeMaps.remove(entry.getKey());
				continue;
			}
			syncMap(map, false);
		}
	}

	@Override
	public void notifySyncThread() {
		syncThread.poke();
	}

	@Override
	public void notifyMapSyncThread() {
		syncThread.poke();
	}

	public void notifyMediaSyncThread() {
		if (mediaSyncThread == null) return;
		mediaSyncThread.forceFullSync();
		synchronized (mediaSyncThread.monitor) {
			mediaSyncThread.monitor.notify();
		}
	}

	/**
	 * Pushes the map's changes and pulls the backend's. With allowOverwrite the map's own
	 * properties (title, description, configuration) are read from the backend as well.
	 */
	@Override
	public IOExceptionable<Boolean> syncMap(CollaborativeMap map, boolean allowOverwrite) {
		return syncMap(map, allowOverwrite, actingAccount(), false);
	}

	/** As syncMap, pulling every object of the map rather than the changes since its last sync. */
	public IOExceptionable<Boolean> forceSyncMap(CollaborativeMap map, boolean allowOverwrite) {
		return syncMap(map, allowOverwrite, actingAccount(), true);
	}

	public IOExceptionable<Boolean> forceSyncMap(CollaborativeMap map, boolean allowOverwrite, UserAccount account) {
		return syncMap(map, allowOverwrite, account, true);
	}

	private synchronized IOExceptionable<Boolean> syncMap(CollaborativeMap map, boolean allowOverwrite, UserAccount account, boolean all) {
		CollaborativeMap current = current(CollaborativeMap.class, map.getId());
		if (current == null) return new IOExceptionable<>(false);
		if (current.getState() == AccountObject.State.PENDING) return new IOExceptionable<>(pushPendingMap(current) != null);
		String mapId = current.getId();
		int permission = current.authUser(account);
		long pushStart = System.currentTimeMillis();
		try {
			if (permission >= Permission.UPDATE.getLevel() && !pushChanges(account, mapId)) return new IOExceptionable<>(false);
			Pair<Integer, IJSONObject> answer = send(account, "GET", "/api/v1/map/" + mapId + "/since/"
					+ (all || current.getLastSync() == null ? 0 : current.getLastSync()), null, APIClient.DEFAULT_TIMEOUT_MS);
			IJSONObject result = answer.getSecond();
			if (answer.getFirst() != 200 || result == null || result.getJSONObject("ids") == null) return new IOExceptionable<>(false);

			// the backend's changes are saved as of now, and are not pushed back
			ClientState state = new ClientState(result.getJSONObject("state"));
			mapObjectService.toDBAsUser(new MapAuthorization(mapId, 40), state, null);
			Map<String, Long> pulled = new HashMap<>();
			Set<String> seen = new HashSet<>();
			for (String className : state.getClassNames()) {
				for (MapObject object : state.get(className)) {
					if (mapObjectService.getService(className) == null) {
						// kept as they are, for the classes no service of this app handles
						object.setTenant(mapId);
						object.setTimestamp(System.currentTimeMillis());
						dao.saveMapObject(object);
					}
					seen.add(object.getId());
					if (mapId.equals(object.getTenant())) pulled.put(object.getId(), object.getTimestamp());
					if (object instanceof MapMediaObject) expectMedia(((MapMediaObject) object).getBackendMediaId());
				}
			}
			pulledObjects.put(mapId, pulled);

			// objects the backend no longer has go, unless changed since the push began; those it
			// has that are gone here, and were there before this pull, were deleted here
			IJSONObject ids = result.getJSONObject("ids");
			Set<String> remote = new HashSet<>();
			for (String className : ids.keySet()) {
				for (Object id : ids.getJSONArray(className).toList()) {
					remote.add(String.valueOf(id));
					if (permission >= Permission.WRITE.getLevel() && !seen.contains(String.valueOf(id)) && mapObjectService.getService(className) != null
							&& mapObjectService.getAsUser(new MapAuthorization(mapId, 40), className, String.valueOf(id)) == null) {
						request("DELETE", "/api/v1/map/" + mapId + "/" + className + "/" + id, null, account);
					}
				}
			}
			Set<String> changedSincePush = new HashSet<>();
			ClientState recent = mapObjectService.loadSince(mapId, pushStart);
			for (String className : recent.getClassNames()) {
				for (MapObject object : recent.get(className)) changedSincePush.add(object.getId());
			}
			for (Pair<String, String> local : mapObjectService.loadAllIds(mapId)) {
				if (!remote.contains(local.getFirst()) && !changedSincePush.contains(local.getFirst())) {
					mapObjectService.deleteAsUser(new MapAuthorization(mapId, 40), local.getSecond(), local.getFirst(), null);
				}
			}

			if (allowOverwrite) {
				IJSONObject feature = request("GET", "/api/v1/acct/" + current.getAccountId() + "/CollaborativeMap/" + mapId, null, account);
				if (feature != null) current.fromGeoJSON(feature);
			}
			current.setLastSync(result.getLong("timestamp"));
			current.setState(AccountObject.State.SYNCED);
			dao.saveAccountObject(current, false);
			dao.putSetting(MAP_PUSHED_KEY + mapId, String.valueOf(pushStart));
			return new IOExceptionable<>(true);
		} catch (NetworkFailureException e) {
			return new IOExceptionable<>(new IOException(e.getMessage(), e));
		} catch (HandlerStatusException e) {
			logger.e("Unable to sync map " + mapId, e);
			return new IOExceptionable<>(false);
		}
	}

	/**
	 * Sends the map's objects saved here since its last push began, but not those a pull saved.
	 *
	 * @return whether the backend took them all
	 */
	private boolean pushChanges(UserAccount account, String mapId) throws NetworkFailureException {
		long pushedFrom = Long.parseLong(dao.getSetting(MAP_PUSHED_KEY + mapId, "0"));
		Map<String, Long> pulled = pulledObjects.getOrDefault(mapId, new HashMap<String, Long>());
		ClientState changed = mapObjectService.loadSince(mapId, pushedFrom);
		for (String className : changed.getClassNames()) {
			for (MapObject object : changed.get(className)) {
				if (object.getTimestamp().equals(pulled.get(object.getId()))) continue;
				Pair<Integer, IJSONObject> answer = send(account, "POST", "/api/v1/map/" + mapId + "/" + className + "/" + object.getId(),
						object.toGeoJSON(), APIClient.DEFAULT_TIMEOUT_MS);
				if (answer.getFirst() != 200) {
					logger.w("Push of " + className + " " + object.getId() + " to map " + mapId + " answered " + answer.getFirst());
					return false;
				}
			}
		}
		return true;
	}

	/** Sends one object of a map to the backend, or its deletion when the object is null. */
	@Override
	public void pushMapObject(String mapId, String type, Class<? extends MapObject> classType, String id, MapObject mapObject) {
		try {
			request(mapObject == null ? "DELETE" : "POST", "/api/v1/map/" + mapId + "/" + type + "/" + id, mapObject == null ? null : mapObject.toGeoJSON(), actingAccount());
		} catch (NetworkFailureException e) {
			logger.w("Unable to push " + type + " " + id + ": " + e.getMessage());
		}
	}

	/**
	 * Creates a map made here on the backend, with its objects, and moves it to the backend's id.
	 *
	 * @return the map as it is now, or null when the push failed
	 */
	@Override
	public synchronized CollaborativeMap pushPendingMap(CollaborativeMap map) {
		CollaborativeMap current = current(CollaborativeMap.class, map.getId());
		if (current == null || current.getState() != AccountObject.State.PENDING) return current;
		UserAccount account = current.getAccount() != null ? current.getAccount() : dao.getOfflineAccount();
		if (account == null) return null;
		long pushStart = System.currentTimeMillis();
		ClientState objects = mapObjectService.loadSince(current.getId(), Long.MIN_VALUE);
		IJSONObject body = current.toGeoJSON(true);
		body.put("state", objects.toGeoJSON());
		IJSONObject created = create(account, account.getId(), "CollaborativeMap", body);
		if (created == null) {
			post(new AccountObjectSyncEvent(current.getId(), false));
			return null;
		}
		CollaborativeMap pushed = new CollaborativeMap();
		pushed.fromGeoJSON(created);
		pushed.setAccount(account);
		pushed.setState(AccountObject.State.SYNCED);
		pushed.setLastSync(pushed.getUpdated());
		dao.saveAccountObject(pushed, false);
		String oldId = current.getId();
		String newId = pushed.getId();
		if (!newId.equals(oldId)) {
			for (String className : objects.getClassNames()) {
				for (MapObject object : objects.get(className)) {
					object.setTenant(newId);
					dao.saveMapObject(object);
				}
			}
			dao.deleteAccountObject(current);
			dao.putSetting(MAP_PUSHED_KEY + oldId, null);
			pushedIds.put(oldId, newId);
			if (activeMaps.remove(oldId) != null) registerActiveMapCheck(newId);
			post(new MapIdChangeEvent(oldId, newId));
			post(new AccountObjectIdChangeEvent(CollaborativeMap.class, oldId, newId));
		}
		dao.putSetting(MAP_PUSHED_KEY + newId, String.valueOf(pushStart));
		post(new AccountObjectSyncEvent(newId, true));
		post(new MapListChangedEvent());
		return pushed;
	}

	// Media

	public Object getBackendMediaLock(String backendMediaId) {
		return mediaLocks.computeIfAbsent(backendMediaId, id -> new Object());
	}

	/** Media a map object names that this device does not know yet is to be pulled. */
	private void expectMedia(String backendMediaId) {
		if (backendMediaId == null || backendMediaService == null || backendMediaService.getBackendMediaObject(backendMediaId) != null) return;
		DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
		media.setId(backendMediaId);
		media.setState(DownstreamBackendMediaObject.State.UNSYNCED);
		dao.saveGenericObject(media);
		notifyMediaSyncThread();
	}

	/** Sends media made here; it is then PENDING_BINARY. */
	public boolean pushMediaMetadata(DownstreamBackendMediaObject media) throws NetworkFailureException {
		synchronized (getBackendMediaLock(media.getId())) {
			if (request("POST", "/api/v1/media/" + media.getId(), media.toGeoJSON()) == null) return false;
			media.setState(DownstreamBackendMediaObject.State.PENDING_BINARY);
			dao.saveGenericObject(media);
			return true;
		}
	}

	/** Sends the media's original file; it is then SYNCED. */
	public boolean pushMediaBinary(DownstreamBackendMediaObject media) throws Exception {
		synchronized (getBackendMediaLock(media.getId())) {
			if (!backendMediaService.mediaExists(media.getId(), BackendMediaService.ORIGINAL)) return false;
			IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
			body.put("data", Base64.getEncoder().encodeToString(backendMediaService.getOriginalMediaData(media.getId())));
			if (request("POST", "/api/v1/media/" + media.getId() + "/data", body) == null) return false;
			media.setState(DownstreamBackendMediaObject.State.SYNCED);
			dao.saveGenericObject(media);
			return true;
		}
	}

	/** Reads the metadata of media known from a map; it is then SYNCED. */
	public boolean pullMediaMetadata(DownstreamBackendMediaObject media) throws NetworkFailureException {
		synchronized (getBackendMediaLock(media.getId())) {
			IJSONObject feature = request("GET", "/api/v1/media/" + media.getId(), null);
			if (feature == null) return false;
			media.fromGeoJSON(feature);
			media.setState(DownstreamBackendMediaObject.State.SYNCED);
			dao.saveGenericObject(media);
			return true;
		}
	}

	/**
	 * Fetches the original of synced media unless it is here already, or the network is one media
	 * should not be synced on.
	 */
	public boolean pullMediaBinary(DownstreamBackendMediaObject media) {
		synchronized (getBackendMediaLock(media.getId())) {
			if (backendMediaService.mediaExists(media.getId(), BackendMediaService.ORIGINAL)) return true;
			if (mediaSyncThread != null && !mediaSyncThread.shouldSyncAllData()) return true;
			return backendMediaService.maybeSyncOriginalMediaData(media.getId());
		}
	}

	/** The media's original file from the backend, or null. */
	public byte[] fetchMediaData(String backendMediaId) {
		if (networkInfo != null && !networkInfo.canMakeGeneralRequest()) return null;
		Pair<String, StringBuilder> url = generateSignedAPIURL("GET", RuntimeProperties.getUpstreamServer(), "/api/v1/media/" + backendMediaId + "/data", null);
		HttpURLConnection connection = null;
		try {
			connection = RequestUtil.open(url.getFirst() + "?" + url.getSecond());
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(APIClient.DEFAULT_TIMEOUT_MS);
			if (connection.getResponseCode() != 200) {
				InputStream error = connection.getErrorStream();
				if (error != null) error.close();
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toByteArray(in);
			}
		} catch (IOException e) {
			logger.w("Unable to fetch media " + backendMediaId + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	// Helpers

	/** The stored object, under the backend's id if it was pushed since it was read. */
	private <T extends AccountObject> T current(Class<T> type, String id) {
		T object = dao.getAccountObject(type, id);
		String pushedId = pushedIds.get(id);
		return object == null && pushedId != null ? dao.getAccountObject(type, pushedId) : object;
	}

	private AccountObjectService<?, ?> service(String type) {
		if ("CollaborativeMap".equals(type) && collaborativeMapService != null && collaborativeMapService.get() != null) return collaborativeMapService.get();
		if ("UserTrack".equals(type) && userTrackService != null) return userTrackService;
		return accountObjectManager == null ? null : accountObjectManager.getService(type);
	}

	private void post(Object event) {
		if (eventDispatcher != null) eventDispatcher.dispatch(event);
	}
}
