package org.welvavio.base.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

/**
 * Lat/lon arrays are always [lat, lon] in degrees at the public methods; the UTM helpers take
 * radians.
 */
public class Geometry {
	
	/* Returns distance in meters between two lat/lon coordinates */
	public static double distance(double[] from, double[] to) {
		// Haversine on a sphere of the WGS84 equatorial radius, in meters; atan2 keeps it accurate
		// for very short distances.
		double R = Datum.WGS84.a;  
		double dLat = (to[0]-from[0]) / 180 * Math.PI;
		double dLon = (to[1]-from[1]) / 180 * Math.PI;
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(from[0] / 180 * Math.PI) * Math.cos(to[0] / 180 * Math.PI) * Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		return R * c;
	}
	
	public static double length(double[][] coordinates) {
		if(coordinates == null || coordinates.length == 0) return 0.0;
		return length(coordinates, 0, coordinates.length - 1);
	}
	
	public static double length(double[][] coordinates, int startIndex, int endIndex) {
		double length = 0.0;
		// endIndex is inclusive. Null input, out-of-range indices, or fewer than two points give
		// 0; indices 0..2 sum two segments.
		if(coordinates == null || startIndex < 0 || endIndex > coordinates.length-1 || endIndex-startIndex < 1) return length;
		for(int i = startIndex + 1; i <= endIndex; i++) {
			length += distance(coordinates[i-1], coordinates[i]);
		}
		return length;
	}
	
	/* Returns offset in UTM meters from latln to pnt.					 */
	/* The offset will be approximately correct for points in the same	 */
	/* UTM zone as latln within tolerance, but may produce inconsistent	 */
	/* results for other points.  No checking is done for correctness of */
	/* this result.														 */
	public static double[] offset(double[] latln, double[] pnt) {
		// Both points use the zone of the smaller longitude, so their false eastings cancel in the
		// difference. For example, lon -120.5 gives floor(59.5/6)+1 = zone 10.
		double lon = Math.min(latln[1], pnt[1]);
		int zone = (int) (Math.floor((lon + 180) / 6) + 1);
		// LatLonToUTMXY expects radians, hence the degree conversion.
		double[] centerUTM = LatLonToUTMXY(latln[0] * Math.PI / 180, latln[1] * Math.PI / 180, zone, Datum.WGS84);
		double[] pntUTM = LatLonToUTMXY(pnt[0] * Math.PI / 180, pnt[1] * Math.PI / 180, zone, Datum.WGS84);
		// Remove the southern hemisphere false northing so both northings share the equator origin.
		if (latln[0] < 0) centerUTM[1] -= 10000000.0;
		if (pnt[0] < 0) pntUTM[1] -= 10000000.0;
		return new double[] {pntUTM[0] - centerUTM[0], pntUTM[1] - centerUTM[1]};
	}
	
	public static double area(double[][] points) {
		double total=0;
		// Fewer than three points enclose nothing, so the area is 0.
		if(points == null || points.length < 3) return total;
		double[] base = points[0];
		// Shoelace sum in UTM meters relative to points[0]. That point's offset is (0,0), so the
		// closing edge adds nothing and the loop need not wrap. Negating every vector leaves each
		// cross product unchanged.
		for (int i=0;i<(points.length-1);i++){
			double[] p1 = Geometry.offset(points[i],base);
			double[] p2 = Geometry.offset(points[i+1],base);
			total +=  p1[0]*p2[1] - p2[0]*p1[1];
		}
		// abs makes clockwise and counter-clockwise rings both give positive square meters.
		return Math.abs(total)/2;
	}
	
	/**
	 * @param coordinates array of double[] pairs of lat/lon coordinates
	 * 	in clockwise order for polygons (otherwise results are undefined)
	 * @param nontrivial whether to use true polygon centroid or centroid of median line
	 * @return a single double[] of the centroid lat/lon
	 */
	public static double[] centroid(double[][] coordinates,
			boolean nontrivial) {
		
		// An empty input gives null. A single point is returned as the same array, not a copy.
		if (coordinates.length<1){ // empty array
			return null;
		} else if (coordinates.length<2) { // if length one, return directly
			return coordinates[0];
		}
		
		if (!nontrivial) { // Trivial centroid (median of the list)
			// Averages the middle pair; length 5 gives floor(4/2)=2, so indices 2 and 3.
			int idx1 = (coordinates.length-1)/2;
			if (coordinates.length<3){
				idx1 = 0; // set to first for simple lines
			}
			int idx2 = idx1+1;
			return new double[]{ (coordinates[idx1][0]+coordinates[idx2][0])/2, (coordinates[idx1][1]+coordinates[idx2][1])/2 };
		}
		
		// Non-trivial centroid
		double latSum = 0.0;
		double lonSum = 0.0;
		double a = 0.0;
		double t = 0.0;
		double x0, x1, y0, y1;
		// Polygon centroid in raw degrees, treating lon as x and lat as y; the last vertex wraps
		// to the first.
		for (int i=0; i<coordinates.length; i++){
			x0 = coordinates[i][1]; // From (lon, lat) to (x, y)
			y0 = coordinates[i][0];
			if (i+1==coordinates.length){ // circular array
				x1 = coordinates[0][1];
				y1 = coordinates[0][0];
			} else {
				x1 = coordinates[i+1][1];
				y1 = coordinates[i+1][0];
			}
			t = (x0*y1) - (x1*y0);
			a += t;
			latSum += (y0 + y1) * t;
			lonSum += (x0 + x1) * t;
		}

		// a is the signed area, and its sign cancels against the sums. A zero-area ring leaves a
		// at 0, so the results are NaN or infinite.
		a = 0.5*a;
		return new double[] {latSum/(6.0*a), lonSum/(6.0*a)}; // lat, lon
	}
	
	public static double[][] buffer(double[][] points, double meters) {
		GeometryFactory geometryFactory = new GeometryFactory();
		Coordinate[] circ = new Coordinate[points.length];
		
		for(int i=0; i < points.length; i++) {
			// Buffering is done in Web Mercator meters and converted back afterwards.
			double[] xy = WebMercator.LatLngToMeters(points[i][0], points[i][1]);
			circ[i] = new Coordinate(xy[0], xy[1]);
		}
		
		LineString line = geometryFactory.createLineString(circ);
		// 4 segments per quadrant, round end caps
		Polygon polygon = (Polygon) BufferOp.bufferOp(line, meters / WebMercator.getScaleFactor(line.getCentroid().getCoordinate().y), 4, BufferParameters.CAP_ROUND);
		// Only the exterior ring is kept, so any holes in the buffer are dropped; the ring's first
		// and last points coincide.
		Coordinate[] mcoords = polygon.getExteriorRing().getCoordinates();

		double[][] latlngs = new double[mcoords.length][2];
		for(int i=0; i < mcoords.length; i++) {
			latlngs[i] = WebMercator.MetersToLatLng(mcoords[i].x, mcoords[i].y);
		}
		return latlngs;
	}
	
	/**
	 * Transverse Mercator series for radians input. It returns x from lambda0 and y from the
	 * equator, before UTM scaling and offsets.
	 */
	private static double[] MapLatLonToXY(double phi, double lambda, double lambda0, Datum datum) {
		double N, nu2, ep2, t, t2, l;
		double l3coef, l4coef, l5coef, l6coef, l7coef, l8coef;

		double[] ret = new double[2];

		ep2 = ((datum.a * datum.a) - (datum.b * datum.b)) / (datum.b * datum.b);
		nu2 = ep2 * Math.pow(Math.cos(phi), 2.0);
		N = (datum.a * datum.a) / (datum.b * Math.sqrt(1 + nu2));
		t = Math.tan (phi);
		t2 = t * t;
		l = lambda - lambda0;

		l3coef = 1 - t2 + nu2;
		l4coef = 5 - t2 + 9 * nu2 + 4 * nu2 * nu2;

		l5coef = 5 - 18 * t2 + t2 * t2 + 14 * nu2 - 58 * t2 * nu2;
		l6coef = 61 - 58 * t2 + t2 * t2 + 270 * nu2 - 330 * t2 * nu2;

		l7coef = 61 - 479 * t2 + 179 * t2 * t2  - t2 * t2 * t2;
		l8coef = 1385 - 3111 * t2 + 543 * t2 * t2 - t2 * t2 * t2;

		ret[0] = N * Math.cos(phi) * l + (N / 6 * Math.pow(Math.cos(phi), 3) * l3coef * Math.pow(l, 3))
		 + (N / 120 * Math.pow(Math.cos(phi), 5) * l5coef * Math.pow(l, 5)) + (N / 5040 * Math.pow(Math.cos(phi), 7) * l7coef * Math.pow(l, 7)); 
		ret[1] = ArcLengthOfMeridian(phi, datum) + (N * Math.tan(phi) / 2 * Math.cos(phi) * Math.cos(phi) * l * l)
		 + (N * Math.tan(phi) / 24 * Math.pow(Math.cos(phi), 4) * l4coef * Math.pow(l, 4)) + (N * Math.tan(phi) / 720 * Math.pow(Math.cos(phi), 6) * l6coef * Math.pow(l, 6)) 
		 + (N * Math.tan(phi) / 40320 * Math.pow(Math.cos(phi), 8) * l8coef * Math.pow(l, 8)); 
	
		return ret;
	}

	/**
	 * Inverse of MapLatLonToXY; it returns lat/lon in radians.
	 */
	private static double[] MapXYToLatLon(double x, double y,
			double lambda0, Datum datum) {

		double phif, Nf, Nfpow, nuf2, ep2, tf, tf2, tf4, cf;
		double x1frac, x2frac, x3frac, x4frac, x5frac, x6frac, x7frac, x8frac;
		double x2poly, x3poly, x4poly, x5poly, x6poly, x7poly, x8poly;

		// Get the value of phif, the footpoint latitude.
		phif = FootpointLatitude (y, datum);

		// Precalculate ep2
		ep2 = (Math.pow (datum.a, 2.0) - Math.pow (datum.b, 2.0)) / Math.pow (datum.b, 2.0);

		// Precalculate cos (phif)
		cf = Math.cos (phif);

		// Precalculate nuf2
		nuf2 = ep2 * Math.pow (cf, 2.0);

		// Precalculate Nf and initialize Nfpow
		Nf = Math.pow (datum.a, 2.0) / (datum.b * Math.sqrt (1 + nuf2));
		Nfpow = Nf;

		// Precalculate tf
		tf = Math.tan (phif);
		tf2 = tf * tf;
		tf4 = tf2 * tf2;

		// Precalculate fractional coefficients for x**n in the equations
		// below to simplify the expressions for latitude and longitude.
		
		x1frac = 1 / (Nfpow * cf);

		Nfpow *= Nf;   // now equals Nf**2
		x2frac = tf / (2 * Nfpow);

		Nfpow *= Nf;   // now equals Nf**3
		x3frac = 1 / (6 * Nfpow * cf);

		Nfpow *= Nf;   // now equals Nf**4
		x4frac = tf / (24 * Nfpow);

		Nfpow *= Nf;   // now equals Nf**5
		x5frac = 1 / (120 * Nfpow * cf);

		Nfpow *= Nf;   // now equals Nf**6
		x6frac = tf / (720 * Nfpow);

		Nfpow *= Nf;   // now equals Nf**7
		x7frac = 1 / (5040 * Nfpow * cf);

		Nfpow *= Nf;   // now equals Nf**8
		x8frac = tf / (40320 * Nfpow);

		x2poly = -1 - nuf2;
		x3poly = -1 - 2 * tf2 - nuf2;
		x4poly = 5 + 3 * tf2 + 6 * nuf2 - 6 * tf2 * nuf2 - 3 * (nuf2 *nuf2) - 9 * tf2 * (nuf2 * nuf2);
		x5poly = 5 + 28 * tf2 + 24 * tf4 + 6 * nuf2 + 8 * tf2 * nuf2;
		x6poly = -61 - 90 * tf2 - 45 * tf4 - 107 * nuf2 + 162 * tf2 * nuf2;
		x7poly = -61 - 662 * tf2 - 1320 * tf4 - 720 * (tf4 * tf2);
		x8poly = 1385 + 3633 * tf2 + 4095 * tf4 + 1575 * (tf4*tf2);

		double[] ret = new double[2];
		// Calculate latitude
		ret[0] = (phif + x2frac * x2poly * (x * x) + x4frac * x4poly * Math.pow (x, 4.0))
			 + (x6frac * x6poly * Math.pow (x, 6.0)) + x8frac * x8poly * Math.pow (x, 8.0);

		// Calculate longitude
		ret[1] = (lambda0 + x1frac * x + x3frac * x3poly * Math.pow (x, 3.0)) + (x5frac * x5poly * Math.pow (x, 5.0))
				 + (x7frac * x7poly * Math.pow (x, 7.0));

		return ret;
	}

	/**
	 * lat and lon are radians; it returns easting and northing.
	 */
	public static double[] LatLonToUTMXY(double lat, double lon,
			int zone, Datum datum) {
		double[] ret = MapLatLonToXY(lat, lon,
				UTMCentralMeridian(zone), datum);
		ret[0] = ret[0] * UTMScaleFactor + 500000.0; // 500,000 meter false easting
		ret[1] *= UTMScaleFactor;
		if (ret[1] < 0)
			ret[1] += 10000000.0; // 10,000,000 meter offset for southern hemisphere
		return ret;
	}

	/**
	 * The hemisphere must be given because a northing alone cannot tell it; the result is in
	 * radians.
	 */
	public static double[] UTMXYToLatLon(double x, double y,
			int zone, boolean southhemi, Datum datum) {
		x -= 500000.0;
		x /= UTMScaleFactor;

		if (southhemi)
			y -= 10000000.0;

		y /= UTMScaleFactor;

		return MapXYToLatLon (x, y, UTMCentralMeridian(zone), datum);
	}

	/**
	 * Latitude whose meridian arc length equals y.
	 */
	private static double FootpointLatitude(double y, Datum datum) {
		double y_, alpha_, beta_, gamma_, delta_, epsilon_, n, result;
		n = (datum.a - datum.b) / (datum.a + datum.b);
		alpha_ = ((datum.a + datum.b) / 2)
			* (1 + (Math.pow (n, 2.0) / 4) + (Math.pow (n, 4.0) / 64)); 
		y_ = y / alpha_;
		beta_ = (3.0 * n / 2.0) + (-27.0 * Math.pow (n, 3.0) / 32.0)
			+ (269.0 * Math.pow (n, 5.0) / 512.0);
		gamma_ = (21.0 * Math.pow (n, 2.0) / 16.0)
			+ (-55.0 * Math.pow (n, 4.0) / 32.0);
		delta_ = (151.0 * Math.pow (n, 3.0) / 96.0)
			+ (-417.0 * Math.pow (n, 5.0) / 128.0);
		epsilon_ = (1097.0 * Math.pow (n, 4.0) / 512.0);
		result = y_ + (beta_ * Math.sin (2.0 * y_)) + (gamma_ * Math.sin (4.0 * y_))
			+ (delta_ * Math.sin (6.0 * y_)) + (epsilon_ * Math.sin (8.0 * y_));
		return result;
	}

	
	/**
	 * Returns radians; zone 1 gives -177 degrees and zone 10 gives -123 degrees.
	 */
	private static double UTMCentralMeridian(int zone) {
		return (zone * 6 - 183) * Math.PI / 180.0;
	}

	private static double UTMScaleFactor = 0.9996;

	/**
	 * Meridian distance from the equator to phi in radians.
	 */
	private static double ArcLengthOfMeridian(double phi, Datum datum) {
		double alpha, beta, gamma, delta, epsilon, n; 
		double result;
		n = (datum.a - datum.b) / (datum.a + datum.b);
		alpha = ((datum.a + datum.b) / 2) * (1 + (n * n / 4) + (n * n * n * n / 64)); 
		beta = (-3 * n / 2) + (9 * n * n * n / 16) + (-3 * n * n * n * n * n / 32);
		gamma = (15 * n * n / 16) + (-15 * n * n * n * n / 32);
		delta = (-35 * n * n * n / 48) + (105 * n * n * n * n * n / 256);
		epsilon = (315 * n * n * n * n / 512);
		result = alpha * (phi + (beta * Math.sin (2 * phi)) + (gamma * Math.sin (4 * phi)) + (delta * Math.sin (6 * phi))
				+ (epsilon * Math.sin (8 * phi)));
		return result;
	}
	
	public static String[] UTMZoneLetters = {"C", "D", "E", "F", "G", "H", "J", 
		"K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X"};
	
	public static String[] MGRSZoneLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "J", 
		"K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	/* Returns greatest longitude in zone at which zone coordinates represent lat/lon coordinates uniquely */
	/* Boundary between 32 and 33 occurs between 56 and 64 degrees latitude at 3 degrees. */
	public static double getUTMZoneEastBorder(int zone, double lat) {
		// The bounds are strict, so latitude exactly 56 or 64 uses the regular border. Above 72
		// the widened Svalbard zones apply.
		if(zone == 31 && lat > 56 && lat < 64) {
			return 3;
		} else if(zone == 31 && lat > 72) {
			return 9;
		} else if(zone == 33 && lat > 72) {
			return 21;
		} else if(zone == 35 && lat > 72) {
			return 33;
		} else {
			// Latitude 0 avoids the exceptions; zone 10 gives -120.
			return getUTMZoneWestBorder(zone+1, 0);
		}
	}
	
	/* Returns smallest longitude in zone at which zone coordinates represent lat/lon coordinates uniquely */
	/* Boundary between 32 and 33 occurs between 56 and 64 degrees latitude at 3 degrees. */
	public static double getUTMZoneWestBorder(int zone, double lat) {
		if(zone == 32 && lat > 56 && lat < 64) {
			return 3;
		} else if(zone == 33 && lat > 72) {
			return 9;
		} else if(zone == 35 && lat > 72) {
			return 21;
		} else if(zone == 37 && lat > 72) {
			return 33;
		} else {
			// Zone 1 gives -180, and each zone adds 6 degrees.
			return (zone - 1) * 6 - 180;
		}		
	}

}
