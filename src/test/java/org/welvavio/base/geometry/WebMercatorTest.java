/*
 * Checks WebMercator conversions against known values: tile bounds in degrees and meters, the zoom
 * 0 resolution, a point's round trip through meters and pixels, its tile at zoom 12, and zoom
 * choice from resolution and latitude.
 */
package org.welvavio.base.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebMercatorTest {

	@Test
	public void tileBoundsOfAKnownTile() {
		// Google tile z=1 x=0 y=0 is the north-west quarter of the world
		CTBoundingBox nw = WebMercator.TileLLBounds(0, WebMercator.GoogleY(0, 1), 1);
		assertArrayEquals(new double[] {-180, 0, 0, 85.0511287798}, nw.getCoordinates(), 1e-9);
		WMBoundingBox meters = WebMercator.TileBounds(1, 1, 1);
		// TMS tile (1,1) at zoom 1 is the north-east quarter, from the origin to half the
		// equator's length, 20037508.34 m.
		assertArrayEquals(new double[] {0, 0, 20037508.342789244, 20037508.342789244}, meters.getCoordinates(), 1e-6);
		// The equator's length, about 40075016.69 m, over 256 pixels gives 156543.03 m per pixel
		// at zoom 0.
		assertEquals(156543.03392804097, WebMercator.Resolution(0), 1e-6);
	}

	@Test
	public void pointRoundTripsAndFindsItsTile() {
		CTPoint point = new CTPoint(-122.4194, 37.7749);
		WMPoint meters = WebMercator.LatLngToMeters(point);
		assertEquals(-13627665.3, meters.getX(), 1);
		assertEquals(4547675.4, meters.getY(), 1);
		CTPoint back = WebMercator.MetersToLatLng(meters);
		assertEquals(point.getLat(), back.getLat(), 1e-9);
		assertEquals(point.getLng(), back.getLng(), 1e-9);

		int[] tile = WebMercator.LatLngToTile(point, 12);
		assertEquals(655, tile[0]);
		// LatLngToTile returns a TMS row, so GoogleY turns it into the Google row 1583.
		assertEquals(1583, WebMercator.GoogleY(tile[1], 12));
		double[] pixels = WebMercator.MetersToPixels(meters, 12);
		assertArrayEquals(meters.getCoordinates(), WebMercator.PixelsToMeters(pixels[0], pixels[1], 12), 1e-6);
	}

	@Test
	public void zoomsFollowLatitude() {
		assertEquals(16, WebMercator.Zoom(WebMercator.Resolution(16)));
		// 1.5 times the zoom 16 resolution lies between zoom 15 and 16 and gives 15, the coarser
		// level.
		assertEquals(15, WebMercator.Zoom(WebMercator.Resolution(16) * 1.5));
		// The scale factor at 60 degrees is cos 60 = 0.5.
		assertEquals(0.5, WebMercator.getScaleFactor(WebMercator.LatLngToMeters(60, 0)[1]), 1e-12);
		// at 60 degrees a tile shows twice the detail of its zoom at the equator
		assertEquals(16, (int) WebMercator.getZoomForResolutionAndLatitude((float) WebMercator.NominalResolutionForZoom(16), 0));
		assertEquals(15, (int) WebMercator.getZoomForResolutionAndLatitude((float) WebMercator.NominalResolutionForZoom(16), 60));
		assertEquals(17, WebMercator.getNominalZoomForLatitude(16, 60f));
		assertEquals(3, WebMercator.wrapTileIndex(-1, 2));
	}
}
