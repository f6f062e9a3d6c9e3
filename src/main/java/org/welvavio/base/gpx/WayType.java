package org.welvavio.base.gpx;

/**
 * Whether a line is written to GPX as a route or a track.
 */
public enum WayType {
	ROUTE, TRACK
}
