/*
 * Parses geo URIs with Parsing.parseGeo, whose second argument is the zoom used when the URI gives
 * none.
 */
package org.welvavio.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParsingTest {

	@Test
	public void readsCoordinatesZoomAndUncertainty() {
		// The altitude and the ";u=30" uncertainty are accepted without an error, and z sets the
		// zoom.
		Parsing.Geo geo = Parsing.parseGeo("geo:46.5,7.9,1200;u=30?z=14", 8);
		assertEquals(46.5, geo.lat, 0);
		assertEquals(7.9, geo.lon, 0);
		assertEquals(14, geo.zoom);
		assertNull(geo.query);
		assertFalse(geo.parseError);
		// The scheme is matched regardless of case, and without z the fallback 8 is used.
		assertEquals(8, Parsing.parseGeo("GEO:46.5,7.9", 8).zoom);
	}

	@Test
	public void queryGivesCoordinatesOrSearchText() {
		// Coordinates in q replace the 0,0 of the path, and the label in parentheses is dropped,
		// leaving query null.
		Parsing.Geo labelled = Parsing.parseGeo("geo:0,0?q=46.5,7.9(Hut)", 8);
		assertEquals(46.5, labelled.lat, 0);
		assertEquals(7.9, labelled.lon, 0);
		assertNull(labelled.query);
		assertEquals("Bear Lake", Parsing.parseGeo("geo:0,0?q=Bear%20Lake", 8).query);
	}

	@Test
	public void unknownOptionsAreFlagged() {
		// Unknown parameters and a non-numeric z still give a result, with parseError set.
		assertTrue(Parsing.parseGeo("geo:46.5,7.9;crs=utm", 8).parseError);
		assertTrue(Parsing.parseGeo("geo:46.5,7.9?z=high", 8).parseError);
		assertTrue(Parsing.parseGeo("geo:46.5,7.9?mode=walk", 8).parseError);
	}

	@Test
	public void badUrisGiveNull() {
		// Null comes back for another scheme, non-numeric, out-of-range or missing coordinates,
		// and null input.
		assertNull(Parsing.parseGeo("http://example.com/?q=1,2", 8));
		assertNull(Parsing.parseGeo("geo:north,east", 8));
		assertNull(Parsing.parseGeo("geo:95,7.9", 8));
		assertNull(Parsing.parseGeo("geo:46.5", 8));
		assertNull(Parsing.parseGeo(null, 8));
	}
}
