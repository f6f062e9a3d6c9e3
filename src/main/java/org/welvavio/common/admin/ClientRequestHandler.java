/*
 * Answers the local client's admin and offline-download requests: activation, linking, sync and
 * unlinking of the upstream account, tile download queue control and coverage queries. Each
 * operation has a core method that returns JSON or a ViewAndModel, or throws
 * HandlerStatusException or HandlerRedirectException. For the older servlet entry points, a thin
 * overload calls the core method and writes the result as a JSON envelope. Activation is a
 * two-step exchange tied to one session: startActivation stores the upstream server under
 * "upstream_server", and activateClient later reads it. A one-shot download state, set by
 * setPendingDownloaderStateForMobile, is shared across requests and guarded by this object's
 * monitor.
 */
package org.welvavio.common.admin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.welvavio.base.geometry.MBTilesUtils;
import org.welvavio.base.mapping.OfflineMapSource;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.CTSession;
import org.welvavio.common.dispatch.HandlerRedirectException;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpResponseUtils;
import org.welvavio.common.dispatch.ViewAndModel;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamTileProvider;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class ClientRequestHandler {

    private final APIClientProvider apiClientProvider;
    private final DownstreamTileProvider tileProvider;
    private final DownstreamServerInfo serverInfo;
    private final SQLiteDAO dao;
    /**
     * Pending state for the offline-download page, stored together with
     * mobileTileDownloadsVerification under this object's lock. handleDataRequest uses it once,
     * and only when the verification matches.
     */
    private IJSONObject mobileTileDownloadsState;
    private String mobileTileDownloadsVerification;
    protected final ILogger logger;

    /**
     * TypeToken subclasses capture the full generic list types, which erasure would otherwise
     * lose, so Gson can build List<DownloadFileReference> and List<String>.
     */
    private static final Type DOWNLOAD_LIST_TYPE = new TypeToken<List<DownloadFileReference>>(){}.getType();
    private static final Type DELETE_LIST_TYPE = new TypeToken<List<String>>(){}.getType();

    @Inject
    public ClientRequestHandler(APIClientProvider apiClientProvider, DownstreamTileProvider tileProvider,
                                DownstreamServerInfo serverInfo, SQLiteDAO dao, ILogFactory logFactory) {
        this.apiClientProvider = apiClientProvider;
        this.tileProvider = tileProvider;
        this.serverInfo = serverInfo;
        this.dao = dao;
        this.logger = logFactory.getLogger(ClientRequestHandler.class);
    }

    /**
     * Alternative wiring from a ComponentMap keyed by interface. Each lookup is cast to the
     * concrete class, so a map holding another implementation fails here with ClassCastException.
     * The logger comes from the static LogFactory, not from an injected ILogFactory.
     */
    public ClientRequestHandler(ComponentMap map) {
        this.apiClientProvider = (APIClientProvider) map.get(IAPIClientProvider.class);
        this.tileProvider = (DownstreamTileProvider) map.get(TileProvider.class);
        this.serverInfo = (DownstreamServerInfo) map.get(ServerInfo.class);
        this.dao = (SQLiteDAO) map.get(ICommonDAO.class);
        this.logger = LogFactory.getLogger(ClientRequestHandler.class);
    }

    public IJSONObject getAPIStatusMessage() {
        IJSONObject statusMsg = RuntimeProperties.getJSONProvider().getJSONObject();
        statusMsg.put("statusMessage", apiClientProvider.getStatusMessage());
        return statusMsg;
    }

    /**
     * Every path ends in an exception. There is a 500 if startActivation did not store
     * "upstream_server" in this session, a 500 if linking fails or the device is already
     * activated, and otherwise a redirect to "/". The ViewAndModel return is never reached.
     */
    public ViewAndModel activateClient(CTSession session, String linkCode, String devName) throws HandlerStatusException, HandlerRedirectException {
        String server = (String) session.getAttribute("upstream_server");
        if (server == null) {
            throw new HandlerStatusException(500, "server information not found.  Please start over.");
        }
        UserAccount u = activateClient(linkCode, server, devName);
        if (u == null) {
            throw new HandlerStatusException(500, "Could not validate link code.");
        }
        throw new HandlerRedirectException("/");
    }

    public IJSONObject startActivation(CTSession session) throws HandlerStatusException {
        // Saved in the session so that the later activateClient call uses the same server that was
        // shown to the user here.
        String server = RuntimeProperties.getUpstreamServer();
        session.setAttribute("upstream_server", server);

        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("server", server);
        String deviceName = serverInfo.getDeviceName();
        if (deviceName != null) {
            json.put("name", deviceName);
        }
        json.put("status", "ok");
        return json;
    }

    /**
     * Returns null without contacting the server when an offline account already exists. Otherwise
     * the upstream is committed only after linkAccount has returned an account. The account is
     * then synced and the tile provider's auth is reset. The outcome of syncAccount is not checked
     * here.
     */
    public UserAccount activateClient(String code, String server, String devName) {
        System.out.println("activateClient A: " + server + " / " + devName);
        if (dao.getOfflineAccount() != null) {
            // Already activated
            return null;
        }
        UserAccount u = apiClientProvider.linkAccount(server, code, devName);
        if (u == null) {
            System.out.println("null from linkAccount call");
            return null;
        }
        serverInfo.commitUpstream(server, devName);
        apiClientProvider.syncAccount(u);
        tileProvider.setAuth();
        return u;
    }

    public IJSONObject syncClient() throws HandlerStatusException {
        // The pair holds a success flag and an HTTP status. For example, (false, 401) becomes a
        // 500 with the text "Encountered HTTP error 401".
        Pair<Boolean, Integer> pair = apiClientProvider.syncAccount(dao.getOfflineAccount());
        if (!pair.getFirst()) {
            throw new HandlerStatusException(500, "Encountered HTTP error " + pair.getSecond() + ". See console for more details.");
        }
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("status", "ok");
        return result;
    }

    /**
     * Answers 403 when no account is linked. Otherwise it deletes the account, then clears the
     * upstream and the settings, and resets tile auth, so later tile requests no longer use the
     * old account.
     */
    public IJSONObject deactivateClient() throws HandlerStatusException {
        UserAccount u = dao.getOfflineAccount();
        if (u == null) {
            throw new HandlerStatusException(403, "Account not found");
        }
        apiClientProvider.deleteAccount(u);
        serverInfo.clearUpstream();
        dao.clearSettings();
        tileProvider.setAuth();
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("status", "ok");
        return result;
    }

    /**
     * Synchronized so that the verification and the state are always replaced as a pair and are
     * read consistently by handleDataRequest.
     */
    public synchronized void setPendingDownloaderStateForMobile(String verification, IJSONObject state) {
        this.mobileTileDownloadsVerification = verification;
        this.mobileTileDownloadsState = state;
    }

    public ViewAndModel handleDataRequest(IJSONObject json, String verification, UserAccount user) {
        ViewAndModel vm = new ViewAndModel("/offline-download");
        // The stored state replaces the caller's json only when the verification strings are
        // equal. It is cleared on every call, match or not, so it is used at most once. A later
        // call with the same verification then gets a null json and no preload.
        synchronized (this) {
            if (verification != null && verification.equals(mobileTileDownloadsVerification)) {
                json = mobileTileDownloadsState;
            }
            mobileTileDownloadsState = null;
        }
        // user must be non-null; the servlet overload passes the offline account.
        vm.put("id", user.getId());
        vm.put("js_coverage", tileProvider.getLocalProvider().getCoverage());
        vm.put("js_layers", OfflineMapSource.downstreamOfflineLayers().toString());
        if (json != null) {
            IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
            feature.put("state", new ClientState(json).toGeoJSON());
            vm.put("preload", feature);
        }
        return vm;
    }

    public ViewAndModel handleQueueUIRequest() {
        return new ViewAndModel("/downstream-react");
    }

    /**
     * Builds {"queue": [...]} with each queued download's JSON properties, in the order
     * getDownloadQueue returns them.
     */
    public IJSONObject handleQueueApiRequest() {
        QueueStatus status = tileProvider.getLocalProvider().getDownloadQueue();
        IJSONObject queue = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONArray content = RuntimeProperties.getJSONProvider().getJSONArray();
        queue.put("queue", content);
        for (Download dl : status.getQueue()) {
            content.add(dl.toJSONProperties());
        }
        return queue;
    }

    public IJSONObject handleStartDownloadRequest(IJSONObject json) throws HandlerStatusException {
        // Precondition: an offline account must exist, otherwise getOfflineAccount() returns null
        // and this line throws. The account's feature set must allow offline data, or the answer
        // is 403.
        if (!dao.getOfflineAccount().features(true).isOfflineData()) {
            throw new HandlerStatusException(403, "Account not authorized to download offline data");
        }

        // Extract the list of files and sort them by resolution, highest first.
        List<DownloadFileReference> files = new Gson().fromJson(json.getRawString("files"), DOWNLOAD_LIST_TYPE);
        // The comparator compares b against a, so the order is descending. Files with parsed
        // resolutions 14, 16 and 15 are queued as 16, 15, 14.
        files.sort((a, b) -> Integer.compare(MBTilesUtils.parseMBTilesFileResolution(b.id), MBTilesUtils.parseMBTilesFileResolution(a.id)));

        tileProvider.getLocalProvider().queueDownloads(files, Download.TYPE_OFFLINE_TILES);
        // Answers with the remaining-download counts for offline tiles, so the caller sees the new
        // queue at once.
        return handleCheckDownloadRequest(Download.TYPE_OFFLINE_TILES);
    }

    public IJSONObject handleRetryDownloads() throws HandlerStatusException {
        tileProvider.getLocalProvider().retryDownloads(Download.TYPE_OFFLINE_TILES);
        return handleCheckDownloadRequest(Download.TYPE_OFFLINE_TILES);
    }

    /**
     * Reports the files, bytes, waiting count and failure count that remain for the given type,
     * taken from one DownloadUpdate snapshot. The download storage array must have at least one
     * element, or indexing [0] throws.
     */
    public IJSONObject handleCheckDownloadRequest(String type) {
        IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONObject downloads = RuntimeProperties.getJSONProvider().getJSONObject();
        data.put("downloads", downloads);
        DownloadUpdate du = tileProvider.getLocalProvider().getLatestDownloadUpdate();
        downloads.put("files", du.getFilesRemaining(type));
        downloads.put("bytes", du.getBytesRemaining(type));
        downloads.put("waiting", du.getWaitingCount(type));
        downloads.put("failures", du.getFailureCount(type));
        // Report the first download storage location
        data.put("storage", tileProvider.getLocalProvider().getDownloadStorage()[0].toJSON());
        data.put("coverageTime", tileProvider.getLocalProvider().getCoverageTime());
        return data;
    }

    public IJSONObject handleCoverageRequest() {
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("coverage", tileProvider.getLocalProvider().getCoverage());
        return result;
    }

    public IJSONObject handleCancelDownloads() {
        tileProvider.getLocalProvider().cancelDownloads();
        // Reports with TYPE_ANY rather than TYPE_OFFLINE_TILES, so counts cover every download
        // type after the cancel.
        return handleCheckDownloadRequest(Download.TYPE_ANY);
    }

    public IJSONObject handleDeleteTileRequest(IJSONObject requestData) {
        List<String> files = new Gson().fromJson(requestData.getRawString("files"), DELETE_LIST_TYPE);
        tileProvider.getLocalProvider().deleteTiles(files);
        // Answers with the coverage as it stands after the delete.
        return handleCoverageRequest();
    }

    public IJSONObject handleTileQuery(IJSONObject requestData) throws HandlerStatusException {
        logger.i("Received request at handleTileQuery");
        try {
            logger.i("Forwarding request to /api/v1/downloads/query/tiles");
            // Forwarded to the upstream API. A null result and a NetworkFailureException both
            // become a 500 for the caller.
            IJSONObject result = apiClientProvider.request("POST", "/api/v1/downloads/query/tiles", requestData);
            if (result == null) {
                throw new HandlerStatusException(500, "Failed to get tile size information.");
            }
            return result;
        } catch (NetworkFailureException nfe) {
            // we can get this if we can't get on the network at all.
            throw new HandlerStatusException(500, "Network failure: " + nfe.getMessage());
        }
    }

    // The older servlet entry points (offline.ClientRequestDispatcher): each answers in the JSON
    // envelope on the response, or returns the page to render.

    public void getAPIStatus(HttpServletResponse resp) {
        respond(resp, getAPIStatusMessage());
    }

    public void handleTileCoverageRequest(HttpServletResponse resp, IJSONObject requestData) {
        try {
            respond(resp, handleTileQuery(requestData));
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
    }

    public Pair<String, Map<String, Object>> handleDataRequest(IJSONObject json) {
        // Passes a null verification, so any stored mobile state is never used here but is still
        // cleared.
        ViewAndModel vm = handleDataRequest(json, null, dao.getOfflineAccount());
        return new Pair<String, Map<String, Object>>(vm.getView(), vm.getModel());
    }

    public void handleCheckDownloadRequest(HttpServletResponse resp) {
        respond(resp, handleCheckDownloadRequest(Download.TYPE_OFFLINE_TILES));
    }

    public void handleStartDownloadRequest(HttpServletResponse resp, IJSONObject json, String id) {
        try {
            respond(resp, handleStartDownloadRequest(json));
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
    }

    public void handleCoverageRequest(HttpServletResponse resp) {
        respond(resp, handleCoverageRequest());
    }

    public void handleCancelDownloads(HttpServletResponse resp) {
        respond(resp, handleCancelDownloads());
    }

    public void handleDeleteTileRequest(HttpServletResponse resp, IJSONObject requestData) {
        respond(resp, handleDeleteTileRequest(requestData));
    }

    public void startActivation(HttpServletResponse resp, HttpSession session, int clientId) throws IOException {
        try {
            respond(resp, startActivation(session(session)));
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
    }

    /**
     * Since the core activateClient always throws, this returns null in practice. A redirect is
     * sent with sendRedirect, and a status error is written as a JSON envelope.
     */
    public Pair<String, Map<String, Object>> activateClient(HttpServletResponse resp, HttpSession session, String linkCode, String devName) {
        try {
            ViewAndModel vm = activateClient(session(session), linkCode, devName);
            return new Pair<String, Map<String, Object>>(vm.getView(), vm.getModel());
        } catch (HandlerRedirectException e) {
            try {
                resp.sendRedirect(e.getLocation());
            } catch (IOException io) {
                logger.e("Unable to redirect", io);
            }
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
        return null;
    }

    public void syncClient(HttpServletResponse resp) {
        try {
            respond(resp, syncClient());
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
    }

    public void deactivateClient(HttpServletResponse resp, String id) {
        try {
            respond(resp, deactivateClient());
        } catch (HandlerStatusException e) {
            respondError(resp, e);
        }
    }

    /**
     * Success is always written with status 200 inside the ok envelope.
     */
    private void respond(HttpServletResponse resp, IJSONObject result) {
        write(resp, 200, HttpResponseUtils.okEnvelope(result));
    }

    /**
     * The exception's status is used both as the HTTP status and inside the error envelope.
     */
    private void respondError(HttpServletResponse resp, HandlerStatusException e) {
        write(resp, e.getStatus(), HttpResponseUtils.errorEnvelope(e.getStatus(), e.getMessage()));
    }

    private void write(HttpServletResponse resp, int status, IJSONObject envelope) {
        try {
            // Status and content type are set before the body is written, because they cannot
            // change once the response output is committed. Write failures are only logged, so
            // callers never see the IOException.
            resp.setStatus(status);
            resp.setContentType("application/json");
            resp.getOutputStream().write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.e("Unable to answer", e);
        }
    }

    /**
     * Adapts an HttpSession to CTSession. Each call is passed straight to the wrapped session, so
     * attributes set through it, such as "upstream_server", are visible to later requests in that
     * session.
     */
    private static CTSession session(HttpSession session) {
        return new CTSession() {
            @Override
            public Object getAttribute(String name) {
                return session.getAttribute(name);
            }

            @Override
            public void setAttribute(String name, Object value) {
                session.setAttribute(name, value);
            }

            @Override
            public void removeAttribute(String name) {
                session.removeAttribute(name);
            }
        };
    }
}
