/*
 * Renders terrain sightline images and answers visibility queries over a DEM tile grid. Each query
 * builds a trace state for one bearing from the observer and steps outward along it. traceRay
 * records, for a list of target elevation angles, the ground point where the terrain first rises
 * to each one, while visible tests whether terrain blocks the line to a single target. sightline
 * runs traceRay once per image column, using longitude as bearing and latitude as elevation angle,
 * and then colours pixels from map layers or inks outlines through PenInkTracer. getSightlineTile,
 * identify and getVisiblePOIs take the observer's height above the DEM and call these.
 */
package org.welvavio.base.sightline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMBoundingBox;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.DEMTileGrid;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.RGBTileGrid;
import org.welvavio.base.mapping.Visibility;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.ResourceProvider;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class SightlineProvider {

	private final ILogger logger = LogFactory.getLogger(SightlineProvider.class);
	private ResourceProvider resourceProvider;
	private ImageProvider imageProvider;

	@Inject
	public SightlineProvider(ResourceProvider resourceProvider, ImageProvider imageProvider) {
		this.resourceProvider = resourceProvider;
		this.imageProvider = imageProvider;
	}

	public SightlineProvider(ComponentMap map) {
		this(map.get(ResourceProvider.class), map.get(ImageProvider.class));
	}

	
	/**
	 * Walks one ray from range start to end in steps of resolution, filling state.results in
	 * target order and advancing state.targetIndex. obstruction is the terrain's elevation angle
	 * at each sample. Recursive calls share the same state, so a refine pass picks up where its
	 * caller left off, and the caller returns once every target is filled.
	 */
	private void traceRay(DEMTileGrid map, SightlineTraceState state, double start, double end, double resolution) {
		// Because prevobstruction starts at -PI, a crossing on the first sample interpolates to a
		// dt near zero, which puts it at that sample.
		double prevobstruction = -Math.PI, obstruction;
		// Visibility.m_max_elevation (4420 m) is the highest terrain elevation assumed by the cutoff
		// at the end of the loop.
		double altitude = Visibility.rangeForMaxAltitude(Visibility.m_max_elevation - state.observerElevation);
		for(double i = start; i <= end; i += resolution) {
			
			// Ground width of one angular cell at this range, scaled by quality; refinement stops
			// once the step is no coarser than this.
			double cellsize = Math.sin(state.resolutionRad) * i * state.quality;
			
			WMPoint gcp = new WMPoint(new double[] {state.observer.getX() + i * state.dx, state.observer.getY() + i * state.dy});
			// The scale factor at the mid-latitude between observer and sample converts range i
			// into the distance passed to Visibility.altitude.
			double scalefactor = WebMercator.getScaleFactor((state.observer.getY() + gcp.getY()) / 2);

			// elevation and elevation step at this range; the step extrapolates the terrain half a sample away
			double[] elev = map.interpolateStep(WebMercator.Zoom(resolution), gcp, DEMTileGrid.Units.METERS)[0];
			obstruction = Visibility.altitude(i * scalefactor, elev[0] - state.observerElevation);
			// A sample triggers when the terrain reaches the target angle, or when the terrain
			// extrapolated half a step away does (forward for negative targets, backward
			// otherwise), so a crossing between coarse samples is not skipped.
			if(obstruction >= state.targetAltitude || Visibility.altitude((i + (state.targetAltitude < 0 ? 1 : -1) * resolution / 2) * scalefactor, elev[0] + elev[1] * 16 * resolution - state.observerElevation) >= state.targetAltitude) {
				double newres = 1;
				// refine around this range at half the resolution while the step is coarser than the cell size
				if(resolution / 2.5 > Math.max(state.quality * 9.5, cellsize)) {
					traceRay(map, state, Math.max(state.quality * 9.5, i - resolution / 4), Math.min(i + resolution / 4, state.maxRange), resolution / 2);
				} else {
					if(obstruction >= state.targetAltitude) {
						// If a refine window crosses on its first sample, prevobstruction is still
						// -PI, so the window is retraced from one step earlier to get a real
						// previous angle.
						if(i == start && (i - resolution) > 0) {
							traceRay(map, state, i - resolution, i + newres, resolution);
						} else {
							// One sample can satisfy several targets, so each is recorded in turn.
							// dt interpolates linearly between the previous and current angles and
							// is clamped to [0, resolution]. Example: previous 0.010, current
							// 0.020, target 0.015 gives dt = resolution / 2.
							while(obstruction >= state.targetAltitude && state.targetIndex < state.results.length) {
								double dt = Math.min(resolution, Math.max(0, (obstruction - state.targetAltitude) / (obstruction - prevobstruction) * resolution));
								state.results[state.targetIndex] = new SightlineTraceResult(new WMPoint(new double[]{gcp.getX() - dt * state.dx, gcp.getY() - dt * state.dy}), resolution, cellsize, i);
								state.targetIndex++;
								if(state.targetIndex < state.results.length) {
									state.targetAltitude = state.altitudes[state.targetIndex];
								} else {
									return;
								}
							}
						}
					}
				}
				// A recursive refine may have filled the last target, so this level stops too.
				if(state.targetIndex >= state.results.length) {
					return;
				}
			}
			// performance optimization - stop looking once the target altitude is above anything the terrain can reach
			if(state.targetAltitude > Visibility.altitude(i * scalefactor > altitude ? i * scalefactor : altitude, Visibility.m_max_elevation - state.observerElevation)) {
				break;
			}
			prevobstruction = obstruction;
		}
	}

	/**
	 * Builds a size[0] by size[1] image covering bbox. Each column's bearing is its longitude in
	 * radians and each row's target angle is its latitude in radians, so the tile shows terrain as
	 * seen from the observer. quality is raised to at least 1.
	 */
	private TileImage sightline(WMPoint observer, double observerElevation, DEMTileGrid map, RGBTileGrid[] rgbmap, int[] size, WMBoundingBox bbox, int quality) throws IOException {
		double dxorig = (bbox.getRight() - bbox.getLeft()) / size[0];
		double dyorig = (bbox.getTop() - bbox.getBottom()) / size[1];
		// One pixel's longitude span in radians, used as the angular cell size. Example: a 256 px
		// tile spanning 1.40625 degrees gives about 0.0000959.
		double resolutionRad = (WebMercator.MetersToLatLng(bbox.getSE()).getLng() - WebMercator.MetersToLatLng(bbox.getSW()).getLng()) / size[0] * Math.PI / 180;

		quality = Math.max(1, quality);
		int width = size[0];
		int height = size[1];

		// mask marks pixels to ink as outlines; dest starts with every component at 0xff.
		boolean[][] mask = new boolean[width][height];
		PixelMatrix dest = new PixelMatrix(width, height);
		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				dest.setPixel(x, y, new int[]{0xff, 0xff, 0xff, 0xff});
			}
		}

		// Rows -1 and height are added, so row y, stored at y + 1, has neighbours at indices y and
		// y + 2.
		double[] altitudes = new double[height + 2];
		for(int i = -1; i < height + 1; i++) {
			altitudes[i + 1] = (WebMercator.MetersToLatLng(new WMPoint(new double[] {bbox.getLeft(), bbox.getBottom() + i * dyorig})).getLat()) * Math.PI / 180;
		}

		// When pixel column x is drawn, results1 holds the column traced at x - 1 and results0 the
		// one at x - 2, and results (column x) is the other neighbour.
		SightlineTraceResult[] results0 = null, results1 = null;

		// trace extra columns beyond the tile edges; each column is compared with the two traced before it
		for(int x = -2; x < width + 2; x++) {
			double long0 = (WebMercator.MetersToLatLng(new WMPoint(new double[] {bbox.getLeft() + x * dxorig, bbox.getBottom()})).getLng()) * Math.PI / 180;
			SightlineTraceState state = new SightlineTraceState(observer, observerElevation, long0, resolutionRad, altitudes);
			state.quality = quality;
			// The coarse pass uses 4892 m steps and leaves 2446 m free at each end; traceRay
			// refines near crossings.
			traceRay(map, state, 1223 * 2, state.maxRange - (1223 * 2), 1223 * 4);

			SightlineTraceResult[] results = state.results;

			// Night mode applies when the first layer's alias is "n"; in that mode, samples with
			// components 1 to 3 all at most 1 are also drawn white.
			boolean night = rgbmap != null && rgbmap[0] != null && "n".equals(rgbmap[0].getAlias());
			
			// Only in-tile columns are painted; the extra columns only feed the neighbour window.
			if(x >= 0 && x < width) {
				if(rgbmap != null) {
					for(int y = 0; y < height; y++) {
						SightlineTraceResult result = results1[y + 1];
						if(result != null) {
							// Layers are sampled in order at a zoom matching the cell size, with a
							// minimum of 2.5. The first sample with a non-zero first component is
							// drawn; the last layer is drawn regardless, and a zero first
							// component becomes white. Rows are flipped because y counts up from
							// the bottom.
							for(int i = 0; i < rgbmap.length; i++) {
								if(rgbmap[i] != null) {
									int[] rgba = rgbmap[i].resample(WebMercator.Zoom(Math.max(2.5, result.cellSize)), result.location);
									if(rgba[0] != 0x00 || i == rgbmap.length - 1) {
										if(rgba[0] == 0x00 || night && rgba[1] <= 1 && rgba[2] <= 1 && rgba[3] <= 1) {
											rgba = new int[] {0xff, 0xff, 0xff, 0xff};
										}
										dest.setPixel(x, height - y - 1, rgba);
										break;
									}
								}
							}
						}
					}
				}

				// Outline mode also runs when a leading comma in the map put a null first entry
				// before a colour layer.
				if(rgbmap == null || rgbmap[0] == null) {
					for(int y = 0; y < height; y++) {
						SightlineTraceResult result = results1[y + 1];
						if(result != null) {
							// A row that hit terrain beside one that did not (left, right or
							// above) lies on the terrain edge and is inked.
							if(results0[y + 1] == null || results[y + 1] == null || results1[y + 2] == null) {
								mask[x][y] = true;
								continue;
							}
							// A range jump to the row above of more than 1.5 steps (e.g. 10000 to
							// 12000 with a 1000 step) leaves a gap. If the midpoint terrain sits
							// more than one pixel angle below this row, the pixel is inked as a
							// ridge.
							if((results1[y + 2].range - result.range)/(result.resolution) > 1.5) {
								double r0 = result.range;
								double r1 = results1[y + 2].range;
								double rm = (r0 + r1) / 2;
								double gcx = (result.location.getX() + results1[y + 2].location.getX()) / 2;
								double gcy = (result.location.getY() + results1[y + 2].location.getY()) / 2;
								double sfm = WebMercator.getScaleFactor((observer.getY() + gcy) / 2);
								if(Visibility.altitude(rm * sfm, map.interpolate(result.resolution, new WMPoint(new double[]{gcx, gcy}), DEMTileGrid.Units.METERS)[0] - observerElevation) + resolutionRad < altitudes[y + 1]) {
									mask[x][y] = true;
									// Inking extends up to 8 rows above while, at row y + i, a
									// neighbour's range differs from this column's by over five
									// times that neighbour's gap to this pixel's range. It stops
									// at the first row that fails this test or lacks data.
									for(int i = 1; i <= 8; i++) {
										if(y + i >= height) break;
										if(results0[y + i + 1] == null || results1[y + i + 1] == null || results[y + i + 1] == null) break;
										if(Math.abs((results0[y + i + 1].range - results1[y + i + 1].range)/(results0[y + i + 1].range - result.range)) > 5 || Math.abs((results[y+i+1].range - results1[y+i+1].range)/(results[y+i+1].range - result.range)) > 5) {
											mask[x][y + i] = true;
										} else {
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			// The window shifts so that the next iteration sees this column as results1.
			results0 = results1;
			results1 = results;
		}

		TileImage image = imageProvider.getTile(dest);
		DrawableImage bufim = imageProvider.getDrawable(image);

		// Masked pixels go to PenInkTracer row by row, with the active region reset after each
		// row, and are then rendered onto the drawable copy of dest.
		if(rgbmap == null || rgbmap[0] == null) {
			PenInkTracer tracer = new PenInkTracer();
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					if(mask[x][y]) {
						tracer.plot(x, y);
					}
				}
				tracer.setActiveRegion(0, y, width, height);
			}
			tracer.render(bufim, 1);
		}

		return imageProvider.getTile(bufim);
	}

	/**
	 * Renders the 256x256 tile x, y at zoom for an observer standing height metres above the DEM
	 * at origin; returns null below zoom 2. An empty map gives outlines only.
	 */
	public TileImage getSightlineTile(int zoom, int x, int y, CTPoint origin, Integer height, String map, int quality) throws IOException {
		WMPoint observer = WebMercator.LatLngToMeters(origin);
		RGBTileGrid[] rgbmap = null;

		if(zoom < 2) {
			return null;
		}

		// Tile indices wrap into 0..2^zoom-1; e.g. at zoom 3, x = -1 becomes 7 and x = 9 becomes
		// 1.
		int maxTile = (int) Math.pow(2.0, zoom);

		if(x < 0 || x >= maxTile) {
			while(x < 0) x += maxTile;
			while(x >= maxTile) x -= maxTile;
		}
		if(y < 0 || y >= maxTile) {
			while(y < 0) y += maxTile;
			while(y >= maxTile) y -= maxTile;
		}

		WMBoundingBox bbox = WebMercator.TileBounds(x, WebMercator.GoogleY(y, zoom), zoom);

		// A leading comma adds a null first grid, giving colour plus outlines. A layer that still
		// contains a comma uses a composite tile template for zooms 6 to 21; otherwise the alias
		// is looked up.
		if(map != null && map.length() > 0) {
			String layer = map;
			if(map.startsWith(",")) {
				layer = map.substring(1);
			}

			MapSource source;
			if(layer.indexOf(",") > 0) {
				source = new MapSource();
				source.setType(MapSource.Type.TILE);
				source.setMaxZoom(21);
				source.setMinZoom(6);
				source.setTemplate("/tile/composite/{Z}/{X}/{Y}.png?layer=" + layer);
			} else {
				source = RuntimeProperties.getMapSourceByAlias(layer);
			}

			rgbmap = map.startsWith(",") ? new RGBTileGrid[] { null, new RGBTileGrid(source, null) }  : new RGBTileGrid[]{ new RGBTileGrid(source, null) };				
		} 

		DEMTileGrid demmap = new DEMTileGrid();
		double elev = demmap.interpolate(9.5, observer, DEMTileGrid.Units.METERS)[0];

		return sightline(observer, elev + height, demmap, rgbmap, new int[] { 256, 256 }, bbox, quality);
    }

	/**
	 * Returns the first ground point along bearingIn (radians) where terrain reaches elevation
	 * angle altitudeIn, seen from height metres above the DEM, or null if none is found within
	 * maxRange. Sampling starts at 152 m with 304 m steps.
	 */
	public CTPoint identify(CTPoint olatlng, int height, double altitudeIn, double bearingIn) {
		WMPoint observer = WebMercator.LatLngToMeters(olatlng);

		DEMTileGrid demmap = new DEMTileGrid();
		double elev = demmap.interpolate(9.5, observer, DEMTileGrid.Units.METERS)[0];

		double observerElevation = elev + height;

		SightlineTraceState state = new SightlineTraceState(observer, observerElevation, bearingIn, 0.001, new double[]{altitudeIn});
		state.quality = 1;
        traceRay(demmap, state, 152, state.maxRange - 152, 152 * 2);
        if(state.results[0] == null) {
        	return null;
        }
        return WebMercator.MetersToLatLng(state.results[0].location);
    }

    /**
     * Returns false at the first sample whose terrain angle reaches the target's. Samples whose
     * extrapolated terrain exceeds it are rechecked after the pass over ± resolution/4 at half the
     * step. res bounds refinement and is finer near both ends: start 25600 with maxRange 100000
     * gives min(100, 289) = 100.
     */
    private boolean visible(DEMTileGrid map, VisibleTraceState state, double start, double end, double resolution) {
        ArrayList<Double> refineRanges = new ArrayList<Double>();
		for(; start <= end;) {
			double res = Math.min(Math.max(9.5, start / 256), Math.max(152, (state.maxRange - start) / 256));
			WMPoint gcp0 = new WMPoint(new double[] {state.observer.getX() + start * state.dx, state.observer.getY() + start * state.dy});
			double scalefactor = WebMercator.getScaleFactor((state.observer.getY() + gcp0.getY()) / 2);
			double[] elev = map.interpolateStep(WebMercator.Zoom(resolution), gcp0, DEMTileGrid.Units.METERS)[0];
			double obstruction = Visibility.altitude(start * scalefactor, elev[0]-state.observerElevation);
			if(obstruction >= state.targetAltitude) {
				return false;
			} else {
				double extrapolatedObstruction = Visibility.altitude((start + (state.targetAltitude < 0 ? 1 : -1) * resolution / 2) * scalefactor, elev[0] + elev[1] * 4 * resolution - state.observerElevation);
								
				if(extrapolatedObstruction > state.targetAltitude && resolution > res) {
					refineRanges.add(start);
				}
			}
			start += resolution;
			// If the step overshoots end by less than half a step, the last sample is taken
			// exactly at end.
			if(start > end && start - resolution / 2 < end) {
				start = end;
			}

		}
		
		for(double range : refineRanges) {
			if(!visible(map, state, Math.max(18, range - resolution / 4), Math.min(range + resolution / 4, state.maxRange - 50), resolution / 2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fetches candidate summits from the topo server and keeps those with a clear line of sight,
	 * setting bearing and angle in degrees plus range. Returns null if the request throws, an
	 * empty list on a status of 300 or more or when there are no features, and otherwise the
	 * resume index with up to 1000 POIs.
	 */
	public Pair<Integer,List<POI>> getVisiblePOIs(CTPoint olatlng, double height, int startAt, double[] filter) {
		height = Math.max(2, height);
		WMPoint observer = WebMercator.LatLngToMeters(olatlng);
		DEMTileGrid demmap = new DEMTileGrid();
		double elev = demmap.interpolate(9.5, observer, DEMTileGrid.Units.METERS)[0];
		double observerElevation = elev + height;

		String q = RuntimeProperties.getProperty("welvavio.topo.server") + "query/summit?point=" + RequestUtil.encodeURIComponent(Arrays.toString(olatlng.getCoordinates())) + "&elev=" + observerElevation;
		IJSONObject response = null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = RequestUtil.open(q);
			con.setRequestMethod("GET");
			int resp = con.getResponseCode();
			if(resp >= 300) {
				logger.w("Get visible poi for point " + olatlng.getLat() + "," + olatlng.getLng() + " failed with http error code " + resp);
			} else {
				is = con.getInputStream();
				String content = IOUtils.toString(is, StandardCharsets.UTF_8);
				IOUtils.closeQuietly(is);
				response = RuntimeProperties.getJSONProvider().getJSONObject(content);
			}
		} catch(Exception ex) {
			logger.w("Get visible poi for point " + olatlng.getLat() + "," + olatlng.getLng() + " failed", ex);
			return null;
		} finally {
			IOUtils.closeQuietly(is);
			if(con != null) {
				con.disconnect();
			}
		}

		List<POI> pois = new ArrayList<POI>();
		if(response == null) return new Pair<Integer, List<POI>>(0, pois);

		IJSONArray features = response.getJSONArray("features");
		if(features == null) return new Pair<Integer,List<POI>>(0, pois); 

		// A startAt outside 1..size-1 restarts from the first feature.
		if(startAt <= 0 || startAt >= features.size()) {
			startAt = 0;
		}
		
		int i = startAt;
		for(; i < features.size() && pois.size() < 1000; i++) {
			POI poi = new POI();
			IJSONObject json = features.getJSONObject(i);
			if(json == null) continue;
			poi.fromGeoJSON(json);
			
			WMPoint location = WebMercator.LatLngToMeters(poi.getPosition());
			VisibleTraceState state = new VisibleTraceState(observer, observerElevation, location, poi.getElevation());

			// filter is [min angle, min bearing, max angle, max bearing] in degrees. When max
			// bearing is at most 180, bearings past 180 turn negative so a range can span north:
			// -30..30 accepts 350 as -10.
			if(filter != null) {
				if(state.targetAltitude * 180 / Math.PI < filter[0] || state.targetAltitude * 180 / Math.PI > filter[2]) {
					continue;
				}
				double bearing = state.bearing * 180 / Math.PI;
				if(filter[3] <= 180 && bearing > 180) {
					bearing -= 360;
				}
				if(bearing < filter[1] || bearing > filter[3]) {
					continue;
				}
			}
			
			double resolution = Math.min(9784, state.maxRange / 4);
			// The trace starts at Visibility.range for that height drop and target angle plus half
			// a step, or at half a step otherwise, and ends 500 m plus half a step before the
			// target.
			double minres = observerElevation > Visibility.m_max_elevation ? Visibility.range(Visibility.m_max_elevation - observerElevation, state.targetAltitude) + resolution / 2 : resolution / 2;
			if(visible(demmap, state, minres, state.maxRange - resolution / 2 - 500, resolution)) {
				double bearing = state.bearing * 180 / Math.PI;
				if((filter == null || filter[3] <= 180) && bearing > 180) {
					bearing -= 360;
				}
				poi.setBearing(bearing);
				poi.setAltitude(state.targetAltitude * 180 / Math.PI);
				// Range is maxRange times the mid-latitude scale factor, rounded.
				poi.setRange((int) Math.round(state.maxRange * state.scalefactor));
				pois.add(poi);
			}
		}

		return new Pair<Integer,List<POI>>(i, pois);
	}
}
