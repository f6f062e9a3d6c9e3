/*
 * Parses a comma-separated layer string with LayerManager and checks the sources, opacities, URLs
 * and max zooms it yields.
 */
package org.welvavio.base.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.request.RequestUtil;

public class LayerManagerTest {

	@Test
	public void layerStringResolvesTheShippedSources() throws Exception {
		String custom = RequestUtil.encodeURIComponent("{\"type\":\"TMS\",\"template\":\"http://localhost/t/{Z}/{X}/{Y}.png\",\"maxresolution\":15}");
		// "@40" gives mapnik opacity 0.4 while the others default to 1; an unknown alias yields a
		// null source rather than an error; "cl_" followed by URL-encoded JSON defines a custom
		// TMS layer.
		Triplet<MapSource[], String[], float[]> layers = LayerManager.getLayersFromStr("mapnik@40,udem,nosuch,cl_" + custom);

		MapSource[] sources = layers.getFirst();
		assertEquals("mapnik", sources[0].getAlias());
		assertEquals("udem", sources[1].getAlias());
		assertNull(sources[2]);
		assertEquals(MapSource.Type.TMS, sources[3].getType());
		assertArrayEquals(new float[] {0.4f, 1, 1, 1}, layers.getThird(), 1e-6f);

		// a TMS layer's row is flipped, a TILE layer's is not; both up to their max zoom
		assertEquals("http://localhost/t/3/1/5.png", LayerManager.getExternalURL(sources[3], null, 3, 1, 2, false));
		assertEquals("/tile/mapnik/12/655/1583.png", LayerManager.getExternalURL(sources[0], null, 12, 655, 1583, false));
		assertEquals(16, RuntimeProperties.getMapSourceByAlias("mapnik").getMaxZoom(12, 1583));
		assertEquals(15, sources[3].getMaxZoom(3, 2));
	}
}
