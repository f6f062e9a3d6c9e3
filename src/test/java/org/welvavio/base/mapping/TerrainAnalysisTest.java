/*
 * Reads the cone terrain through DEMTileGrid and checks elevation, slope and aspect on its flank
 * and flat ground beyond its edge.
 */
package org.welvavio.base.mapping;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;

public class TerrainAnalysisTest {

	@BeforeClass
	public static void terrain() {
		// Constructing the terrain points the data tiles at it, so this has to run before any grid
		// read.
		new ConeTerrain();
	}

	@Test
	public void elevationGridReadsTheTiles() {
		DEMTileGrid grid = new DEMTileGrid();
		WMPoint flank = WebMercator.LatLngToMeters(ConeTerrain.east(2000));
		// 2 km from the peak of a 1000 m cone of 5 km radius, the height is 1000 × (1 − 2/5) = 600
		// m.
		assertEquals(600, grid.interpolate(9.5, flank, DEMTileGrid.Units.METERS)[0], 5);
		assertEquals(600 * 3.2808399, grid.interpolate(14, flank.getCoordinates(), DEMTileGrid.Units.FEET)[0], 15);
		double[] pixel = grid.read(9.5, flank, DEMTileGrid.Units.METERS);
		// The slope atan(1000/5000) is about 11.3 degrees, stored rounded as 11.
		assertEquals(11, pixel[1], 0);
		// the east flank faces east
		assertEquals(90, pixel[2], 2);
		assertEquals(0, grid.read(9.5, WebMercator.LatLngToMeters(ConeTerrain.east(8000)), DEMTileGrid.Units.METERS)[0], 0);
	}
}
