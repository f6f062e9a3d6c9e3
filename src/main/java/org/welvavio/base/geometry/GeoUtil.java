/*
 * Static helpers that rebuild point, line and polygon geometries from WKB bytes or GeoJSON objects
 * and format a line's length or a polygon's area as text. fromWKB reads the layout CTPolygon.toWKB
 * writes, and fitsCoordinates checks the length before any coordinate is read.
 */
package org.welvavio.base.geometry;

import org.welvavio.compatibility.IJSONObject;

public class GeoUtil {
	public static final double FEET_PER_METER = 3.2808399;

	// minimal WKB parser, supports only Point, LineString and Polygon
	public static CTGeometry fromWKB(byte[] bytes) {
		if(bytes == null) return null;
		
		// Byte 0 is skipped; the type at offset 1 sets dims by range, so 1003 gives 3, 3003 gives
		// 4 and 4002 gives 5. Codes outside the ten listed return null.
		int type = ByteHelper.bytesToInt(bytes, 1);
		int dims = 2;
		if(type > 1000) dims=3;
		if(type > 3000) dims=4;
		if(type > 4000) dims=5;
		if(type != 1 && type != 1001 && type != 3001 && type != 2 && type != 1002 && type != 3002 && type != 4002 && type != 3 && type != 1003 && type != 3003) return null;
		
		if(type == 1 || type == 1001 || type == 3001) { // POINT
			if(!fitsCoordinates(bytes, 5, 1, dims)) return null;
			double[] coordinates = new double[dims];
			int ptr = 5;
			for(int i=0; i < dims; i++) {
				coordinates[i] = ByteHelper.bytesToDouble(bytes, ptr); ptr+=8;
			}
			return new CTPoint(coordinates);
		} else if(type == 2 || type == 1002 || type == 3002 || type == 4002) { // LINE STRING
			if(bytes.length < 9) return null;
			int count = ByteHelper.bytesToInt(bytes, 5);
			if(!fitsCoordinates(bytes, 9, count, dims)) return null;
			double[][] coordinates = new double[count][dims];
			int ptr = 9;
			for(int coord=0; coord < coordinates.length; coord++) {
				for(int i=0; i < dims; i++) {
					coordinates[coord][i] = ByteHelper.bytesToDouble(bytes, ptr); ptr+=8;
				}
			}
			return new CTLineString(coordinates);
		} else if(type == 3 || type == 1003 || type == 3003) { // POLYGON
			// 13 bytes cover the header through the first ring's point count at offset 9; only
			// that ring's points are read.
			if(bytes.length < 13) return null;
			int rings = ByteHelper.bytesToInt(bytes, 5);
			int count = ByteHelper.bytesToInt(bytes, 9);
			if(!fitsCoordinates(bytes, 13, count, dims)) return null;
			double[][] coordinates = new double[count][dims];
			int ptr = 13;
			for(int coord=0; coord < coordinates.length; coord++) {
				for(int i=0; i < dims; i++) {
					coordinates[coord][i] = ByteHelper.bytesToDouble(bytes, ptr); ptr+=8;
				}
			}
			return new CTPolygon(coordinates);
		} 
		return null;
	}

	private static boolean fitsCoordinates(byte[] bytes, int offset, int count, int dims) {
		// The long product keeps a huge count from overflowing int: 2^28 points of 4 dims need
		// 2^33 bytes.
		return count >= 0 && offset <= bytes.length && (long) count * dims * 8L <= bytes.length - offset;
	}

	public static CTGeometry fromGeoJSON(IJSONObject json) {
		String type = json.getString("type");
		if("Point".equals(type)) return new CTPoint(null).mergeWithGeoJSON(json);
		if("LineString".equals(type)) return new CTLineString(null).mergeWithGeoJSON(json);
		if("Polygon".equals(type)) return new CTPolygon(null).mergeWithGeoJSON(json);
		return null;
	}
	
	public static String formatSize(CTGeometry g) {
		if(g instanceof CTLineString) {
			double lengthMeters = ((CTLineString) g).length();
			// Miles to two decimals: 10,000 m times 0.062137 rounds to 621, giving 6.21 mi and
			// 10.0 km.
			return (Math.round(lengthMeters * 0.062137) / 100d) + " mi, " + (Math.round(lengthMeters / 10d) / 100d) + " km";
		}
		
		if(g instanceof CTPolygon) {
			double areaKm2 = ((CTPolygon) g).area() / 1E06;
			double areaMi2 = Math.round((areaKm2 * 38.6102)) / 100d;
			int areaAcre = (int) Math.round((areaKm2 * 247.105));
			// Up to 640 acres, one square mile, shows acres, larger shows square miles; 3 km² is
			// 741 ac, so it shows 1.16 mi².
			return (areaAcre <= 640 ? areaAcre + "ac" : areaMi2 + "mi&sup2;") + ", " + Math.round(areaKm2 * 100) / 100d + " km&sup2;";
		}
		return "N/A";
	}

	public static boolean isNullIsland(double lng, double lat) {
		return lng == 0 && lat == 0;
	}
}
