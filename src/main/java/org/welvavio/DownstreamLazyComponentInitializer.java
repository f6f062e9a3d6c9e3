/*
 * Wires the offline web front end at construction time. It adds a "geoimage" source to the
 * TileProvider and registers page, REST and client API routes on the RequestDispatcher. The
 * collaborative-map handler, client handler and geo-image tile provider are reached through
 * Providers inside each lambda, so they are resolved when a request or tile arrives, not when
 * routes are registered. Map pages require an offline account in SQLiteDAO and otherwise redirect
 * to the offline login page. initializeObjectGraph asks a DownstreamComponent for its top-level
 * objects in a set order, ending with the two lazy initializers so their registrations run.
 */
package org.welvavio;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerRedirectException;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.HttpResponseUtils;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.offline.model.Download;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class DownstreamLazyComponentInitializer {
    @Inject
    public DownstreamLazyComponentInitializer(
            RequestDispatcher dispatcher,
            TileProvider tileProvider,
            AdminService adminService,
            SQLiteDAO dao,
            Provider<CollaborativeMapRequestHandler> collaborativeMapRequestHandlerProvider,
            Provider<DownstreamGeoImageTileProvider> downstreamGeoImageTileProvider,
            AdminService adminService1,
            Provider<ClientRequestHandler> clientRequestHandlerProvider
    ) {
        // The tile lambda receives seven values but forwards six: the flag argument is dropped
        // before calling getGeoImageTile.
        tileProvider.addTileSource("geoimage", (mapId, flag, x, y, zoom, scale, showOriginal) -> downstreamGeoImageTileProvider.get().getGeoImageTile(mapId, x, y, zoom, scale, showOriginal));

        // The handler never returns normally; throwing HandlerRedirectException is how the
        // dispatcher is told to redirect "/" to "/map.html".
        dispatcher.registerJSPRequest(HttpMethod.GET, "/", (r, m) -> { throw new HandlerRedirectException("/map.html"); });
        dispatcher.registerJSPRequest(HttpMethod.GET, "/map.html", (r, m) -> {
            // A null offline account means no user is signed in offline, so the map page sends the
            // browser to "/offline-login".
            if(dao.getOfflineAccount() == null) {
                throw new HandlerRedirectException("/offline-login");
            }
            return collaborativeMapRequestHandlerProvider.get().processShowMapRequest(r);
        });
        // m holds the path variables; the value matched by {tid} is read before the account check
        // and passed through unchanged.
        dispatcher.registerJSPRequest(HttpMethod.GET, "/m/{tid}", (r, m) -> {
            // Only the offline user may view the map
            String truncatedTid = m.get("tid");
            if(dao.getOfflineAccount() == null) {
                throw new HandlerRedirectException("/offline-login");
            }
            // The offline account is fetched a second time from the DAO and handed to the handler
            // along with the tid.
            return collaborativeMapRequestHandlerProvider.get().processShowCollabMapRequest(r, dao.getOfflineAccount(), truncatedTid);
        });
        dispatcher.register(HttpMethod.POST, "/rest/out", (r, m) -> {
            // The export state object is POSTed inline
            try {
                // The "state" parameter is passed as the raw request string. Any exception from
                // the export becomes a 500 response whose body is the exception message, so the
                // error does not reach the dispatcher.
                return collaborativeMapRequestHandlerProvider.get().handleExportRequest(r, r.getParameter("state"));
            } catch (Exception ex) {
                return new CTResponse(500, ex.getMessage());
            }
        });
        // The "state" parameter is parsed to a JSON object through RuntimeProperties' JSON
        // provider before the call. Unlike the map pages, this route performs no offline-account
        // check, so the account passed on may be null.
        dispatcher.registerJSPRequest(HttpMethod.GETORPOST, "/client/data", (r, m) -> clientRequestHandlerProvider.get().handleDataRequest(RuntimeProperties.getJSONProvider().getJSONObject(r.getParameter("state")), r.getParameter("verification"), dao.getOfflineAccount()), null);

        // Offline client API
        dispatcher.registerAPIHandler(HttpMethod.GET, "/client/networkstatusmessage", (m, j, a) -> clientRequestHandlerProvider.get().getAPIStatusMessage());
        dispatcher.register(HttpMethod.GETORPOST, "/client/start-activate/", (r, m) -> {
            try {
                // A successful activation result is wrapped with apiOk. HandlerStatusException is
                // turned into apiError carrying its own status and message; any other exception
                // propagates to the dispatcher.
                return HttpResponseUtils.apiOk(clientRequestHandlerProvider.get().startActivation(r.getSession()));
            } catch (HandlerStatusException ex) {
                return HttpResponseUtils.apiError(ex.getStatus(), ex.getMessage());
            }
        });
        dispatcher.registerJSPRequest(HttpMethod.GETORPOST, "/client/finish-activate", (r, m) -> clientRequestHandlerProvider.get().activateClient(r.getSession(), r.getParameter("code"), r.getParameter("name")));
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/sync", (m, j, a) -> clientRequestHandlerProvider.get().syncClient());
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/deactivate", (m, j, a) -> clientRequestHandlerProvider.get().deactivateClient());

        // "/client/tiles" and "/client/coverage" both end in handleCoverageRequest, so they return
        // the same result.
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/tiles", (m, j, a) -> clientRequestHandlerProvider.get().handleCoverageRequest());

        dispatcher.registerAPIHandler(HttpMethod.GET, "/client/queue-api", (m, j, a) -> clientRequestHandlerProvider.get().handleQueueApiRequest());
        // j is the parsed JSON input and may be null. The download type falls back to
        // Download.TYPE_OFFLINE_TILES both when there is no JSON and when it lacks a "type" key.
        dispatcher.registerAPIHandler(HttpMethod.GET, "/client/download", (m, j, a) -> clientRequestHandlerProvider.get().handleCheckDownloadRequest(j == null ? Download.TYPE_OFFLINE_TILES : j.getString("type", Download.TYPE_OFFLINE_TILES)));
        // Same path as the GET route above; the HTTP method chooses between checking a download
        // and starting one.
        dispatcher.registerAPIHandler(HttpMethod.POST, "/client/download", (m, j, a) -> clientRequestHandlerProvider.get().handleStartDownloadRequest(j));
        dispatcher.registerAPIHandler(HttpMethod.POST, "/client/downloads-retry", (m, j, a) -> clientRequestHandlerProvider.get().handleRetryDownloads());
        dispatcher.registerAPIHandler(HttpMethod.POST, "/client/tiles-query", (m, j, a) -> clientRequestHandlerProvider.get().handleTileQuery(j));
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/coverage", (m, j, a) -> clientRequestHandlerProvider.get().handleCoverageRequest());
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/downloads-cancel", (m, j, a) -> clientRequestHandlerProvider.get().handleCancelDownloads());
        dispatcher.registerAPIHandler(HttpMethod.GETORPOST, "/client/tiles-delete", (m, j, a) -> clientRequestHandlerProvider.get().handleDeleteTileRequest(j));
        dispatcher.registerJSPRequest(HttpMethod.GET, "/client/downloads-queue", (r, a) -> clientRequestHandlerProvider.get().handleQueueUIRequest());
        dispatcher.registerAPIHandler(HttpMethod.GET, "/client/queue-api", (m, j, a) -> clientRequestHandlerProvider.get().handleQueueApiRequest());
    }

    /**
     * Each accessor call makes the component build that object, and its dependencies, now rather
     * than on first use; the return values are discarded. The two lazy initializers come last, and
     * their constructors perform the remaining handler registration.
     */
    public static void initializeObjectGraph(DownstreamComponent downstreamComponent) {
        // Ensure that the top-level singletons get constructed
        downstreamComponent.dao().accountObjectManager = downstreamComponent.accountObjectManager();
        downstreamComponent.serverInfo();

        // Other toplevel singletons needing initialization, not reachable from request dispatch
        downstreamComponent.apiClientProvider();
        downstreamComponent.mapObjectService();
        downstreamComponent.requestDispatcher();
        downstreamComponent.viewshedProvider();
        downstreamComponent.downstreamGeoImageTileProvider();
        downstreamComponent.iconProvider();
        downstreamComponent.imageryHandler();

        // Routable request handlers
        downstreamComponent.commonRequestHandler();
        downstreamComponent.downstreamRequestHandler();
        downstreamComponent.collaborativeMapRequestHandler();

        // Lazy components, which register the remaining handlers
        downstreamComponent.lazyComponentInitializer();
        downstreamComponent.downstreamLazyComponentInitializer();
    }
}
