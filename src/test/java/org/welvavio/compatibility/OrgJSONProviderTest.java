/*
 * Checks the runtime JSON provider: a value tree built with put and add is written with toString
 * and parsed back, keeping enum, integer, long, boolean, null and nested array values, while
 * malformed text raises IllegalArgumentException.
 */
package org.welvavio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;

public class OrgJSONProviderTest {
	private enum Kind { TRACK, MARKER }

	private final IJSONProvider json = RuntimeProperties.getJSONProvider();

	@Test
	public void roundTripKeepsTypesAndNesting() {
		IJSONObject obj = json.getJSONObject();
		IJSONArray coords = json.getJSONArray();
		obj.put("coords", coords);
		// added after the put: the container holds the same array, not a copy
		coords.add(-122.5);
		coords.add(45.25);
		obj.put("kind", Kind.TRACK);
		obj.put("count", 3);
		// A value beyond the int range, so getLong must read it back whole.
		obj.put("big", 1234567890123L);
		obj.put("on", true);
		obj.putNull("none");

		IJSONObject back = json.getJSONObject(obj.toString());
		assertEquals(Kind.TRACK, back.getEnum(Kind.class, "kind"));
		assertEquals(Integer.valueOf(3), back.getInteger("count"));
		assertEquals(Long.valueOf(1234567890123L), back.getLong("big"));
		assertEquals(Boolean.TRUE, back.getBoolean("on"));
		// has with false reports the key set to JSON null as present.
		assertTrue(back.has("none", false));
		assertEquals(Arrays.asList(-122.5, 45.25), back.getJSONArray("coords").toList());
		// getRawString returns the nested array as its JSON text rather than as a parsed value.
		assertEquals("[-122.5,45.25]", back.getRawString("coords"));
		assertTrue(back.getJSONArray("coords").contains(45.25));
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedTextIsRefused() {
		json.getJSONObject("{not json");
	}
}
