/*
 * Models a polygon as one exterior ring of coordinate arrays, converting it to and from WKB and
 * GeoJSON and computing area, centroid and a label point. Rings read from GeoJSON are stored
 * without the repeated closing vertex, and toGeoJSON adds it back. area works on metric UTM
 * offsets from offsetBetween, while centroid, contains and labelPoint use the raw values at index
 * 0 and 1 directly. labelPoint chains bbox, centroid and repeated contains probes.
 */
package org.welvavio.base.geometry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class CTPolygon extends CTLinearGeometry {

		private double[][] exteriorRing;
	
		public CTPolygon(double[][] exteriorRing) {
			this.exteriorRing = exteriorRing;
		}
		
		public double[][] getExteriorRing() {
			return exteriorRing;
		}
		
		public boolean isValid() {
			if(exteriorRing == null || exteriorRing.length < 2) return false;
			return super.isValid();
		}
		
		public byte[] toWKB() {
			if(exteriorRing == null || exteriorRing.length < 1) return null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bytes.write((byte) 0);
				// The first vertex sets the dimension count, capped at 4, and shorter vertices are
				// padded with 0; GeoUtil.fromWKB maps codes 3003, 1003 and 3 back to 4, 3 and 2
				// dimensions.
				int dims = Math.min(exteriorRing[0].length, 4);
				bytes.write(ByteHelper.intToBytes(dims == 4 ? 3003 : (dims == 3 ? 1003 : 3)));
				bytes.write(ByteHelper.intToBytes(1));
				bytes.write(ByteHelper.intToBytes(exteriorRing.length));
				
				for(double[] coord : exteriorRing) {
					for(int d=0; d < dims; d++) {
						if(d < coord.length) bytes.write(ByteHelper.doubleToBytes(coord[d]));
						else bytes.write(ByteHelper.doubleToBytes(0));
					}
				}
				return bytes.toByteArray();
			} catch(IOException ioe) {
				logger.e("Exception converting polygon to WKB", ioe);
				return null;
			}
		}

		public CTPolygon mergeWithGeoJSON(IJSONObject geoJSON) {
			IJSONArray coords = geoJSON.getJSONArray("coordinates");
			if(coords == null) return this;
			
			IJSONArray ring = coords.getJSONArray(0);
			int count = ring.size();
			// With more than two points and end points under 0.001 apart, the closing point is
			// dropped, so a 5-point closed square becomes 4 stored vertices.
			if(count > 2 && new CTPoint(pointFromGeoJSON(ring.getJSONArray(0))).distance(new CTPoint(pointFromGeoJSON(ring.getJSONArray(ring.size() - 1)))) < 0.001d)
				count--;
			
			double[][] outerRing = new double[count][];
			if(count > 0) {
				for(int i=0; i < count; i++) {
					outerRing[i] = pointFromGeoJSON(ring.getJSONArray(i));
				}
			}
			return new CTPolygon(outerRing);
		}

		public IJSONObject toGeoJSON(long sinceTime) {
			IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
			if(exteriorRing == null) return json;
			json.put("type", "Polygon");
			IJSONArray ring = RuntimeProperties.getJSONProvider().getJSONArray();
			for(int i=0; i < exteriorRing.length; i++) {
				ring.add(renderPoint(exteriorRing[i]));
			}
			
			// Closes the ring on output when the ends are more than 1 apart, so 4 open vertices
			// render as 5 points.
			if(exteriorRing.length > 0 && new CTPoint(exteriorRing[0]).distance(new CTPoint(exteriorRing[exteriorRing.length - 1])) > 1d) {
				ring.add(renderPoint(exteriorRing[0])); // make sure the ring is closed
			}
			IJSONArray rings = RuntimeProperties.getJSONProvider().getJSONArray();
			rings.add(ring);
			json.put("coordinates", rings);
			return json;
		}

		@Override
		public double[][] getNormalizedCoordinates() {
			return exteriorRing;
		}

		@Override
		protected CTPolygon withNewCoordinates(double[][] coordinates) {
			return new CTPolygon(coordinates);
		}

		private double[] offsetBetween(CTPoint p1, CTPoint p2) {
			// Both points are projected into the zone of the smaller longitude so their eastings
			// are comparable; longitude -122 gives floor(58 / 6) + 1 = zone 10.
			int utmZone = (int) (Math.floor((Math.min(p1.getLng(), p2.getLng()) + 180) / 6d) + 1);
			double[] p1xy = UTMProvider.computeUTMXY(p1, utmZone, Datum.WGS84);
			double[] p2xy = UTMProvider.computeUTMXY(p2, utmZone, Datum.WGS84);
			// Remove the southern hemisphere false northing so both northings share the equator origin.
			if (p1.getLat() < 0) p1xy[1] -= 10000000.0;
			if (p2.getLat() < 0) p2xy[1] -= 10000000.0;
			
			return new double[] {p2xy[0] - p1xy[0], p2xy[1] - p1xy[1]};
		}

		public double area() {
			if(exteriorRing == null || exteriorRing.length < 3) return 0d;
			// Shoelace sum over offsets from the first vertex. The anchor's own offset is (0, 0),
			// so the closing edge adds nothing and the loop may stop at the last vertex; each
			// offset is anchor minus vertex, a sign flip that cancels in every cross product.
			int k = exteriorRing.length - 1;

			double a = 0;
			double[] one;
			double[] two;
			CTPoint anchor = new CTPoint(exteriorRing[0]);
			
			for(int i=0; i < k; i++) {
				one = offsetBetween(new CTPoint(exteriorRing[i]), anchor);
				two = offsetBetween(new CTPoint(exteriorRing[i+1]), anchor);
				a += one[0] * two[1] - two[0] * one[1];
			}
			return Math.abs(a) / 2d;
		}

		public CTPoint centroid() {
			if(exteriorRing.length < 1) return null;
			if(exteriorRing.length < 2) return new CTPoint(exteriorRing[0]);

			double signedArea = 0; // Signed area of the polygon
			double cx = 0, cy = 0; // Centroid
			
			double x0 = 0, y0 = 0; // Current vertex X, Y
			double x1 = 0, y1 = 0; // Next vertex X, Y
			double a = 0;  // Partial signed area

			// For all vertices in a loop
			for (int i=0; i<exteriorRing.length; i++){
				double[] current = exteriorRing[i];
				x0 = current[0];
				y0 = current[1];
				double[] next = exteriorRing[(i == exteriorRing.length - 1) ? 0:i+1];
				x1 = next[0];
				y1 = next[1];
				a = x0*y1 - x1*y0;
				signedArea += a;
				cx += (x0 + x1)*a;
				cy += (y0 + y1)*a;
			}
		      
			signedArea *= 0.5;
			// A zero signed area, such as all vertices collinear, makes these divisions yield NaN
			// or an infinity.
			cx /= (6.0*signedArea);
			cy /= (6.0*signedArea);
		       
			return new CTPoint(cx, cy);
		}
		
		/*
		 * Point in polygon test using ray casting
		 */
		private boolean contains(CTPoint p) {
			double[][] coords = getNormalizedCoordinates();
			double[] test = p.getCoordinates();
		    boolean c = false;
		    for (int i = 0, j = coords.length - 1; i < coords.length; j = i++) {
		    	double[] coordI = coords[i];
		    	double[] coordJ = coords[j];
		        // An edge counts when it straddles the point's second coordinate and crosses that
		        // line to the right of the point; an odd count means inside. The straddle test
		        // runs first, so the division never sees equal second coordinates.
		        if (coordI[1] > test[1] != coordJ[1] > test[1] && (test[0] < (coordJ[0] - coordI[0]) * (test[1] - coordI[1]) / (coordJ[1] - coordI[1]) + coordI[0])) {
		        	c = !c;
		        }
		    }
		    return c;
		}


		public CTPoint labelPoint() {
			CTPoint centroid = null;
			double[] bb = bbox().getCoordinates();
			
			if(Math.abs(bb[3] - bb[1]) + Math.abs(bb[2] - bb[0]) < 0.01) {
				// for small polygons, can resolve using the average lat/lng which is a LOT faster to compute
				centroid = new CTPoint((bb[0] + bb[2]) / 2, (bb[1] + bb[3]) / 2);
			} else {
				centroid = centroid();
			}
			if(contains(centroid)) return centroid;
			
			// scan vertically through the centroid for a run of points inside the polygon
			double gw = (bb[3] - bb[1]) / 20d;
			// -20 means no inside probe yet; i only runs from -10 to 9. The step is a twentieth of
			// the 1/3 span, applied to latitude.
			int firstInside = -20;
			// Probes 20 steps from -10 to 9, about half the box's second-coordinate span each way.
			// The first inside run wins, centred at (firstInside + i - 1) / 2 steps in integer
			// division: inside -3..1 and outside at 2 gives -1.
			for(int i = -10; i < 10; i++) {
				if(contains(new CTPoint(centroid.getLng(), centroid.getLat() + i * gw))){
					if(firstInside == -20) firstInside = i;
				} else {
					if(firstInside != -20) {
						return new CTPoint(centroid.getLng(), centroid.getLat() + ((firstInside + i - 1) / 2 * gw));
					}
				}
			}
			// A run reaching the last probe uses (firstInside + 10) / 2, so firstInside 4 gives 7
			// steps; with no inside probe the centroid is returned anyway.
			if(firstInside > -20) return new CTPoint(centroid.getLng(), centroid.getLat() + ((firstInside + 10) / 2 * gw));
			
			return centroid;

			
		}

}
