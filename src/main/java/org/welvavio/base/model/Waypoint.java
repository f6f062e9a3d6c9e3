/*
 * Holds one position with optional elevation and time, and reads or writes it as a GeoJSON Point
 * or builds it from a Way's lat-lng array.
 */
package org.welvavio.base.model;

import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * A point with optional elevation and time; GeoJSON Point coordinates [lng, lat, elevation, time].
 */
public class Waypoint extends GeometryObject implements Cloneable {
	private double lat;
	private double lng;
	private Double elevation;
	private Long time;

	public Waypoint() {
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * @return the time in epoch milliseconds, or null when unknown
	 */
	public Long getTime() {
		return time;
	}

	/**
	 * @return the great-circle distance in metres
	 */
	public double distanceFrom(Waypoint other) {
		// CTPoint takes lng before lat.
		return new CTPoint(lng, lat).distance(new CTPoint(other.lng, other.lat));
	}

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		IJSONArray coordinates = geojson.getJSONArray("coordinates");
		// Absent or one-value coordinates leave every field as it was.
		if (coordinates == null || coordinates.size() < 2) return;
		lng = coordinates.getDouble(0);
		lat = coordinates.getDouble(1);
		// A missing third value sets elevation to null, not 0.
		elevation = coordinates.size() > 2 ? coordinates.getDouble(2) : null;
		time = coordinates.size() > 3 ? coordinates.getLong(3) : null;
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "Point");
		IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
		coordinates.add(lng);
		coordinates.add(lat);
		// When only time is known, 0 fills the elevation slot so time stays fourth: lng 2, lat 1,
		// time 5 gives [2, 1, 0, 5].
		if (elevation != null || time != null) coordinates.add(elevation != null ? elevation : 0d);
		if (time != null) coordinates.add(time);
		json.put("coordinates", coordinates);
		return json;
	}

	@Override
	public Waypoint clone() {
		try {
			// A shallow copy is enough, because the fields are primitives or immutable boxes.
			return (Waypoint) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	static Waypoint of(double[] latLng) {
		Waypoint waypoint = new Waypoint();
		waypoint.lat = latLng[0];
		waypoint.lng = latLng[1];
		waypoint.elevation = latLng.length > 2 ? latLng[2] : null;
		// Time is cast from the stored double; a fifth value, the database time, is not read.
		waypoint.time = latLng.length > 3 ? (long) latLng[3] : null;
		return waypoint;
	}
}
