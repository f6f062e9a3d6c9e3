package org.welvavio.common;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HttpMethod;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.common.imaging.TileImage;

/**
 * Construction is what matters: the constructor registers the tile, icon, SVG image, sunlight,
 * viewshed and elevation routes on the dispatcher. Being handed the LayerProvider means it has
 * been built, and with it the caches the elevation tiles read through.
 * <ul>
 * <li>/tile/{type}/{z}/{x}/{y}.png (see ImageryHandler), /icon.png and /icon@2x.png ?cfg=,
 * /resource/imagery/svg.png ?path=&amp;color=&amp;weight=, /resource/imagery/svgpath.png ?pattern=</li>
 * <li>/sunlight/{z}/{x}/{y}.png ?time= ("today", "M-D" or "M-D-HHMM"): how much sunlight reaches
 * the ground</li>
 * <li>/viewshed/{z}/{x}/{y}.png ?q=LATbLNG[eHEIGHT][cRRGGBB]: the ground seen from a point</li>
 * <li>/dem/sunpoint, grossstats, visible, pointstats, viewtile/{z}/{x}/{y}.png and viewid: see
 * ElevationHandler</li>
 * </ul>
 */
@Singleton
public class LazyComponentInitializer {

	@Inject
	public LazyComponentInitializer(RequestDispatcher dispatcher, TileProvider tileProvider, SolarInfoProvider solarInfoProvider,
			ViewshedProvider viewshedProvider, LayerProvider layerProvider, MobileImageryHandler imageryHandler, ElevationHandler elevationHandler) {
		dispatcher.register(HttpMethod.GET, "/tile/{type}/{z}/{x}/{y}", imageryHandler::handleTileRequest);
		dispatcher.register(HttpMethod.GET, "/icon.png", (r, m) -> imageryHandler.handleIconRequest(r, 1));
		dispatcher.register(HttpMethod.GET, "/icon@2x.png", (r, m) -> imageryHandler.handleIconRequest(r, 2));
		dispatcher.register(HttpMethod.GET, "/resource/imagery/svg.png", (r, m) -> imageryHandler.handleSVGPathRequest(r));
		dispatcher.register(HttpMethod.GET, "/resource/imagery/svgpath.png", (r, m) -> imageryHandler.handleSVGPatternRequest(r));

		dispatcher.register(HttpMethod.GET, "/sunlight/{z}/{x}/{y}", (r, m) -> {
			String time = r.getParameter("time");
			return png(solarInfoProvider.getSunlightTile(time == null ? "today" : time, z(m), x(m), y(m)));
		});
		dispatcher.register(HttpMethod.GET, "/viewshed/{z}/{x}/{y}", (r, m) -> png(viewshedProvider.getTile(r.getParameter("q"), z(m), x(m), y(m))));

		dispatcher.register(HttpMethod.GET, "/dem/sunpoint", (r, m) -> elevationHandler.handleSunpointRequest(r));
		dispatcher.register(HttpMethod.GETORPOST, "/dem/grossstats", (r, m) -> elevationHandler.handleGrossStatRequest(r));
		dispatcher.register(HttpMethod.GET, "/dem/visible", (r, m) -> elevationHandler.handleVisiblePointRequest(r));
		dispatcher.register(HttpMethod.GETORPOST, "/dem/pointstats", (r, m) -> elevationHandler.handleDEMRequest(r));
		dispatcher.register(HttpMethod.GET, "/dem/viewtile/{z}/{x}/{y}", (r, m) -> elevationHandler.handleSightlineTileRequest(r, z(m), x(m), y(m)));
		dispatcher.register(HttpMethod.GET, "/dem/viewid", (r, m) -> elevationHandler.handleSightlineIdentifyRequest(r));
	}

	private static int z(Map<String, String> uriVariables) {
		return Integer.parseInt(uriVariables.get("z"));
	}

	private static int x(Map<String, String> uriVariables) {
		return Integer.parseInt(uriVariables.get("x"));
	}

	/** The row, from a last path segment such as "1583.png". */
	private static int y(Map<String, String> uriVariables) {
		return Integer.parseInt(uriVariables.get("y").replace(".png", ""));
	}

	private static CTResponse png(TileImage tile) {
		if (tile == null) return new CTResponse(404, "No tile");
		CTResponse response = CTResponse.fromResource(tile.write(), "image/png");
		response.setHeader("Cache-Control", "no-cache");
		return response;
	}
}
