/*
 * Sets up visible for one target: the Mercator distance and bearing from observer to target, a
 * unit step along that bearing, and the target's elevation angle, using the mid-latitude scale
 * factor.
 */
package org.welvavio.base.sightline;

import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.Visibility;

class VisibleTraceState {
	protected WMPoint observer;
	protected double observerElevation;
	protected double maxRange;
	protected double bearing;
	protected double dx, dy;
	protected double scalefactor;
	protected double targetAltitude;
	VisibleTraceState(WMPoint origin, double oelev, WMPoint vantage, double velev) {
		observer = origin;
		observerElevation = oelev;
		maxRange = Math.sqrt(Math.pow(vantage.getY() - origin.getY(), 2) + Math.pow(vantage.getX() - origin.getX(), 2));

		bearing = Visibility.bearing(origin, vantage);
		dx = Math.cos(Math.PI / 2 - bearing);
		dy = Math.sin(Math.PI / 2 - bearing);

		scalefactor = WebMercator.getScaleFactor((origin.getY() + vantage.getY()) / 2);
		targetAltitude = Visibility.altitude(maxRange * scalefactor, velev-oelev);		
	}
}
