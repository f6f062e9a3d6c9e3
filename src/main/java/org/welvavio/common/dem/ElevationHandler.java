package org.welvavio.common.dem;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.DEMTileGrid;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.sightline.POI;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * Answers from the elevation tiles: sun and sunlight at a point, statistics of an area and along
 * points, summits in sight, sightline tiles and where a line of sight meets the ground; and adds
 * elevations to coordinates (GPX export). Points are given as "lat,lng"; areas and point lists as
 * a GeoJSON geometry in the "json" parameter. Elevations are metres, angles degrees.
 */
@Singleton
public class ElevationHandler extends BaseRequestHandler {
	/** Metres per pixel of the elevation tiles read, that of zoom 14. */
	private static final double RESOLUTION = 9.5;
	private static final int GRID_STEPS = 64;
	private static final String[] ASPECTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	private final CacheProvider cacheProvider;
	private final SolarInfoProvider solarInfoProvider;
	private final SightlineProvider sightlineProvider;
	private final RequestDispatcher dispatcher;

	@Inject
	public ElevationHandler(CacheProvider cacheProvider, SolarInfoProvider solarInfoProvider, SightlineProvider sightlineProvider, RequestDispatcher dispatcher) {
		this.cacheProvider = cacheProvider;
		this.solarInfoProvider = solarInfoProvider;
		this.sightlineProvider = sightlineProvider;
		this.dispatcher = dispatcher;
	}

	public ElevationHandler(ComponentMap map) {
		this(map.get(CacheProvider.class), map.get(SolarInfoProvider.class), map.get(SightlineProvider.class), map.get(RequestDispatcher.class));
	}

	/**
	 * Sets each coordinate's elevation, {lng, lat} becoming {lng, lat, elevation}; a longer one
	 * keeps its other values.
	 */
	public void addLocalElevationToCoordinates(double[][] coordinates) {
		DEMTileGrid grid = new DEMTileGrid();
		for (int i = 0; i < coordinates.length; i++) {
			double[] coordinate = coordinates[i];
			double elevation = Math.round(elevation(grid, coordinate[0], coordinate[1])[0] * 10) / 10.0;
			if (coordinate.length < 3) {
				coordinates[i] = new double[] {coordinate[0], coordinate[1], elevation};
			} else {
				coordinate[2] = elevation;
			}
		}
	}

	/**
	 * The sun's positions and the sunlight on the ground through the year (SolarInfoProvider's
	 * sunlight info), with the ground's elevation and, under "sun", the sun and moon times of the
	 * given day.
	 */
	public IJSONObject getSunpoint(String ll, long time) throws HandlerStatusException {
		CTPoint point = parsePoint(ll);
		String key = String.format(Locale.ROOT, "sunpoint-%.5f,%.5f", point.getLat(), point.getLng());
		Nullable<Serializable> cached = cacheProvider.get(key);
		IJSONObject result;
		if (cached != null) {
			result = RuntimeProperties.getJSONProvider().getJSONObject((String) cached.get());
		} else {
			result = solarInfoProvider.getSunlightInfo(point);
			result.put("elevation", elevation(new DEMTileGrid(), point.getLng(), point.getLat())[0]);
			cacheProvider.set("sunpoint", key, result.toString(), 3600);
		}
		result.put("sun", solarInfoProvider.getSunMoonInfo(point, time));
		return result;
	}

	/**
	 * Elevation, slope and aspect over a polygon: the least, greatest and mean elevation, the mean
	 * slope and the share of the ground facing each way.
	 */
	public IJSONObject getGrossStats(IJSONObject geometry) throws HandlerStatusException {
		IJSONArray coordinates = geometry == null ? null : geometry.getJSONArray("coordinates");
		if (coordinates == null || coordinates.size() == 0 || coordinates.getJSONArray(0) == null) throw new HandlerStatusException(400, "A polygon is needed");
		double[][] ring = points(coordinates.getJSONArray(0));
		double west = Double.MAX_VALUE, south = Double.MAX_VALUE, east = -Double.MAX_VALUE, north = -Double.MAX_VALUE;
		for (double[] p : ring) {
			west = Math.min(west, p[0]);
			east = Math.max(east, p[0]);
			south = Math.min(south, p[1]);
			north = Math.max(north, p[1]);
		}
		DEMTileGrid grid = new DEMTileGrid();
		int samples = 0;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0, slopeSum = 0;
		int[] facing = new int[ASPECTS.length];
		for (int i = 0; i < GRID_STEPS; i++) {
			for (int j = 0; j < GRID_STEPS; j++) {
				double lng = west + (east - west) * (i + 0.5) / GRID_STEPS;
				double lat = south + (north - south) * (j + 0.5) / GRID_STEPS;
				if (!inside(ring, lng, lat)) continue;
				double[] value = elevation(grid, lng, lat);
				samples++;
				min = Math.min(min, value[0]);
				max = Math.max(max, value[0]);
				sum += value[0];
				slopeSum += value[1];
				facing[(int) Math.round(value[2] / 45) % ASPECTS.length]++;
			}
		}
		if (samples == 0) throw new HandlerStatusException(400, "The polygon covers no ground");
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("samples", samples);
		result.put("min", min);
		result.put("max", max);
		result.put("mean", sum / samples);
		result.put("slope", slopeSum / samples);
		IJSONObject aspect = RuntimeProperties.getJSONProvider().getJSONObject();
		for (int i = 0; i < ASPECTS.length; i++) aspect.put(ASPECTS[i], facing[i] / (double) samples);
		result.put("aspect", aspect);
		return result;
	}

	/**
	 * Each point's [lng, lat, elevation, slope, aspect] under "points", and along them the least
	 * and greatest elevation, the climb, the descent and the distance in metres.
	 *
	 * @param geometry a GeoJSON Point, MultiPoint or LineString
	 */
	public IJSONObject getDEMStats(IJSONObject geometry) throws HandlerStatusException {
		IJSONArray coordinates = geometry == null ? null : geometry.getJSONArray("coordinates");
		if (coordinates == null || coordinates.size() == 0) throw new HandlerStatusException(400, "Points are needed");
		double[][] points = coordinates.getJSONArray(0) == null ? new double[][] {{coordinates.getDouble(0), coordinates.getDouble(1)}} : points(coordinates);
		DEMTileGrid grid = new DEMTileGrid();
		IJSONArray values = RuntimeProperties.getJSONProvider().getJSONArray();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, gain = 0, loss = 0, distance = 0;
		double[] previous = null;
		for (double[] p : points) {
			double[] value = elevation(grid, p[0], p[1]);
			values.add(RuntimeProperties.getJSONProvider().getJSONArray(new double[] {p[0], p[1], value[0], value[1], value[2]}));
			min = Math.min(min, value[0]);
			max = Math.max(max, value[0]);
			if (previous != null) {
				gain += Math.max(0, value[0] - previous[2]);
				loss += Math.max(0, previous[2] - value[0]);
				distance += groundDistance(previous[0], previous[1], p[0], p[1]);
			}
			previous = new double[] {p[0], p[1], value[0]};
		}
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("points", values);
		result.put("min", min);
		result.put("max", max);
		result.put("gain", gain);
		result.put("loss", loss);
		result.put("distance", distance);
		return result;
	}

	/**
	 * Summits seen from a point: under "pois" their GeoJSON, under "next" where the next page of
	 * the summit list starts.
	 *
	 * @param height the eyes' height above the ground
	 */
	public IJSONObject getVisiblePoints(String ll, double height, int start) throws HandlerStatusException {
		Pair<Integer, List<POI>> visible = sightlineProvider.getVisiblePOIs(parsePoint(ll), height, start, null);
		if (visible == null) throw new HandlerStatusException(502, "The summit list is unavailable");
		IJSONArray pois = RuntimeProperties.getJSONProvider().getJSONArray();
		for (POI poi : visible.getSecond()) pois.add(poi.toGeoJSON());
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("next", visible.getFirst());
		result.put("pois", pois);
		return result;
	}

	/**
	 * Where a line of sight first meets the ground: "found", and then its "lat" and "lng".
	 *
	 * @param height the eyes' height above the ground
	 * @param lookat "altitude,bearing" of the line, in degrees
	 */
	public IJSONObject identify(String ll, int height, String lookat) throws HandlerStatusException {
		String[] angles = lookat == null ? new String[0] : lookat.split(",");
		if (angles.length != 2) throw new HandlerStatusException(400, "lookat must be altitude,bearing");
		CTPoint hit = sightlineProvider.identify(parsePoint(ll), height, Math.toRadians(Double.parseDouble(angles[0])), Math.toRadians(Double.parseDouble(angles[1])));
		IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
		result.put("found", hit != null);
		if (hit != null) {
			result.put("lat", hit.getLat());
			result.put("lng", hit.getLng());
		}
		return result;
	}

	/**
	 * @param location the observer, "lat,lng"
	 * @param texture the layers shown where the ground is seen, or null
	 */
	public TileImage getSightlineTile(int z, int x, int y, String location, int height, String texture, int quality) throws IOException, HandlerStatusException {
		return sightlineProvider.getSightlineTile(z, x, y, parsePoint(location), height, texture, quality);
	}

	public CTResponse handleSunpointRequest(CTRequest request) {
		String time = request.getParameter("time");
		return dispatcher.wrapAPI(request, account -> getSunpoint(request.getParameter("ll"), time == null ? System.currentTimeMillis() : Long.parseLong(time)));
	}

	public CTResponse handleGrossStatRequest(CTRequest request) {
		return dispatcher.wrapAPI(request, account -> getGrossStats(json(request)));
	}

	public CTResponse handleDEMRequest(CTRequest request) {
		return dispatcher.wrapAPI(request, account -> getDEMStats(json(request)));
	}

	public CTResponse handleVisiblePointRequest(CTRequest request) {
		String start = request.getParameter("start");
		return dispatcher.wrapAPI(request, account -> getVisiblePoints(request.getParameter("ll"), Double.parseDouble(request.getParameter("e")), start == null || start.isEmpty() ? 0 : Integer.parseInt(start)));
	}

	public CTResponse handleSightlineIdentifyRequest(CTRequest request) {
		return dispatcher.wrapAPI(request, account -> identify(request.getParameter("ll"), Integer.parseInt(request.getParameter("e")), request.getParameter("lookat")));
	}

	public CTResponse handleSightlineTileRequest(CTRequest request, int z, int x, int y) throws IOException {
		try {
			TileImage tile = getSightlineTile(z, x, y, request.getParameter("location"), Integer.parseInt(request.getParameter("alt")), request.getParameter("texture"), Integer.parseInt(request.getParameter("q")));
			if (tile == null) return new CTResponse(404, "No tile");
			CTResponse response = CTResponse.fromResource(tile.write(), "image/png");
			response.setHeader("Cache-Control", "no-cache");
			return response;
		} catch (HandlerStatusException e) {
			return new CTResponse(e.getStatus(), e.getMessage());
		}
	}

	public void handleSunpointRequest(HttpServletResponse res, String ll) {
		try {
			respondJSON(res, getSunpoint(ll, System.currentTimeMillis()));
		} catch (HandlerStatusException e) {
			respondJSONError(res, e.getStatus(), e.getMessage());
		}
	}

	public void handleGrossStatRequest(HttpServletResponse res, IJSONObject json) {
		try {
			respondJSON(res, getGrossStats(json));
		} catch (HandlerStatusException e) {
			respondJSONError(res, e.getStatus(), e.getMessage());
		}
	}

	public void handleVisiblePointRequest(HttpServletResponse res, String ll, double height, int start) {
		try {
			respondJSON(res, getVisiblePoints(ll, height, start));
		} catch (HandlerStatusException e) {
			respondJSONError(res, e.getStatus(), e.getMessage());
		}
	}

	public void handleDEMRequest(HttpServletResponse res, IJSONObject json) {
		try {
			respondJSON(res, getDEMStats(json));
		} catch (HandlerStatusException e) {
			respondJSONError(res, e.getStatus(), e.getMessage());
		}
	}

	public void handleSightlineTileRequest(HttpServletResponse res, int z, int x, int y, String location, int height, String texture, int quality) {
		try {
			sendImage(res, getSightlineTile(z, x, y, location, height, texture, quality), 0);
		} catch (HandlerStatusException e) {
			sendError(res, e.getStatus());
		} catch (IOException e) {
			sendError(res, e.getMessage());
		}
	}

	public void handleSightlineIdentifyRequest(HttpServletResponse res, String ll, int height, String lookat) {
		try {
			respondJSON(res, identify(ll, height, lookat));
		} catch (HandlerStatusException e) {
			respondJSONError(res, e.getStatus(), e.getMessage());
		}
	}

	private static IJSONObject json(CTRequest request) {
		return RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
	}

	/** "lat,lng" as a point. */
	private static CTPoint parsePoint(String ll) throws HandlerStatusException {
		String[] parts = ll == null ? new String[0] : ll.split(",");
		try {
			if (parts.length == 2) return new CTPoint(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new HandlerStatusException(400, "Expected lat,lng: " + ll);
	}

	/** {elevation, slope, aspect} at a point. */
	private static double[] elevation(DEMTileGrid grid, double lng, double lat) {
		return grid.interpolate(RESOLUTION, WebMercator.LatLngToMeters(new CTPoint(lng, lat)), DEMTileGrid.Units.METERS);
	}

	private static double groundDistance(double lng0, double lat0, double lng1, double lat1) {
		WMPoint a = WebMercator.LatLngToMeters(new CTPoint(lng0, lat0));
		WMPoint b = WebMercator.LatLngToMeters(new CTPoint(lng1, lat1));
		return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY()) * WebMercator.getScaleFactor((a.getY() + b.getY()) / 2);
	}

	private static double[][] points(IJSONArray array) {
		double[][] points = new double[array.size()][];
		for (int i = 0; i < points.length; i++) {
			IJSONArray point = array.getJSONArray(i);
			points[i] = new double[] {point.getDouble(0), point.getDouble(1)};
		}
		return points;
	}

	/** Whether a point lies inside a ring of {lng, lat}, by counting crossings. */
	private static boolean inside(double[][] ring, double lng, double lat) {
		boolean inside = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			if ((ring[i][1] > lat) != (ring[j][1] > lat)
					&& lng < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
