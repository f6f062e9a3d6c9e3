package org.welvavio.base.mapping;

import org.welvavio.base.geometry.WMPoint;

public class Visibility {

	public static final double m_max_elevation = 4420;
	public static final double m_earth_radius = 6378137.0;
	
	/*
	* Solve the approximate radius for a given altitude (negative for lower horizon)
	*/
	public static double rangeForMaxAltitude(double altitude) {
		double altitudeSquared;
		if(altitude > 0) {
			return 1;
		}
		altitude = Math.abs(altitude);
		altitudeSquared = altitude * altitude;
		return Math.sqrt(altitude * 2.0 * m_earth_radius - altitudeSquared);
	}
	
	/*
	* Angular altitude for a given run and rise, corrected for the curve of the earth
	*/
	public static double altitude(double run, double rise) {
		// The angle above horizontal, lowered by the curvature drop run/2R. A run of 10 km with no
		// rise gives about -0.00078 rad.
		return Math.atan(rise / run) - (run / (2 * m_earth_radius));
	}
	
	static double deltaElevation(double run, double altitude) {
        return run * Math.tan(altitude + run / (2 * m_earth_radius)); 
	}
	
	static double stepSize(double alpha, double run, double rise) {
        return (run * Math.tan(alpha + run / (2 * m_earth_radius)) - rise) / 2.0;
	}
	
	public static double bearing(WMPoint wm_observer,  WMPoint wm_pixel) {
		double bearing;
		bearing = Math.atan2((wm_pixel.getY() - wm_observer.getY()), wm_pixel.getX() - wm_observer.getX());
		// Compass bearing in radians, clockwise from north, in [0, 2π). Due east gives π/2.
		bearing = (Math.PI / 2) - bearing;
		while(bearing < 0) {
			bearing += 2 * Math.PI;
		}
		return bearing;
	}
	
	public static double range(double dy, double alpha) {
		return dy / Math.tan(alpha);
	}
	
	
}
