/*
 * One crossing found by traceRay: its ground location, the step and cell size at that sample, and
 * its range.
 */
package org.welvavio.base.sightline;

import org.welvavio.base.geometry.WMPoint;

class SightlineTraceResult {
	WMPoint location;
	double resolution;
	double cellSize;
	double range;
	
	SightlineTraceResult(WMPoint location, double resolution, double cellSize, double range) {
		this.location = location;
		this.resolution = resolution;
		this.cellSize = cellSize;
		this.range = range;
	}
}
