package org.welvavio.base.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvavio.base.geometry.CTPoint;
import org.welvavio.base.geometry.WMPoint;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ImageProvider;

public class TerrainAnalysisTest {

	@BeforeClass
	public static void terrain() {
		new ConeTerrain();
	}

	@Test
	public void elevationGridReadsTheTiles() {
		DEMTileGrid grid = new DEMTileGrid();
		WMPoint flank = WebMercator.LatLngToMeters(ConeTerrain.east(2000));
		assertEquals(600, grid.interpolate(9.5, flank, DEMTileGrid.Units.METERS)[0], 5);
		assertEquals(600 * 3.2808399, grid.interpolate(14, flank.getCoordinates(), DEMTileGrid.Units.FEET)[0], 15);
		double[] pixel = grid.read(9.5, flank, DEMTileGrid.Units.METERS);
		assertEquals(11, pixel[1], 0);
		// the east flank faces east
		assertEquals(90, pixel[2], 2);
		assertEquals(0, grid.read(9.5, WebMercator.LatLngToMeters(ConeTerrain.east(8000)), DEMTileGrid.Units.METERS)[0], 0);
	}

	@Test
	public void peakIsVisibleFromThePlainButNotTheFarSide() throws Exception {
		// 3 km east of the cone's foot, eyes 20 m above the plain
		WMPoint observer = WebMercator.LatLngToMeters(ConeTerrain.east(8000));
		// just below the summit on the near side
		assertTrue(visibleAt(observer, ConeTerrain.east(200)));
		// behind the summit, and the plain beyond the cone
		assertFalse(visibleAt(observer, ConeTerrain.east(-2000)));
		assertFalse(visibleAt(observer, ConeTerrain.east(-6000)));
	}

	private static boolean visibleAt(WMPoint observer, CTPoint target) throws Exception {
		int zoom = 12;
		double[] pixel = WebMercator.MetersToPixels(WebMercator.LatLngToMeters(target), zoom);
		int tileX = (int) pixel[0] >> 8;
		int googleY = WebMercator.GoogleY((int) pixel[1] >> 8, zoom);
		boolean[][] visible = new ViewshedProvider((ImageProvider) null).viewshed(observer, 20, new DEMTileGrid(), zoom, tileX, googleY);
		// rows count from the top of the tile
		return visible[(int) pixel[0] & 0xff][255 - ((int) pixel[1] & 0xff)];
	}

	@Test
	public void sightlineStopsAtTheSlope() {
		SightlineProvider sightline = new SightlineProvider(null, null);
		// looking west and level from the flank, the line meets the cone between here and the peak
		CTPoint hit = sightline.identify(ConeTerrain.east(2000), 2, 0, Math.toRadians(270));
		assertNotNull(hit);
		assertTrue(hit.getLng() < ConeTerrain.east(2000).getLng() && hit.getLng() > ConeTerrain.PEAK.getLng());
		// looking east, down the flank onto the plain, nothing rises to eye level
		assertNull(sightline.identify(ConeTerrain.east(2000), 2, 0, Math.toRadians(90)));
	}

	@Test
	public void sunRisesBeforeItSets() {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.set(2026, Calendar.JUNE, 21, 0, 0, 0);
		IJSONObject info = new SolarInfoProvider((ImageProvider) null).getSunMoonInfo(ConeTerrain.PEAK, day.getTimeInMillis());
		long sunrise = info.getLong("sunrise");
		long sunset = info.getLong("sunset");
		assertTrue(sunrise > day.getTimeInMillis() && sunrise < sunset);
		// about 16 hours of daylight at 46.5 N at midsummer
		assertEquals(15.9, (sunset - sunrise) / 3600000.0, 0.3);
		assertFalse(info.getBoolean("sunAlwaysUp"));
	}
}
