package org.welvavio.mobile.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.Parsing;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.ShareableId;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.ServerMode;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.springframework.stereotype.Component;

/**
 * Handlers for app links, map sheet uploads, and a few device-side prompts. Each public method
 * returns a JSON object for the client.
 */
@Singleton
@Component
public class AppService extends BaseService {
    private static final int RENDER_MONITOR_INTERVAL_MILLIS = 5000;
    private static final String SARTOPO_UPSTREAM_WARNING_KEY = "sartopo_upstream_warning";
    /** Error message sent to client upon failing to create/upload a Map Sheet. */
    public static final String MAPSHEET_ERROR_MSG =
            "An error occurred while trying to upload/create your map sheet. "
                    + "Check your network connection and try again. "
                    + "If the problem persists please contact customer support.";
    /** Max size (in bytes) of a map sheet file. */
    private static final int MAPSHEET_SIZE_LIMIT = 40000000;
    private final MobileWebSession webSession;
    private final DownstreamServerInfo serverInfo;
    private final APIClientProvider api;
    private final RequestDispatcher dispatcher;
    private final ClientRequestHandler clientRequestHandler;
    private final MobileSettingsProvider mobileSettingsProvider;
    private final LocalFileProvider fileProvider;

    private final ILogger logger;


    @Inject
    public AppService(
            APIClientProvider api,
            DownstreamServerInfo serverInfo,
            SQLiteDAO dao,
            MetricReporting metrics,
            RequestDispatcher dispatcher,
            ClientRequestHandler clientRequestHandler,
            MobileSettingsProvider mobileSettingsProvider,
            LocalFileProvider fileProvider) {
        super(dao, metrics);
        // Created once here, so every request sent through handleUrl shares this one session.
        this.webSession = new MobileWebSession();
        this.serverInfo = serverInfo;
        this.api = api;
        this.dispatcher = dispatcher;
        this.clientRequestHandler = clientRequestHandler;
        this.mobileSettingsProvider = mobileSettingsProvider;
        this.fileProvider = fileProvider;
        this.logger = LogFactory.getLogger(AppService.class);
    }

    /**
     * Sorts a scanned or opened URL into join-group, trial, mapsheet or plain link. appLinkError
     * always throws, so every rejection stops the method there.
     */
    public IJSONObject validateAppLink(String uri, final String scanType) throws HandlerStatusException {
        return wrapBody(() -> {
            final IJSONObject response = RuntimeProperties.getJSONProvider().getJSONObject();
            URLInfo info;
            // appLinkError throws, so info is never null below this point.
            if ((info = getUrlInfo(uri)) == null) {
                appLinkError("Invalid URL", uri, "");
            }
            final String[] segments = info.getSegments();

            // Matches only the shape group/{teamId}/signup/{joinCode}, with exactly four segments.
            if (segments.length == 4 && "group".equals(segments[0]) && "signup".equals(segments[2])) {
                if (!isValidServer(info)) {
                    appLinkError(info.getServer() + " is not valid for this build", uri, "");
                }
                response.put("type", "join-group");
                response.put("teamId", segments[1]);
                response.put("joinCode", segments[3]);
                response.put("signinUrl", AccountService.buildSignInURL(serverInfo, metrics, null, segments[1], segments[3], "LOGIN-QR-SCANNER".equals(scanType), false).getString("url"));
            } else if (segments.length == 2 && "trial".equals(segments[0])) {
                if (!isValidServer(info)) {
                    appLinkError(info.getServer() + " is not valid for this build", uri, "");
                }
                final String code = segments[1];
                // The trial code must be non-empty ASCII letters and digits.
                if (!code.matches("[A-Za-z0-9]+")) {
                    appLinkError("Invalid code", uri, "");
                }
                final UserAccount account = dao.getOfflineAccount();
                // A null account (nobody signed in) is allowed to redeem a trial.
                if (account != null && !"free".equals(account.getComputedFeatureGroupId())) {
                    appLinkError("You already have an active subscription", uri, "");
                }
                response.put("type", "trial");
                response.put("code", code);
            } else if (info.getContentType() != null && (info.getContentType().contains("application/pdf")
                    || info.getContentType().contains("image/tif"))) {
                final UserAccount account = dao.getOfflineAccount();
                if (account != null && !account.features(true).isPro()) {
                    appLinkError("You must have a Pro or higher subscription to upload Map Sheets.", uri, "");
                }
                // getContentLength gives -1 when the size is unknown. An unknown size is rejected
                // like an oversized one (over 40,000,000 bytes).
                if (info.getContentLength() == -1 || info.getContentLength() > MAPSHEET_SIZE_LIMIT) {
                    appLinkError("This file is too large to be added as a Map Sheet.", uri, "");
                }
                response.put("type", "mapsheet");
                response.put("url", info.getUrl());
                response.put("title", getQRMapSheetTitle(info));
            } else {
                response.put("type", "link");
                response.put("scheme", info.getScheme());
                response.put("server", info.getServer());
                response.put("segments", RuntimeProperties.getJSONProvider().getJSONArray(segments));
                response.put("fragment", info.getFragment());
            }

            // This runs after the type is known, so the login scanner rejects every type except
            // join-group, including valid ones.
            if ("LOGIN-QR-SCANNER".equals(scanType) && !"join-group".equals(response.getString("type", ""))) {
                appLinkError("This QR code scanner only handles codes for joining an event or team. "
                        + "Other types of QR codes are handled by the scanner available from the main menu once "
                        + "signed in to the app.",
                        uri,
                        "");
            }
            response.put("isValid", Boolean.TRUE);
            return response;
        }, "Invalid URL");
    }

    /**
     * Create a Map Sheet RenderTask on the server.
     *
     * This method POSTs a JSON payload to the server which tells it to render a Map Sheet.
     * The server then responds with the ID of the RenderTask it created.
     * This ID is used to track the progress of the task via the endpoint /api/v1/geoprogress/{#}
     *
     * @param content - The URL of the file to render as a Map Sheet.
     * @param sheetName - The name of the Map Sheet that was submitted by the user in the client.
     * @throws HandlerStatusException - If anything goes wrong.
     * @return An IJSONObject in the format {"taskId": "..."}.
     */
    public IJSONObject createMapSheetRenderTask(final String content, final String sheetName) throws HandlerStatusException {
        return wrapBody(() -> {
            final UserAccount account = dao.getOfflineAccount();

            final IJSONObject req = RuntimeProperties.getJSONProvider().getJSONObject();
            req.put("title", sheetName);
            req.put("accountId", account.getId());

            req.put("url", content);

            // POST
            Pair<Integer, IJSONObject> response = api.requestWithoutErrorHandling("POST", "/api/v1/rendergeo", req, 300000 /*5 min*/);
            int statusCode = response.getFirst();
            IJSONObject resp = response.getSecond();

            // Any 3xx, 4xx or 5xx status is a failure, and that status is passed on to the client.
            if (statusCode >= 300) {
                // This means the POST was unsuccessful.
                logger.e("Failed to create Map Sheet, status code: " + statusCode);

                throw new HandlerStatusException(statusCode, MAPSHEET_ERROR_MSG);
            } else if (resp == null) {
                // Response is null, we need to return an error to the client.
                logger.e("Failed to create Map Sheet, no response JSON returned");

                throw new HandlerStatusException(500, MAPSHEET_ERROR_MSG);
            }

            // The server sets "manual" when the file can't be placed automatically.
            if (resp.getBoolean("manual", false)) {
                // Files without georeferencing would need hand-alignment, which the app can't do.
                throw new HandlerStatusException(500, "This file has no georeferencing information and would need " +
                        "to be hand-aligned, hand-aligning is not supported in the mobile app. " +
                        "If you need to upload this file it can be done via the CalTopo website.");
            }

            String taskId = resp.getString("id");
            if (taskId == null) {
                // Catch edge case if taskId comes back null.
                logger.d("Null GeoImageRenderTask ID. Unable to monitor progress of task without an ID.");

                throw new HandlerStatusException(500, MAPSHEET_ERROR_MSG);
            } else {
                // Return the taskId to the client.
                IJSONObject taskIdWrapper = RuntimeProperties.getJSONProvider().getJSONObject();
                taskIdWrapper.put("taskId", taskId);

                return taskIdWrapper;
            }
        }, MAPSHEET_ERROR_MSG);
    }

    /**
     * Blocks the calling thread while it polls. Each GET has a 5 s timeout and is followed by a 5
     * s sleep, for at most 1,800,000 ms (30 min). Success and failure both use the "message" key,
     * so the caller tells them apart only by its text.
     */
    public IJSONObject getMapSheetRenderProgress(final String taskId) {
        final long deadline = System.currentTimeMillis() + 1000 * 60 * 30; // Max run time: 30 Minutes
        IJSONObject jsonErrorResponse = RuntimeProperties.getJSONProvider().getJSONObject();

        while (System.currentTimeMillis() < deadline) {
            try {
                final String renderProgressPath = "/api/v1/geoprogress/" + taskId;
                String state = null;

                // Send GET request for the progress of this GeoImageRenderTask.
                Pair<Integer, IJSONObject> response =
                        api.requestWithoutErrorHandling("GET", renderProgressPath, null, RENDER_MONITOR_INTERVAL_MILLIS);

                int statusCode = response.getFirst();
                IJSONObject resp = response.getSecond();
                if (resp != null) {
                    state = resp.getString("state");
                }

                // A missing body or a missing state does not count as an error while the status is
                // 200. The loop just polls again.
                boolean hasError = (state != null && state.equals("error"));

                if (hasError || statusCode != 200) {
                    logger.e("Unable to create Map Sheet. Error code: " + statusCode);

                    // Return an error response that will get displayed to the user via a popup.
                    jsonErrorResponse.put("message", MAPSHEET_ERROR_MSG);
                    return jsonErrorResponse;
                }

                if (state != null && state.equals("done")) {
                    // We are done with map sheet rendering so we can return the success message.
                    jsonErrorResponse.put("message", "Map Sheet created successfully! "
                            + "You can view it in your list of Map Sheets.");
                    return jsonErrorResponse;
                }

                // Hasn't errored yet, wait before polling again.
                Thread.sleep(RENDER_MONITOR_INTERVAL_MILLIS);
            } catch (Exception e) {
                // This also catches InterruptedException from the sleep, which ends polling with
                // the error message.
                logger.e("Error communicating with API to fetch Map Sheet progress: " + e.getMessage());

                // Return an error response that will get displayed to the user via a popup.
                jsonErrorResponse.put("message", MAPSHEET_ERROR_MSG);
                return jsonErrorResponse;
            }
        }

        // Reached only when the deadline passes. The object returned then has no "message" key.
        return jsonErrorResponse;
    }

    public CTResponse handleUrl(IJSONObject request) {
        // The DAO is open only for the length of one dispatch, and finally closes it even when
        // dispatch fails.
        dao.open();
        try {
            MobileWebRequest mobileWebRequest = MobileWebRequest.fromJSON(request, webSession);
            return dispatcher.dispatch(mobileWebRequest);
        } catch (Throwable t) {
            t.printStackTrace();
            logger.e("Unexpected exception dispatching mobile request", t);

            return new CTResponse(500, "Unexpected error");
        } finally {
            dao.close();
        }
    }

    public IJSONObject setPendingTileDownloaderState(final String stateJSON)
            throws HandlerStatusException {
        return wrapBody(() -> {
            // A random UUID pairs the stored downloader state with this reply. The client sends it
            // back to claim that state.
            String verification = UUID.randomUUID().toString();
            clientRequestHandler.setPendingDownloaderStateForMobile(
                    verification, RuntimeProperties.getJSONProvider().getJSONObject(stateJSON));

            IJSONObject verificationContainer = RuntimeProperties.getJSONProvider().getJSONObject();
            verificationContainer.put("verification", verification);

            return verificationContainer;
        });
    }

    public IJSONObject sendSubscriptionEmail() throws HandlerStatusException {
        return sendSubscriptionEmail(null);
    }

    public IJSONObject send3DSubscriptionEmail() throws HandlerStatusException {
        return sendSubscriptionEmail("3D-paid");
    }

    private IJSONObject sendSubscriptionEmail(final String template) throws HandlerStatusException {
        return wrapBody(() -> {
            final UserAccount account = dao.getOfflineAccount();

            final IJSONObject req = RuntimeProperties.getJSONProvider().getJSONObject();
            req.put("email", account.getEmail());
            req.put("accountId", account.getId());
            // A null template leaves the field out of the request.
            if(template != null) {
                req.put("template", template);
            }

            IJSONObject resp = api.request("POST", "/api/v0/admin/subscription_info_requested", req);

            IJSONObject wrappedResp = RuntimeProperties.getJSONProvider().getJSONObject();
            // Both a null response and a missing "success" field are reported as false.
            wrappedResp.put("success", resp != null ? resp.getBoolean("success", false) : false);

            return wrappedResp;
        });
    }

    /**
     * Returns if the app should show a prompt to the user when login tokens have expired, but the
     * upstream server is sartopo.com.
     *
     * @return An OK response, with a field 'shouldShowPrompt' which is a boolean that indicates
     *         if the app should show the prompt.
     * @throws HandlerStatusException If an error occurs when reading the setting.
     */
    public IJSONObject shouldShowRenewLoginPrompt() throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject resp = RuntimeProperties.getJSONProvider().getJSONObject();
            resp.put("shouldShowPrompt", Boolean.FALSE);

            if (RuntimeProperties.getUpstreamServer().contains("sartopo.com")) {
                // If upstream is sartopo.com we should check if we have shown the warning
                // in the past week.
                final String lastWarnedAtStr = dao.getSetting(SARTOPO_UPSTREAM_WARNING_KEY);
                // With no stored timestamp the value is 0, so the first check always passes.
                final long lastWarnedAt = lastWarnedAtStr == null ? 0 : Long.parseLong(lastWarnedAtStr);
                final long now = System.currentTimeMillis();
                // The window is 604,800,000 ms (7 days). The timestamp is saved before true is
                // returned, so the prompt shows at most once per window.
                if (now - lastWarnedAt > TimeUnit.DAYS.toMillis(7)) {
                    // We haven't shown it in past 7 days, update the timestamp and tell the
                    // app it can show the prompt to the user.
                    dao.putSetting(SARTOPO_UPSTREAM_WARNING_KEY, Long.toString(now));
                    resp.put("shouldShowPrompt", Boolean.TRUE);
                }
            }

            return resp;
        });
    }

    public IJSONObject parseGeo(final String geoText, final int altZoom) throws HandlerStatusException {
        return wrapBody(() -> {
            final Parsing.Geo result = Parsing.parseGeo(geoText, altZoom);
            final IJSONObject geo = RuntimeProperties.getJSONProvider().getJSONObject();
            if (result == null) {
                throw new HandlerStatusException(500, "Unable to parse geo URI:\n" + geoText);
            }
            if (result.parseError) {
                geo.put("parseError", Boolean.TRUE);
            }
            final IJSONArray center = RuntimeProperties.getJSONProvider().getJSONArray();
            geo.put("center", center);
            // Longitude goes first, then latitude.
            center.add(result.lon);
            center.add(result.lat);
            // A zoom of 1 or below is left out of the reply.
            if (result.zoom > 1) {
                geo.put("zoom", result.zoom);
            }
            if (result.query != null) {
                geo.put("query", result.query);
            }
            return geo;
        });
    }

    public IJSONObject processShortLink(final String linkId) throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject resp = api.request("GET", "/api/v1/shortlink/" + linkId, null);
            if (resp == null) {
                throw new HandlerStatusException(500, "Error while processing shortlink");
            }

            return resp;
        });
    }

    public IJSONObject getShareableId(final String server, final String shareableId) throws HandlerStatusException {
        return wrapBody(() -> {
            IJSONObject resp = RuntimeProperties.getJSONProvider().getJSONObject();

            // Only the exact string "sartopo.com" selects SAR mode. Any other value, null
            // included, selects CAL.
            ServerMode.Mode mode = "sartopo.com".equals(server) ? ServerMode.Mode.SAR : ServerMode.Mode.CAL;

            resp.put("shareableId", ShareableId.fromRequest(shareableId, mode).getIdForStorage());
            return resp;
        });
    }

    /**
     * Checks whether the user should be prompted for an app store review. This is based on the
     * following criteria:
     * <p>
     *   1. User has downloads OR</p>
     * <p>
     *   2. User caused the initial sync with the server more than 180 days ago.</p>
     * <p>
     *   3. It has been more than 180 days since they were last prompted for an app review.</p>
     * <p>
     *   4. User is signed in and is not a guest.</p>
     *
     * @param initialSyncMillis Millisecond timestamp when the user first caused their app to sync
     *                          with the server.
     * @return A response with a boolean field 'doShowReviewPrompt'.
     * @throws HandlerStatusException If an error occurs while reading the settings.
     */
    public IJSONObject appStoreReviewReady(final long initialSyncMillis) throws HandlerStatusException {
        // 6 months in milliseconds - 30 days per month * 24 hours per day * 60 minutes per hour *
        // 60 seconds per minute * 1000 milliseconds per second * 6 months.
        final long sixMonthsMs = 30L * 24 * 60 * 60 * 1000 * 6;
        return wrapBody(() -> {
            final long lastReviewTime = mobileSettingsProvider.getDeviceSettings().getLong("last_review_time", 0L);
            final UserAccount account = dao.getOfflineAccount();

            IJSONObject response = RuntimeProperties.getJSONProvider().getJSONObject();

            // An initialSyncMillis of 0 always passes the age check. With the defaults, a first
            // check needs only a signed-in, non-guest account.
            boolean doShowReviewPrompt =
                    System.currentTimeMillis() - lastReviewTime > sixMonthsMs
                            && account != null
                            && !account.isGuest()
                            && (fileProvider.hasDownloads() || System.currentTimeMillis() - initialSyncMillis > sixMonthsMs);
            response.put("doShowReviewPrompt", doShowReviewPrompt);

            if (doShowReviewPrompt) {
                // The time is saved only when the prompt is shown, so a false result does not
                // restart the 180-day window.
                mobileSettingsProvider.getDeviceSettings().putLong("last_review_time", System.currentTimeMillis());
            }

            return response;
        });
    }

    /**
     * Returns null when the URI can't be parsed, has no authority, or its connection can't be
     * opened. This also fetches response headers from the link's server for every URL, whatever
     * its type.
     */
    private URLInfo getUrlInfo(String uri) {
        final URI u;
        try {
            u = URI.create(uri);
        } catch(IllegalArgumentException e) {
            return null;
        }
        // Opaque URIs such as mailto: have no authority, and returning here avoids a null getPath
        // below.
        if (u.getAuthority() == null) return null;
        final URLInfo info = new URLInfo();

        // Split the path into segments
        final String[] segments = u.getPath().split("/");

        // Copy all path segments, excluding the leading empty segment
        info.setSegments(Arrays.copyOfRange(segments, Math.min(1, segments.length), segments.length));
        // Lower-cased with Locale.ROOT so host comparison doesn't depend on the device locale.
        info.setServer(u.getAuthority().toLowerCase(Locale.ROOT));
        info.setScheme(u.getScheme());
        info.setFragment(u.getFragment());
        info.setUrl(uri);

        final URL url;
        try {
            url = new URL(uri);
        } catch (IOException e) {
            return null;
        }

        final URLConnection conn;
        try {
            conn = url.openConnection();
        } catch (IOException e) {
            return null;
        }

        // Get metadata for adding the file to the DB
        final String contentDisposition = conn.getHeaderField("Content-Disposition");

        // Set filename to null by default
        String filename = null;

        // Filename is available
        if (contentDisposition != null) {
            // For example, attachment; filename="map.pdf" gives map.pdf.
            filename = contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
        }

        info.setContentType(conn.getContentType());
        info.setContentLength(conn.getContentLength());
        info.setFilename(filename);

        // Only want to retrieve the request header, so disconnect here
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }

        return info;
    }

    /**
     * If the upstream is caltopo.com or has no authority, links on either caltopo.com or
     * sartopo.com are accepted. Any other upstream needs an exact, case-insensitive authority
     * match.
     */
    private boolean isValidServer(URLInfo info) {
        // This compares authorities, so a port must match as well.
        String server = URI.create(RuntimeProperties.getUpstreamServer()).getAuthority();
        if (server != null) {
            server = server.toLowerCase(Locale.ROOT);
        }
        if (StringUtils.isEmpty(server) || "caltopo.com".equals(server)) {
            // the default upstream accepts both caltopo.com and sartopo.com codes
            if ("sartopo.com".equals(info.getServer())) {
                server = "sartopo.com";
            } else {
                server = "caltopo.com";
            }
        }
        return server.equals(info.getServer());
    }

    private String getQRMapSheetTitle(URLInfo info) {
        // When there is no usable filename, the title is the current local time in the pattern
        // MM/dd/yy HH:mm followed by " QR Scan".
        if (StringUtils.isEmpty(info.getFilename()) || StringUtils.isBlank(info.getFilename())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
            return dateFormat.format(new Date()) + " QR Scan";
        }
        return info.getFilename() + " QR Scan";
    }

    /**
     * Never returns normally. It logs the URI to metrics and throws a 500 carrying the user-facing
     * message.
     */
    private IJSONObject appLinkError(String message, String uri, String error) throws HandlerStatusException {
        metrics.log("Invalid app link " + uri + ": " + error);
        throw new HandlerStatusException(500, message);
    }

    private IJSONObject mapSheetError() {
        IJSONObject jsonErrorResponse = RuntimeProperties.getJSONProvider().getJSONObject();
        jsonErrorResponse.put("message", MAPSHEET_ERROR_MSG);

        return jsonErrorResponse;
    }

    /**
     * The parts of a scanned URL plus the header data read from its server. contentLength is -1
     * when the server gave no size.
     */
    protected class URLInfo {
        private String url;
        private String scheme;
        private String server;
        private String[] segments;
        private String fragment;
        private String filename;
        private String contentType;
        private long contentLength;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public String[] getSegments() {
            return segments;
        }

        public void setSegments(String[] segments) {
            this.segments = segments;
        }

        public String getFragment() {
            return fragment;
        }

        public void setFragment(String fragment) {
            this.fragment = fragment;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }
    }
}
