/*
 * Renders 256x256 sunlight and shadow tiles and per-point yearly exposure tables. It computes the
 * sun's position, scores each pixel by its slope-based angle of incidence, and traces across the
 * elevation grid toward the sun to test for blocking terrain. getSunlightTile turns a time string
 * into one or more azimuth/altitude pairs. The per-tile illuminated pass then fills a memoised
 * pixel grid held in a SolarTraceState for each pair. getSunlightInfo runs the same trace for one
 * point, and getSunMoonInfo hands rise, set and moon data to the suncalc library.
 */
package org.welvavio.base.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.geometry.CTBoundingBox;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class SolarInfoProvider {
	

	/**
	 * Turns the finished pixel matrix into a tile, and also supplies the blank tile returned at
	 * low zoom.
	 */
	private ImageProvider imageProvider;

	@Inject
	public SolarInfoProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

	/**
	 * Resolves the ImageProvider from a ComponentMap instead of taking it by injection.
	 */
	public SolarInfoProvider(ComponentMap map) {
		this(map.get(ImageProvider.class));
	}
    
    /**
     * Looks up the DEM tile at the given TMS coordinates and converts the pixel's slope and aspect
     * from degrees to radians.
     */
    private double getAngleOfIncidence(int zoom, int tx, int ty, int tileX, int tileY, double azimuth, double altitude, DEMTileGrid dem) throws IOException {
    	DEMTile tile = dem.getTMS(zoom, tx, ty);    	
    	return getAngleOfIncidence(Math.toRadians(tile.getSlope(tileX, tileY)), Math.toRadians(tile.getAspect(tileX, tileY)), azimuth, altitude);
    }
    
    /**
     * Returns the cosine of the sun's angle of incidence on a tilted surface, clamped to 0 for
     * surfaces facing away. For example, flat ground with the sun at 30° altitude has a zenith of
     * 60°, giving 0.5.
     */
    private double getAngleOfIncidence(double slope, double aspect, double azimuth, double altitude) {
    	double effectiveAspect = slope == 0 ? azimuth : aspect;
    	double zenith = (Math.PI / 2) - altitude; 
    	return Math.max((Math.sin(zenith) * Math.sin(slope) * Math.cos(azimuth - effectiveAspect) + Math.cos(zenith)*Math.cos(slope)), 0);
    }
    
    /**
     * Steps outward from point along the azimuth, from distance r up to max. It returns false as
     * soon as the terrain at a sample appears higher than the sun. The x offset uses sin(azimuth)
     * and the y offset cos(azimuth), so azimuth runs clockwise from north. The scale factor at the
     * mid-latitude corrects projected distances.
     */
    private boolean walk(SolarTraceState state, WMPoint point, double startingElevation, double resolution, double max, double r) {
    	double cosa = Math.cos((Math.PI / 2) - state.azimuth);
    	double sina = Math.sin((Math.PI / 2) - state.azimuth);
    	while(r < max) {
			WMPoint q = new WMPoint(new double[] {point.getX() + r * cosa, point.getY() + r * sina});
			double scalefactor = WebMercator.getScaleFactor((point.getY() + q.getY()) / 2);
			double elev = state.dem.interpolate(resolution, q, DEMTileGrid.Units.METERS)[0];		
			double a = Visibility.altitude(scalefactor * r, elev - startingElevation);
			// not visible if terrain behind results in a visual altitude of greater than state altitude
			if(a > state.altitude) return false;
			double dh = Visibility.deltaElevation(scalefactor * r, state.altitude);
			// check visibility on the next section of terrain AND the next section of the viewshed
    		r += Math.max(resolution, startingElevation - elev + (dh / 2));
    		// Sampling coarsens in proportion to distance, with a fixed floor, so distant terrain
    		// costs few samples.
    		resolution = Math.max(resolution, Math.max(9.5,0.13052619222005157 * r));
		}
		return true;
    }

    // traces towards the sun; unless approximating, results are cached per 8x8 pixel block
    private boolean checkIlluminated(SolarTraceState state, WMPoint point, int tileX, int tileY, boolean approximate) {
		// A non-approximate trace first walks a short near range. Only if that range is clear does
		// it consult or update the block cache and then continue from where it stopped.
		double resolution = WebMercator.Resolution(state.zoom);
    	double elevation = state.dem.interpolate(resolution, point, DEMTileGrid.Units.METERS)[0];
    	// Bounds the trace by the smaller of two Visibility range limits, both derived from the
    	// height gap to Visibility.m_max_elevation.
    	double max = Math.min(Visibility.range(Visibility.m_max_elevation - elevation, state.altitude), Visibility.rangeForMaxAltitude(elevation - Visibility.m_max_elevation));    			
    	double r = approximate ? max : Math.min(max, 8 * resolution / 0.13);
		boolean ret = walk(state, point, elevation, resolution, r, resolution); 
		if(ret && !approximate) {
			// The cache works on 8x8 blocks. A point higher than the lowest lit point in its block
			// counts as lit, and one lower than the highest shaded point counts as shaded.
			tileX = tileX / 8;
			tileY = tileY / 8;
    		if(elevation > state.min_visible[tileX][tileY]) return true;
    		if(elevation < state.max_hidden[tileX][tileY]) return false;
			ret = walk(state, point, elevation, resolution, max, r); 
			if(ret) state.min_visible[tileX][tileY] = Math.min(state.min_visible[tileX][tileY], elevation);
			if(!ret) state.max_hidden[tileX][tileY] = Math.max(state.max_hidden[tileX][tileY], elevation);	
		}
		return ret;
    }
    
    /**
     * Memoised per pixel: a value of 0 or more in state.visible is returned as already computed.
     * Pixels facing away from the sun are 0. Otherwise two neighbours toward the sun, at offsets
     * dx/dy, are solved first by recursion. One step toward the sun then decides whether their
     * result can be reused before falling back to a full trace.
     */
    private float illuminated(SolarTraceState state, int tx, int ty, boolean approximate) throws IOException {
    	if(state.visible[tx][ty] >= 0) return state.visible[tx][ty];
    	state.visible[tx][ty] = (float) getAngleOfIncidence(state.zoom, state.tx, state.ty, tx, ty, state.azimuth, state.altitude, state.dem);
		if(state.visible[tx][ty] <= 0) {
			state.visible[tx][ty] = 0;
			return 0;
		}
   	
    	// Tiles are 256 pixels wide, and ty counts rows from the top, hence 255 - ty.
    	WMPoint wmpoint = WebMercator.PixelsToMeters(state.tx * 256 + tx, state.ty * 256 + (255 - ty), state.zoom);
    	double elevation = state.dem.read(state.resolution, wmpoint, DEMTileGrid.Units.METERS)[0];
    	
		// Keeps both neighbour indices within 1..254 so the recursion and the array reads stay
		// inside the tile.
		if(tx + state.dx[0] > 0 && tx + state.dx[0] < 255 && tx + state.dx[1] > 0 && tx + state.dx[1] < 255 &&
		   state.dy[0] + ty > 0 && state.dy[0] + ty < 255 && state.dy[1] + ty > 0 && state.dy[1] + ty < 255) {
			illuminated(state, tx + state.dx[0], state.dy[0] + ty, approximate);
			illuminated(state, tx + state.dx[1], state.dy[1] + ty, approximate);
			double scalefactor = WebMercator.getScaleFactor(wmpoint.getY());
			double cosa = Math.cos((Math.PI/2) - state.azimuth);
			double sina = Math.sin((Math.PI/2) - state.azimuth);
			WMPoint q = new WMPoint(new double[] {wmpoint.getX() + state.resolution * cosa, wmpoint.getY() + state.resolution * sina});
			double e = state.dem.interpolate(state.resolution, q, DEMTileGrid.Units.METERS)[0];
			double rel = Visibility.altitude(state.resolution * scalefactor, e - elevation);
			// Assumes the pixel is lit if the nearest sample toward the sun does not rise above it
			// and both neighbours are lit.
			if(rel < state.altitude && state.visible[tx + state.dx[0]][state.dy[0] + ty] > 0 && state.visible[tx + state.dx[1]][state.dy[1] + ty] > 0) {
				return state.visible[tx][ty];
			}
			if(rel > state.altitude && state.visible[tx + state.dx[0]][state.dy[0] + ty] == 0 && state.visible[tx + state.dx[1]][state.dy[1] + ty] == 0) {
				state.visible[tx][ty] = 0;
				return state.visible[tx][ty];
			}
		}
		if(!checkIlluminated(state, wmpoint, tx, ty, approximate)) state.visible[tx][ty] = 0;
		return state.visible[tx][ty];
    }

	/**
	 * Fetches the DEM tile at zoom 14 or lower, shifting tile indices to match; at zoom 16, tx 100
	 * becomes 25. A missing DEM tile, or an empty list of positions, yields all zeros. The
	 * per-position values are summed and divided by norm on the last position. Each trace is
	 * approximate only when a single position is given.
	 */
	private float[][] illuminated(double[] azimuth, double[] altitude, DEMTileGrid grid, int zoom, int tx, int ty) throws IOException {
		ty = WebMercator.GoogleY(ty, zoom);
		
		DEMTile tile = grid.getTMS(Math.min(zoom, 14), tx >> Math.max(0, zoom - 14), ty >> Math.max(0, zoom - 14));
		if(tile == null) return new float[256][256];
		
		float[][] visible = new float[256][256];
		
		double altavg = 0D;
		for(double alt : altitude) {
			altavg += alt;
		}
		altavg = altavg / altitude.length;
				
		// Sums the clamped cosine form of getAngleOfIncidence, with each altitude as zenith, the
		// mean altitude as slope and an aspect of π; the sum divides the totals.
		double norm = 0;
		for(int i = 0; i < azimuth.length; i++) {
			norm += Math.max((Math.sin(altitude[i]) * Math.sin(altavg) * Math.cos(Math.PI - azimuth[i]) + Math.cos(altitude[i])*Math.cos(altavg)), 0);
		}
		
		for(int i = 0; i < azimuth.length; i++) {
			SolarTraceState state = new SolarTraceState(azimuth[i], altitude[i], grid, zoom, tx, ty);
			for(int x = 0; x < 256; x++) {
				for(int y = 0; y < 256; y++) {
					if(i == 0) visible[x][y] = 0;
					visible[x][y] += illuminated(state, x, y, azimuth.length == 1);
					if(i == azimuth.length - 1) {
						visible[x][y] /= (float) norm;
					}
				}
			}	
		}
		return visible;
	}
    
	public TileImage getSunlightTile(String time, int zoom, int tx, int ty) throws IOException {
		// Tiles at zoom 10 or below are not traced and come back blank.
		if(zoom <= 10) return imageProvider.getTile(256);
		
		List<Double> az = new ArrayList<Double>();
		List<Double> al = new ArrayList<Double>();
		int[] hours = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
		
		// "today" is rounded forward to the 1st or 15th of a month. For example, 20 June becomes
		// day 21 and then "6-15", while 25 December wraps to "1-1". Only the second dash-separated
		// field is kept as the modifier.
		if(time.startsWith("today")) {
			Date date = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH) + 1;
			if(day < 8) {
				day = 1; 
			} else if(day < 24) {
				day = 15;	
			} else {
				day = 1;
				month++;
			}
			if(month > 12) month = 1;
			String modifier = null;
			if(time.indexOf("-") > 0) modifier = time.split("-")[1];
			time = "" + month + "-" + day;
			if(modifier != null) time = time + "-" + modifier;
		}
		
		// A four-digit date gets a dash inserted, so "0615-1230" becomes "06-15-1230".
		if(time.indexOf("-") == 4) time = time.substring(0,2) + "-" + time.substring(2);
		String[] params = time.split("-");
		
		int minutes = 0;
		// A third field such as 1230 selects a single time, hour 12 and minute 30; "average" or no
		// field keeps all 24 hours.
		if(params.length > 2 && !"average".equals(params[2])) {
			hours = new int[1];
			hours[0] = Integer.parseInt(params[2]);
			minutes = hours[0] % 100;
			hours[0] = (hours[0] - minutes) / 100;
		}
		
		for(int hour : hours) {
			Date date = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			if(params.length > 0) c.set(Calendar.MONTH, Integer.parseInt(params[0]) - 1);
			if(params.length > 1) c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(params[1]));
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minutes);
			c.set(Calendar.SECOND, 0);
			Date d = c.getTime();

			
			// The centre of the tile's lat/lng bounds stands in as the observer for every pixel in
			// the tile.
			CTBoundingBox bounds = WebMercator.TileLLBounds(tx, WebMercator.GoogleY(ty, zoom), zoom);
			CTPoint point = new CTPoint((bounds.getLeft() + bounds.getRight()) / 2, (bounds.getBottom() + bounds.getTop()) / 2);
		
			double[] pos = getSolarPosition(point, d);
			// skip positions with the sun near the horizon, unless a single time was requested
			if(pos[1] > 0.15 || (pos[1] > 0 && hours.length == 1)) {
				az.add(pos[0]);
				al.add(pos[1]);
			}
		}

		boolean shadows = false;
		// Graded shading is used for multi-hour averages or when a fourth field is present;
		// otherwise each pixel is simply lit or unlit.
		if(params.length > 3 || hours.length > 1) shadows = true;
		
		double[] azimuth = new double[az.size()];
		double[] altitude = new double[al.size()];
		for(int i = 0; i < azimuth.length; i++) {
			azimuth[i] = az.get(i);
			altitude[i] = al.get(i);
		}
		
		float[][] visible = illuminated(azimuth, altitude, new DEMTileGrid(), zoom, tx, ty);
		
		PixelMatrix matrix = new PixelMatrix(256, 256);
		int[] empty = new int[] {0,0,0,0};

		// Values in [0, 0.5) give i = round(v*510), so 0.25 becomes {255,128,128,127}. Values of
		// 0.5 or more count down from 255, so 0.75 becomes {255,255,127,0}. Negative values stay
		// all zeros.
		for(int x = 0; x < 256; x++) {
			for(int y = 0; y < 256; y++) {
				int[] pix = empty;
				if(visible[x][y] >= 0 && visible[x][y] < 0.5) {
					int i = Math.min(255, Math.round(visible[x][y] * 255 * 2));
					if(!shadows) if(visible[x][y] > 0) i = 255; else i = 0;
					pix = new int[] {255,i,i,255-i};
				} else if(visible[x][y] >= 0.5) {
					int i = Math.max(0, 255 - (int) Math.round((visible[x][y] - 0.5) * 255 * 2)); 
					if(!shadows) i = 255;
					pix = new int[] {255,255,i,0};
				} 
				matrix.setPixel(x,  y, pix);
			}
		}

		return imageProvider.getTile(matrix);
	}
    
    /*
     * exposure values:
     * 1 - direct sunlight
     * 0 - shaded by terrain
     * -1 - sun below the horizon
     */
	public IJSONObject getSunlightInfo(CTPoint point) {
		// Elevation, slope and aspect come from one interpolation at 9.5 m, with slope and aspect
		// in degrees.
		DEMTileGrid grid = new DEMTileGrid();
		WMPoint wm = WebMercator.LatLngToMeters(point);
		double[] terrain = grid.interpolate(9.5, wm, DEMTileGrid.Units.METERS);
		double elevation = terrain[0];
		double slope = Math.toRadians(terrain[1]);
		double aspect = Math.toRadians(terrain[2]);
		IJSONArray daylight = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray sunlight = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray azimuth = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray altitude = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray incidence = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray dates = RuntimeProperties.getJSONProvider().getJSONArray();
		// Times are minutes of the day in 5-minute steps, 288 entries from 0 to 1435.
		for(int i = 0; i < 24; i++) {
			for(int j = 0; j < 60; j++) {
				if(j % 5 == 0) daylight.add(i*60+j);
			}
		}
		for(int day = 1; day <= 365; day++) {
			// Only even days of the current year are sampled, 2 to 364, giving 182 date rows of
			// 288 samples each.
			if(day % 2 == 1) continue;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_YEAR, day);
			dates.add((cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH));
			IJSONArray sld = RuntimeProperties.getJSONProvider().getJSONArray();
			sunlight.add(sld);
			IJSONArray azd = RuntimeProperties.getJSONProvider().getJSONArray();
			azimuth.add(azd);
			IJSONArray ald = RuntimeProperties.getJSONProvider().getJSONArray();
			altitude.add(ald);
			IJSONArray incd = RuntimeProperties.getJSONProvider().getJSONArray();
			incidence.add(incd);
			for(int i = 0; i < 24; i++) {
				for(int j = 0; j < 60; j++) {
					if(j % 5 == 0) {
						cal.set(Calendar.HOUR_OF_DAY, i);
						cal.set(Calendar.MINUTE, j);
						cal.set(Calendar.SECOND, 0);
						Date d = cal.getTime();
						double[] pos = getSolarPosition(point, d);
						azd.add(Math.round(Math.toDegrees(pos[0])));
						ald.add(Math.round(Math.toDegrees(pos[1])));
						// The incidence angle is in degrees; surfaces facing away clamp to 0 and
						// report 90.
						incd.add(Math.round(Math.toDegrees(Math.acos(getAngleOfIncidence(slope, aspect, pos[0], pos[1])))));

						if(Math.toDegrees(pos[1]) < 0) {
							sld.add(-1);
						} else {
							SolarTraceState s = new SolarTraceState(pos[0], pos[1], grid, 14, 0, 0);
							// Traces from 9.5 m outward at 9.5 m resolution up to the same range
							// bound that checkIlluminated uses.
							sld.add(walk(s, wm, elevation, 9.5, Math.min(Visibility.range(Visibility.m_max_elevation - elevation, s.altitude), Visibility.rangeForMaxAltitude(elevation - Visibility.m_max_elevation)), 9.5) ? 1 : 0);
						}
					}
				}
			}
		}
		IJSONObject ret = RuntimeProperties.getJSONProvider().getJSONObject();
		ret.put("times", daylight);
		ret.put("dates",  dates);
		ret.put("exposure", sunlight);
		ret.put("azimuth", azimuth);
		ret.put("altitude", altitude);
		ret.put("incidence", incidence);
		return ret;
	}
	
	public IJSONObject getSunMoonInfo(CTPoint point, long milliseconds) {
		IJSONObject ret = RuntimeProperties.getJSONProvider().getJSONObject();
		Date d = new Date(milliseconds);
		SunTimes sunTimes = SunTimes.compute().on(d).at(point.getLat(), point.getLng()).execute();
		SunTimes twilight = SunTimes.compute().on(d).at(point.getLat(), point.getLng()).twilight(SunTimes.Twilight.CIVIL).execute();
		MoonTimes moonTimes = MoonTimes.compute().on(d).at(point.getLat(), point.getLng()).execute();
		MoonIllumination moonPhase = MoonIllumination.compute().on(d).execute();
		MoonPhase fullMoon = MoonPhase.compute().on(d).phase(MoonPhase.Phase.FULL_MOON).execute();

		Date sunrise = sunTimes.getRise();
		Date sunset = sunTimes.getSet();
		Date solarnoon = sunTimes.getNoon();
		Date moonrise = moonTimes.getRise();
		Date moonset = moonTimes.getSet();
		Date twilightRise = twilight.getRise();
		Date twilightSet = twilight.getSet();
		// Missing events, such as no sunset during polar day, are reported as 0; other times are
		// epoch milliseconds.
		ret.put("sunrise", sunrise != null ? sunrise.getTime() : 0);
		ret.put("sunset", sunset != null ? sunset.getTime() : 0);
		ret.put("solarNoon", solarnoon != null ? solarnoon.getTime() : 0);
		ret.put("sunAlwaysUp", sunTimes.isAlwaysUp());
		ret.put("sunAlwaysDown", sunTimes.isAlwaysDown());
		ret.put("twilightRise", twilightRise != null ? twilightRise.getTime() : 0);
		ret.put("twilightSet", twilightSet != null ? twilightSet.getTime() : 0);
		ret.put("moonrise", moonrise != null ? moonrise.getTime() : 0);
		ret.put("moonset", moonset != null ? moonset.getTime() : 0);
		ret.put("moonAlwaysUp", moonTimes.isAlwaysUp());
		ret.put("moonAlwaysDown", moonTimes.isAlwaysDown());
		ret.put("moonPhase", moonPhase.getClosestPhase());
		ret.put("moonPercentIlluminated", moonPhase.getFraction());
		ret.put("nextFullMoon", fullMoon.getTime().getTime());
		return ret;
	}
	                         
	// All directions measured in radians from true north, altitude in radians above the horizon
	private static double[] getSolarPosition(CTPoint point, Date date) {
		point = new CTPoint(point.getLng() * Math.PI / 180, point.getLat() * Math.PI / 180);
		double year = date.getYear() + 1900;
		double month = date.getMonth() + 1;
		double day = date.getDate();
		double hour = date.getHours() + date.getMinutes() / 60D;

		// Day count from the calendar date, built with floor arithmetic.
		double d = 367 * year - (Math.floor((year + Math.floor((month + 9) / 12)) * 7 / 4)) + Math.floor(275*month/9) + day - 730530;
		
		// orbital elements, in radians
		double w = 8.219366312879496E-7 * d + 4.938241566909764;
		double e = 0.016709 - 1.151E-9 * d;
		double M = 0.01720196961933223 * d + 6.214192441848251;
		double oblecl = 0.4090929593627069 - d * 6.2186081248557965E-9;
		double L = w + M;
		
		// Approximates the eccentric anomaly from the mean anomaly M and the eccentricity e in one
		// step.
		double E = M + Math.sin(M) * e * (Math.cos(M) * e + 1); 
		
		double Xv = Math.cos(E) - e; 
		double Yv = Math.sqrt(1 - Math.pow(e, 2)) * Math.sin(E); 
		double r = Math.sqrt(Math.pow(Xv, 2) + Math.pow(Yv, 2));
		double lon = Math.atan2(Yv, Xv) + w;

		double Xs = Math.cos(lon) * r;
		double Ys = Math.sin(lon) * r;
		double Zs = 0;

		// Tilts ecliptic coordinates by the obliquity to obtain right ascension and declination.
		double ye = Math.cos(oblecl) * Ys + Math.sin(oblecl) * Zs;
		double ze = Ys * Math.sin(oblecl) + Math.cos(oblecl) * Zs;

		double ra = Math.atan2(ye, Xs); 
		double dec = Math.asin(ze / r);

		double raHours = toNormalizedDegrees(ra) / 15;
		// Combines mean longitude, clock hour and observer longitude, minus right ascension, into
		// an hour angle in radians.
		double lst = (toNormalizedDegrees(L + Math.PI) / 15 + hour + point.getLng() * 180 / Math.PI / 15 - raHours) * 15 * Math.PI / 180;

		double xtphi = Math.cos(lst) * Math.cos(dec);
		double ytphi = Math.sin(lst) * Math.cos(dec);
		double ztphi = Math.sin(dec);
		
		// Rotates by the colatitude into the horizon frame.
		double xphi = Math.cos(Math.PI/2-point.getLat()) * xtphi - Math.sin(Math.PI/2-point.getLat()) * ztphi;
		double yphi = ytphi;
		double zphi = xtphi * Math.sin(Math.PI/2-point.getLat()) + ztphi * Math.cos(Math.PI/2-point.getLat());

		double azimuth = Math.atan2(yphi, xphi) + Math.PI;
		double altitude = Math.asin(zphi) + Math.toRadians(0.833);
		return new double[] {azimuth, altitude};
	}
	
	/**
	 * Converts radians to degrees wrapped into [0, 360]; -π/2 becomes 270.
	 */
	private static double toNormalizedDegrees(double a) {
		a = a * 180 / Math.PI;
		while(a < 0) a += 360;
		while(a > 360) a -= 360;
		return a;
	}

}
