/*
 * Computes a 256×256 visibility mask for one map tile as seen from an observer, then renders it as
 * a coloured tile image. getTile parses the query, takes the observer height from the DEM and
 * calls viewshed. viewshed bounds the tile's bearings and nearest range, then sets up a fan of
 * radial traces. getInitialAltitudes fills each trace's highest altitude angle up to that nearest
 * range. For each pixel, checkVisible extends the two traces around its bearing with step until
 * they reach the pixel's range, then compares their interpolated horizon angle with the pixel's
 * own angle. The traces persist across pixels, so later pixels reuse the stepping done for earlier
 * ones.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class ViewshedProvider {

	/**
	 * Used only at the end of getTile to turn the pixel matrix into an image.
	 */
	public ImageProvider imageProvider;

	@Inject
	public ViewshedProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

	/**
	 * Takes the ImageProvider from a ComponentMap instead of having it injected.
	 */
	public ViewshedProvider(ComponentMap map) {
		this(map.get(ImageProvider.class));
	}
	/**
	 * Returns whether the pixel at rad_bearing and wm_range is seen. bearings holds the span's min
	 * and max, and n is its number of intervals. traces must be spaced evenly from bearings[0] by
	 * (max - min) / n, so idx_lo and idx_hi are the traces just below and above the bearing; they
	 * are the same trace when the bearing lies exactly on one.
	 */
	public boolean checkVisible(ViewshedState state, double rad_bearing, double wm_range, double pixelAltitude, double[] bearings, int n, ViewshedTraceState[] traces) {
		double min = bearings[0];
		double max = bearings[1];
		double theta = (max - min)/n;
		int idx_lo = (int) Math.floor((rad_bearing - min) / theta);
		int idx_hi = (int) Math.ceil((rad_bearing - bearings[0]) / theta);
				
		// Interpolation weight between the lo and hi traces, from 0 to 1. With theta 0.01 and a
		// bearing 0.025 past min, idx_lo is 2, idx_hi is 3 and weight is 0.5.
		double weight = (rad_bearing - traces[idx_lo].rad_bearing)/theta; 
	
		// Slot in max_altitudes for the pixel's range. With base range 1000, resolution 10 and
		// range 1055 it is slot 5.
		int idx_target = (int) Math.floor((wm_range - state.wm_base_range) / state.wm_resolution);
				
		// Each round steps only the trace that lags, or both when they are level, so the two stay
		// close enough for their max_altitudes to be compared at the same index.
		while(traces[idx_lo].idx_range < idx_target || traces[idx_hi].idx_range < idx_target) {
			// The highest index both traces have already filled.
			int idx_xtrace = Math.min(traces[idx_lo].idx_range, traces[idx_hi].idx_range);

			double max_altitude = traces[idx_lo].max_altitudes[idx_xtrace] * (1 - weight) + traces[idx_hi].max_altitudes[idx_xtrace] * weight;
			// Each trace's max_altitudes never decreases with index, so a peak already above pixelAltitude at
			// a nearer index would also be above it at idx_target.
			if(max_altitude > pixelAltitude) {
				return false;
			}
			
			// step out range step for endpoints
			double wm_range_fixed = Math.min(traces[idx_lo].wm_range, traces[idx_hi].wm_range);
			double step_size = state.wm_resolution;
			
			// inside the base range the step may grow with the distance from either end
			if(wm_range_fixed < state.wm_base_range) {
				// Example: with base range 10240 and the endpoint at 5120, the step is
				// max(resolution, 5120 / 1024) = 5.
				step_size = Math.max(step_size, Math.min(wm_range_fixed, 
						state.wm_base_range - wm_range_fixed) / 1024.0);
			}
			
			// Only an endpoint within half a step of the nearer one moves, so the farther trace
			// waits for the other to catch up.
			if(traces[idx_lo].wm_range - wm_range_fixed < step_size / 2.0) {
				step(state, traces[idx_lo], step_size);
			}
			if(traces[idx_hi].wm_range - wm_range_fixed < step_size / 2.0) {
				step(state, traces[idx_hi], step_size);
			}
		}
		
		// Both traces now cover idx_target, so this running maximum includes all sampled terrain
		// between the observer and the pixel.
		double max_altitude = traces[idx_lo].max_altitudes[idx_target] * (1 - weight) + traces[idx_hi].max_altitudes[idx_target] * weight;
		if(max_altitude > pixelAltitude) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Moves one trace outward by step metres, samples the DEM there and records the running
	 * maximum altitude angle. A step that would cross wm_base_range is cut short to land on it
	 * exactly, so indexed slots start right at the base range.
	 */
	public void step(ViewshedState state, ViewshedTraceState trace, double step) {
		if(trace.wm_range < state.wm_base_range && trace.wm_range + step > state.wm_base_range) {
			step = state.wm_base_range - trace.wm_range;
		} else if(trace.wm_range < state.wm_base_range & trace.m_elevation_last >= 0) {
			
			// Scale factor at the midpoint of the path from the observer to the trace's current
			// end.
			double scaleFactor = WebMercator.getScaleFactor(state.wm_observer.getY() + (trace.wm_range * trace.dy / 2.0));
			step = Math.min(
							state.wm_base_range - trace.wm_range,
							Math.max(step, Visibility.stepSize(
											trace.max_altitudes[trace.idx_range],
											trace.wm_range * scaleFactor,
											trace.m_elevation_last - state.m_elevation_observer))
							);
		}
		
		trace.wm_range += step;		
		double[] r = { state.wm_observer.getX() + trace.wm_range * trace.dx, state.wm_observer.getY() + trace.wm_range * trace.dy };
		WMPoint wmPoint = new WMPoint(r);
		
		// The projected range is corrected by the scale factor at the midpoint between the
		// observer and the sample.
		double avgY = (state.wm_observer.getY() + wmPoint.getY())/2.0;
		double scaleFactor = WebMercator.getScaleFactor(avgY);
		
		// Kept so the next call can size its step from it.
		trace.m_elevation_last = state.dem.read(step, wmPoint, DEMTileGrid.Units.METERS)[0];

		double dz = Visibility.altitude(
							trace.wm_range * scaleFactor,
							trace.m_elevation_last - state.m_elevation_observer);

		// Inside the base range idx_range stays 0, so slot 0 collects the maximum over that whole
		// stretch; each step beyond it adds one slot.
		if(trace.wm_range > state.wm_base_range) {
			trace.idx_range++;
		}
		// At slot 0, Math.max(0, ...) compares the slot with itself, which keeps the value
		// getInitialAltitudes stored there.
		trace.max_altitudes[trace.idx_range] = Math.max(dz, trace.max_altitudes[Math.max(0, trace.idx_range - 1)]);
	}


	
	/**
	 * Fills max_altitudes[0] of every trace with terrain near the observer, in rings one
	 * resolution apart. It continues while the chord between neighbouring bearings is under half a
	 * resolution. On each ring, bearings are grouped so that one pair of DEM samples, taken at the
	 * group's edge bearings, serves several traces, with the altitude interpolated linearly by
	 * bearing.
	 */
	public void getInitialAltitudes(ViewshedState state, ViewshedTraceState[] traces, double[] bearings, int n, double dxMax) {
	
		double wm_range = state.wm_resolution;
		double rad_range_step = state.wm_resolution;
		double angledelta = (bearings[1] - bearings[0]) / n;
		double chord = Math.sin(angledelta) * wm_range;
		
		while(wm_range < state.wm_base_range && chord < (state.wm_resolution / 2.0)) {
			// Example: a range step of 10 and a chord of 2 give 5 traces per sample pair; the
			// count falls as the rings widen.
			int bearings_per_step = Math.min((int) Math.round(rad_range_step / chord), n);
			double dxmin = Math.PI; // starts above any altitude angle
			for(int step = 0; step < Math.ceil(n / (double) bearings_per_step); step++) {
				double bearing_lo = bearings[0] + angledelta * bearings_per_step * step;
				double mathAngle = Math.PI / 2 - bearing_lo;
				double lo_cos = Math.cos(mathAngle);
				double lo_sin = Math.sin(mathAngle);
				DEMTileGrid dem = state.dem;
				double wm_range_lo_x = state.wm_observer.getX() + wm_range * lo_cos;
				double wm_range_lo_y = state.wm_observer.getY() + wm_range * lo_sin;
				double[] r = { wm_range_lo_x,  wm_range_lo_y };
				WMPoint wm_range_lo = new WMPoint(r);
				double m_elevation_lo = dem.read(rad_range_step, wm_range_lo, DEMTileGrid.Units.METERS)[0];
				double scale_factor_lo = WebMercator.getScaleFactor(state.wm_observer.getY() + (lo_sin * wm_range / 2.0)); 
				double bearing_hi = bearings[0] + angledelta * bearings_per_step * (step + 1);
				double hi_cos = Math.cos(Math.PI / 2 - bearing_hi);
				double hi_sin = Math.sin(Math.PI / 2 - bearing_hi);
				double wm_range_hi_x = state.wm_observer.getX() + wm_range * hi_cos;
				double wm_range_hi_y = state.wm_observer.getY() + wm_range * hi_sin;
				double[] r1 = { wm_range_hi_x,  wm_range_hi_y };
				WMPoint wm_range_hi = new WMPoint(r1);
				double m_elevation_hi = dem.read(rad_range_step, wm_range_hi, DEMTileGrid.Units.METERS)[0];
				double scale_factor_hi = WebMercator.getScaleFactor(state.wm_observer.getY() + (hi_sin * wm_range / 2.0));
				double dxLo = Visibility.altitude(wm_range * scale_factor_lo, m_elevation_lo - state.m_elevation_observer);
				double dxHi = Visibility.altitude(wm_range * scale_factor_hi, m_elevation_hi - state.m_elevation_observer);
				dxmin = Math.min(Math.min(dxmin, dxLo), dxHi);
				for(int i = 0; i < bearings_per_step; i++) {
					int x = step * bearings_per_step + i;
					if(x < n) {
						traces[x].wm_range = wm_range;
						double a = (traces[x].rad_bearing - bearing_lo) / (bearing_hi - bearing_lo);
						// Keeps the largest angle seen for this trace over all rings. wm_range is
						// left at the last ring sampled, which is where step continues from.
						traces[x].max_altitudes[0] = Math.max(dxLo * (1.0 - a) + dxHi * a, traces[x].max_altitudes[0]);
					}
				}				
			}
			// Stops once even the lowest angle on this ring is above dxMax, the angle of the
			// tile's highest elevation at the base range.
			if(dxmin > dxMax) {
				break;
			}
			wm_range += rad_range_step;
			// The loop also ends when the chord reaches half a resolution, after which each trace
			// is sampled on its own in step.
			chord = wm_range * Math.sin(angledelta);
		}
	}
	
	/**
	 * Returns visibility as [x][y] with y counted from the top. A missing DEM tile gives all
	 * false. The grid zoom is capped at 14; a deeper tile reads the zoom-14 DEM tile under it.
	 */
	public boolean[][] viewshed(WMPoint wm_observer, double m_elevation_observer, DEMTileGrid dem, int zoomLevel, int tileX, int tileY) throws IOException {
		
		int google_tileY = WebMercator.GoogleY(tileY, zoomLevel);
		// Example: zoom 16 gives shift 2, so tile x 1000 reads DEM tile 250.
		int grid_zoom = Math.min(zoomLevel, 14);
		int shift = zoomLevel - grid_zoom;
		
		double wm_resolution = WebMercator.Resolution(grid_zoom);
		// Starting at min 2π and max -2π lets the first bearing set both values. bearings_rev
		// tracks the same span with any bearing above π moved down by 2π.
		double[] bearings = new double[] { Math.PI * 2, -Math.PI * 2 };
		double[] bearings_rev = new double[] { Math.PI * 2, -Math.PI * 2 }; 
	
		DEMTile demTile = dem.getTMS(grid_zoom, tileX >> shift, google_tileY >> shift);
		
		if(demTile == null) {
			return new boolean[256][256];
		}
		
		int[] pixel;
		double bearing, wm_range;
		WMPoint wm_pixel;
		
		double min_wm_range_base = Visibility.m_earth_radius * 4;
		double m_height_scale_factor = 1.0;
		int maxElevation = 0;
		
		// Scans the whole DEM tile for its highest elevation. On border pixels only, it also
		// collects the bearing span, the nearest range and the smallest scale factor.
		for(int x = 0; x < 256; x++) {
			for(int y = 0; y < 256; y++) {
				pixel = readMeters(demTile, shift, tileX, google_tileY, x, y);
				maxElevation = Math.max(pixel[0], maxElevation);
				if(x == 0 || y == 0 || x == 255 || y == 255) {
					wm_pixel = WebMercator.PixelsToMeters(tileX * 256 + x, google_tileY * 256 + (255 - y), zoomLevel);
					bearing = Visibility.bearing(wm_observer, wm_pixel);
					wm_range = Math.sqrt(Math.pow(wm_pixel.getY() - wm_observer.getY(), 2) + Math.pow(wm_pixel.getX() - wm_observer.getX(), 2));
					m_height_scale_factor = Math.min(m_height_scale_factor, WebMercator.getScaleFactor((wm_observer.getY() + wm_pixel.getY()) / 2.0));
					
					bearings[0] = Math.min(bearing, bearings[0]);
					bearings[1] = Math.max(bearing, bearings[1]);
					
					if(bearing > Math.PI) {
						bearing = bearing - 2 * Math.PI;
					}
					bearings_rev[0] = Math.min(bearing, bearings_rev[0]);
					bearings_rev[1] = Math.max(bearing, bearings_rev[1]);
					min_wm_range_base = Math.min(min_wm_range_base, wm_range);
				}
			}
		}
		
		int pixel_x = tileX * 256;
		int pixel_y = google_tileY * 256;
		WMPoint tileNW = WebMercator.PixelsToMeters(pixel_x, pixel_y, zoomLevel);
		WMPoint tileSE = WebMercator.PixelsToMeters(pixel_x + 255, pixel_y + 255, zoomLevel);
		
		// An observer strictly inside the tile gets a nearest range of 0, so every trace is
		// stepped out from the observer.
		if(wm_observer.getX() > tileNW.getX() && wm_observer.getX() < tileSE.getX() &&
				wm_observer.getY() > tileNW.getY() &&
				wm_observer.getY() < tileSE.getY()) { 
			min_wm_range_base = 0;
		}
		
		// A span over π means the border bearings wrap past north. For example, 6.2 and 0.1
		// radians become about -0.08 and 0.1 in the wrapped form.
		boolean bearingsWrapNorth = (bearings[1] - bearings[0]) > Math.PI;
		// The wrapped span is used only when the observer is more than 1.5 resolutions away.
		// Otherwise bearingsWrapNorth is cleared, so pixel bearings stay in [0, 2π).
		if(bearingsWrapNorth && min_wm_range_base > wm_resolution * 1.5) {
			bearings = bearings_rev;
		} else{
			bearingsWrapNorth = false;
		}
		

		ViewshedState state = new ViewshedState(wm_observer, m_elevation_observer, min_wm_range_base, wm_resolution, dem);
	
		int n = 255; // n bearing intervals across the 256 x 256 pixels in the view
	
		// array to hold the trace states, with one spare trace past the last bearing
		ViewshedTraceState[] traces = new ViewshedTraceState[n + 2];
		// visibility per pixel
		boolean[][] result = new boolean[256][256];
				
		double wm_max_elev_range = min_wm_range_base * m_height_scale_factor;
		
		double min_delta_elevation = Visibility.altitude(wm_max_elev_range, maxElevation - m_elevation_observer);
		double wm_horizon_radius = Visibility.m_earth_radius * Math.acos(Visibility.m_earth_radius    / (Visibility.m_earth_radius + m_elevation_observer));
		double wn_elev_radius = Visibility.m_earth_radius * Math.acos(Visibility.m_earth_radius   / (Visibility.m_earth_radius + maxElevation));
		// Skips all tracing when the nearest range exceeds the observer's horizon distance plus
		// that of the highest terrain. For example, 100 m of height gives R·acos(R/(R+100)), about
		// 35.7 km.
		boolean outOfRange = wm_max_elev_range > wm_horizon_radius + wn_elev_radius;

		if(outOfRange) {
			return result;
		}
		
		double pixelAltitude;
		int num_bearings = n;
		double delta_bearing = (bearings[1] - bearings[0]) / num_bearings;
		ViewshedTraceState trace;
		
		// Trace x sits at bearings[0] + x·delta_bearing, so the last trace lies one interval past
		// bearings[1].
		for(int x = 0; x < n + 2; x++) {
			trace = new ViewshedTraceState(bearings[0] + x * delta_bearing);
			traces[x] = trace;
		}
		getInitialAltitudes(state, traces, bearings, num_bearings, min_delta_elevation);
		
		for(int x = 0; x < 256; x++) {
			for(int y = 0; y < 256; y++) {
				wm_pixel = WebMercator.PixelsToMeters(pixel_x + x, 255 - y + pixel_y, zoomLevel);
				bearing = Visibility.bearing(wm_observer, wm_pixel);
				wm_range = Math.sqrt(Math.pow(wm_pixel.getY() - wm_observer.getY(),2) + Math.pow(wm_pixel.getX() - wm_observer.getX(),2)) ;
				pixelAltitude = Visibility.altitude(WebMercator.getScaleFactor((wm_observer.getY() + wm_pixel.getY()) / 2.0) * wm_range, readMeters(demTile, shift, tileX, google_tileY, x, y)[0] - m_elevation_observer + 0.67);
				// Pixel bearings are wrapped only when the wrapped span was chosen, so they stay
				// in the same form as bearings.
				if(bearingsWrapNorth && bearing > Math.PI) {
					bearing = bearing - 2 * Math.PI;
				}
				result[x][y] = checkVisible(state, bearing, wm_range, pixelAltitude,  bearings, num_bearings, traces); 
			}
		
		}
		return result;
	}

	/** Pixel x, y (y from the top) of TMS tile tileX, tileY, read from the DEM tile shift zooms above it. */
	private static int[] readMeters(DEMTile demTile, int shift, int tileX, int tileY, int x, int y) {
		// Example: with shift 1, tileX 3 and x 10, (768 + 10) >> 1 = 389, and & 0xff gives DEM
		// column 133.
		return demTile.readMeters(((tileX * 256 + x) >> shift) & 0xff, 255 - (((tileY * 256 + 255 - y) >> shift) & 0xff));
	}

	/**
	 * Parses qs as two coordinates split by 'b', then an optional 'e' with the height above ground
	 * and an optional 'c' with a six-digit hex colour. For example, a tail of "e30cff8000" gives
	 * height 30 and colour {255, 255, 128, 0}.
	 */
	public TileImage getTile(String qs, int zoomLevel, int tileX, int tileY) throws IOException {
		String[] colourParts, heightParts, coordinateParts;
		double minAltitudeAboveDem = 20.0;
		int[] pngColor = new int[] {255, 255, 0, 0};
		colourParts = qs.split("c");
		heightParts = colourParts[0].split("e");
		coordinateParts = heightParts[0].split("b");
		if(heightParts.length > 1) {
			// Heights below 2 are raised to 2.
			minAltitudeAboveDem = Math.max(2.0, Double.parseDouble(heightParts[1]));
		}
		if(colourParts.length > 1) {
			pngColor = new int[] {255, Integer.parseInt(colourParts[1].substring(0,2), 16), Integer.parseInt(colourParts[1].substring(2,4), 16), Integer.parseInt(colourParts[1].substring(4,6), 16)};
		}
		
		
		// The part after 'b' is the first CTPoint argument, and the part before it is the second.
		WMPoint wmPoint  = WebMercator.LatLngToMeters(new CTPoint(Double.parseDouble(coordinateParts[1]), Double.parseDouble(coordinateParts[0])));
		DEMTileGrid dem = new DEMTileGrid();
		
		// The observer elevation is the DEM value read at the point plus minAltitudeAboveDem.
		boolean[][] visible = this.viewshed(wmPoint, dem.read(14, wmPoint, DEMTileGrid.Units.METERS)[0] + minAltitudeAboveDem, dem, zoomLevel, tileX, tileY);
		PixelMatrix matrix = new PixelMatrix(256,256);
		
		int[] transparent = new int[] {0,0,0,0};
		for(int x = 0; x < 256; x++) {
			for(int y = 0; y < 256; y++) {
				// Visible pixels get pngColor, and the rest are left fully transparent.
				matrix.setPixel(x, y, visible[x][y] ? pngColor : transparent);
			}
		}
		
		return imageProvider.getTile(matrix);
		
	}
}
