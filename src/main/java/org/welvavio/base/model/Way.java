/*
 * Keeps a line or polygon as an array of per-point arrays and converts it to and from GeoJSON and
 * Waypoint lists. fromGeoJSON swaps each point's first two values into lat-lng order, and
 * toGeoJSON swaps them back, so extra values such as elevation and time pass through in place.
 */
package org.welvavio.base.model;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.gpx.WayType;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * A line or polygon. Points are stored as [lat, lng, elevation, time, database time], of which
 * only lat and lng are required; GeoJSON writes them as [lng, lat, ...].
 */
public class Way extends GeometryObject {
	private WayType gpstype;
	private double[][] latLngCoordinates;
	private boolean polygon;

	public Way() {
	}

	public WayType getGpstype() {
		return gpstype;
	}

	public void setGpstype(WayType gpstype) {
		this.gpstype = gpstype;
	}

	public double[][] getLatLngCoordinates() {
		return latLngCoordinates;
	}

	public void setLatLngCoordinates(double[][] latLngCoordinates) {
		this.latLngCoordinates = latLngCoordinates;
	}

	public boolean isPolygon() {
		return polygon;
	}

	public void setPolygon(boolean polygon) {
		this.polygon = polygon;
	}

	public List<Waypoint> makeWaypoints() {
		List<Waypoint> waypoints = new ArrayList<>();
		// With no coordinates yet, the list is empty rather than null.
		if (latLngCoordinates != null) {
			for (double[] point : latLngCoordinates) {
				waypoints.add(Waypoint.of(point));
			}
		}
		return waypoints;
	}

	public void append(double lat, double lng, double elevation, long time, long dbTime) {
		// Each call copies the whole array into one a point longer, so n appends copy about n²/2
		// references; time and dbTime are stored as doubles.
		int length = latLngCoordinates == null ? 0 : latLngCoordinates.length;
		double[][] coordinates = new double[length + 1][];
		if (length > 0) System.arraycopy(latLngCoordinates, 0, coordinates, 0, length);
		coordinates[length] = new double[] {lat, lng, elevation, time, dbTime};
		latLngCoordinates = coordinates;
	}

	/**
	 * Reads a LineString, or the outer ring of a Polygon.
	 */
	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		polygon = "Polygon".equals(geojson.getString("type"));
		IJSONArray coordinates = geojson.getJSONArray("coordinates");
		// Only the outer ring, the first array, is read; holes are dropped.
		if (polygon && coordinates != null) coordinates = coordinates.getJSONArray(0);
		if (coordinates == null) {
			latLngCoordinates = null;
			return;
		}
		latLngCoordinates = new double[coordinates.size()][];
		for (int i = 0; i < coordinates.size(); i++) {
			IJSONArray point = coordinates.getJSONArray(i);
			// Each point keeps as many values as the GeoJSON position has, e.g. [lng, lat, ele]
			// becomes [lat, lng, ele].
			double[] latLng = new double[point.size()];
			latLng[0] = point.getDouble(1);
			latLng[1] = point.getDouble(0);
			for (int j = 2; j < point.size(); j++) latLng[j] = point.getDouble(j);
			latLngCoordinates[i] = latLng;
		}
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", polygon ? "Polygon" : "LineString");
		IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
		if (latLngCoordinates != null) {
			for (double[] latLng : latLngCoordinates) {
				// The clone keeps the values past the first two, so elevation and times are
				// written too.
				double[] lngLat = latLng.clone();
				lngLat[0] = latLng[1];
				lngLat[1] = latLng[0];
				coordinates.add(RuntimeProperties.getJSONProvider().getJSONArray(lngLat));
			}
		}
		// A polygon is written as one ring around these points, giving [[[lng, lat], ...]].
		if (polygon) {
			IJSONArray rings = RuntimeProperties.getJSONProvider().getJSONArray();
			rings.add(coordinates);
			coordinates = rings;
		}
		json.put("coordinates", coordinates);
		return json;
	}
}
