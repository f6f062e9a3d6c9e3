/*
 * Per-ray state shared by traceRay and its recursive calls: the observer, the bearing and its unit
 * step, a maximum range, and the target angles with a cursor and one result slot each. The
 * constructor derives maxRange; traceRay advances targetIndex and fills results.
 */
package org.welvavio.base.sightline;

import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.Visibility;

class SightlineTraceState {
		double quality;
		WMPoint observer;
		double observerElevation;
		double bearing;
		double resolutionRad;
		double dx;
		double dy;
		double maxRange;
		double[] altitudes;
		int targetIndex;
		double targetAltitude;
		SightlineTraceResult[] results;
		SightlineTraceState(WMPoint observer, double observerElevation, double bearing, double resolutionRad, double[] altitudes) {
			this.observer = observer;
			this.observerElevation = observerElevation;
			this.bearing = bearing;
			this.resolutionRad = resolutionRad;
			// unit step along the bearing, measured clockwise from north
			dx = Math.cos(Math.PI / 2 - bearing);
			dy = Math.sin(Math.PI / 2 - bearing);
			
			// horizon distance from the observer plus a fixed margin, on an earth of radius 6378137 m
			double mr = Math.acos(Visibility.m_earth_radius / (observerElevation + Visibility.m_earth_radius)) * Visibility.m_earth_radius;
			mr += Math.acos(0.9993074875790376) * Visibility.m_earth_radius;
			double sf = WebMercator.getScaleFactor(observer.getY());
			double obserr = (mr * dy) / sf;
			// Ground distance becomes Mercator units using the scale factor at the observer's
			// latitude shifted by half the ray's northward offset; an east-west bearing gives no
			// shift.
			maxRange = mr / WebMercator.getScaleFactor(observer.getY() + obserr / 2);

			this.altitudes = altitudes;
			targetIndex = 0;
			targetAltitude = altitudes[targetIndex];
			results = new SightlineTraceResult[altitudes.length];			
		}
}
