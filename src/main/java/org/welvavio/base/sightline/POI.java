/*
 * Represents one named point of interest with an elevation, a geographic position and a projected
 * position (bearing, altitude), and converts it to and from a GeoJSON Feature. toGeoJSON writes
 * the position as the geometry and puts the projected point, title, elevation and range under
 * properties. fromGeoJSON reads those same keys back, restoring bearing and altitude from the
 * projected point's coordinates. The short name and the px array are not part of the serialized
 * form.
 */
package org.welvavio.base.sightline;

import java.util.Comparator;

import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class POI implements IGeoJSONSerializable {
	
	private String name;
	private String shortName;
	private int elevation;
	private int range;
	private double lat;
	private double lng;
	private double bearing;
	private double altitude;
	
	/**
	 * Public pixel array that no method in this class reads or writes.
	 */
	public int[] px;
	
	POI() {
		
	}

	POI(String name, int elevation, double lat, double lng) {
		this.name = name;
		this.elevation = elevation;
		this.lat = lat;
		this.lng = lng;
	}
	
	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
		feature.put("geometry", getPosition().toGeoJSON());
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("projected", getProjected().toGeoJSON());
		properties.put("title", getName());
		properties.put("elevation", getElevation());
		properties.put("range", getRange());
		feature.put("properties", properties);
		return feature;
	}
	
	@Override
	public void fromGeoJSON(IJSONObject jsonObject) {
		// GeoJSON coordinates are in longitude, latitude order, so index 0 is lng and index 1 is
		// lat.
		IJSONArray coordinates = jsonObject.getJSONObject("geometry").getJSONArray("coordinates");
		setLng(coordinates.getDouble(0));
		setLat(coordinates.getDouble(1));
		IJSONObject properties = jsonObject.getJSONObject("properties");
		// Properties are optional; without them only the position is set. Elevation and range are
		// read with 0 as the default.
		if (properties != null) {
			setName(properties.getString("title"));
			setElevation(properties.getInteger("elevation", 0));
			setRange(properties.getInteger("range", 0));
			IJSONObject projected = properties.getJSONObject("projected");
			if (projected != null) {
				IJSONArray projCoordinates = projected.getJSONArray("coordinates");
				// The projected point stores bearing as x and altitude as y, mirroring
				// getProjected.
				setBearing(projCoordinates.getDouble(0, 0.0));
				setAltitude(projCoordinates.getDouble(1, 0.0));
			}
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Computed once and cached, so a later setName does not refresh it. Strips a leading "Mount "
	 * and one trailing " Mountain", " Hill" or " Peak", e.g. "Mount Hood" gives "Hood" and "Black
	 * Hill" gives "Black".
	 */
	public String getShortName() {
		if (shortName != null) {
			return shortName; 
		}
		shortName = this.name.replaceAll("^Mount ", "").replaceAll(" Mountain$", "").replaceAll(" Hill$", "").replaceAll(" Peak$", "");
		return shortName;
	}
	
	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	/**
	 * Built fresh on each call, with x as bearing and y as altitude.
	 */
	public CTPoint getProjected() {
		return new CTPoint(bearing, altitude);
	}

	/**
	 * Built with x as longitude and y as latitude.
	 */
	public CTPoint getPosition() {
		return new CTPoint(lng, lat);
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	/**
	 * Orders by descending elevation because o2 is compared to o1, so a 3000 peak sorts before a
	 * 1200 peak.
	 */
	public static class ElevationComparator implements Comparator<POI> {

		@Override
		public int compare(POI o1, POI o2) {
			return Integer.compare(o2.elevation, o1.elevation);
		}
		
	}
}
