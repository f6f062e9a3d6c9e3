/*
 * Holds the working state for a trace at one azimuth and altitude over one tile at a zoom level.
 * The state is a 256×256 float grid, two 32×32 double grids, and the ground resolution for that
 * zoom. The constructor sets every grid cell to a starting value and picks two integer step
 * offsets from the azimuth.
 */
package org.welvavio.base.mapping;

import java.util.Arrays;

import org.welvavio.base.geometry.WebMercator;

class SolarTraceState {
	float visible[][] = new float[256][256];
	double max_hidden[][] = new double[32][32];
	double min_visible[][] = new double[32][32];

	double azimuth, altitude;
	DEMTileGrid dem;
	int zoom, tx, ty, dx[], dy[];
	double resolution;

	SolarTraceState(double azimuth, double altitude, DEMTileGrid dem, int zoom, int tx, int ty) {
		this.azimuth = azimuth;
		this.altitude = altitude;
		this.dem = dem;
		this.zoom = zoom;
		this.tx = tx;
		this.ty = ty;
		this.resolution = WebMercator.Resolution(zoom);

		for (int i=0; i<256; i++) Arrays.fill(visible[i], -1f);
		// neighbour step offsets for the azimuth's octant
		if (azimuth < 0.25*Math.PI) { 
			dx = new int[] { 0, 1 }; dy = new int[] { -1, -1 };
		} else if (azimuth < 0.5*Math.PI) { 
			dx = new int[] { 1, 1 }; dy = new int[] { 0, -1 };
		} else if (azimuth < 0.75*Math.PI) { 
			dx = new int[] { 1, 1 }; dy = new int[] { 0, 1 };
		} else if (azimuth < 1.00*Math.PI) { 
			dx = new int[] { 0, 1 }; dy = new int[] { 1, 1 };
		} else if (azimuth < 1.25*Math.PI) { 
			dx = new int[] { 0, -1 }; dy = new int[] { 1, 1 };
		} else if (azimuth < 1.50*Math.PI) { 
			dx = new int[] { -1, -1 }; dy = new int[] { 0, 1 };
		} else if (azimuth < 1.75*Math.PI) { 
			dx = new int[] { -1, -1 }; dy = new int[] { 0, -1 };
		} else { 
			dx = new int[] { 0, -1 }; dy = new int[] { -1, -1 };
		}

		for (int i=0; i<32; i++) Arrays.fill(max_hidden[i], -1);
		for (int i=0; i<32; i++) Arrays.fill(min_visible[i], 20000);

	}
}
