/*
 * Holds the per-tile inputs shared by every trace: observer position and elevation, the base range
 * where indexed slots begin, the step resolution, and the DEM grid.
 */
package org.welvavio.base.mapping;

import org.welvavio.base.geometry.WMPoint;

class ViewshedState {
	WMPoint wm_observer;
	double m_elevation_observer;
	double wm_base_range;
	double wm_resolution;
	DEMTileGrid dem;
	
	ViewshedState(WMPoint wm_observer, double m_elevation_observer, double wm_base_range, double wm_resolution, DEMTileGrid dem) {
		this.wm_observer = wm_observer;
		this.m_elevation_observer = m_elevation_observer;
		this.wm_base_range = wm_base_range;
		this.wm_resolution = wm_resolution;
		this.dem = dem;
	}
}
