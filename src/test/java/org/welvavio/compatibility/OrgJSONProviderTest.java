package org.welvavio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;

public class OrgJSONProviderTest {
	private enum Kind { TRACK, MARKER }

	private final IJSONProvider json = RuntimeProperties.getJSONProvider();

	@Test
	public void absentAndNullKeysAnswerNullOrTheDefault() {
		IJSONObject obj = json.getJSONObject("{\"n\":null,\"s\":\"x\",\"kind\":\"BOGUS\"}");
		assertNull(obj.getString("missing"));
		assertNull(obj.getString("n"));
		assertEquals("d", obj.getString("n", "d"));
		assertNull(obj.getInteger("missing"));
		assertEquals(7, obj.getInteger("missing", 7));
		assertNull(obj.getInteger("s"));
		assertEquals(3.5f, obj.getFloat("missing", 3.5f), 0f);
		assertTrue(obj.getBoolean("missing", true));
		assertNull(obj.getJSONObject("s"));
		assertNull(obj.getJSONArray("missing"));
		assertNull(obj.getEnum(Kind.class, "kind"));
		assertTrue(obj.has("n", false));
		assertFalse(obj.has("n", true));
	}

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
		obj.put("big", 1234567890123L);
		obj.put("on", true);
		obj.putNull("none");

		IJSONObject back = json.getJSONObject(obj.toString());
		assertEquals(Kind.TRACK, back.getEnum(Kind.class, "kind"));
		assertEquals(Integer.valueOf(3), back.getInteger("count"));
		assertEquals(Long.valueOf(1234567890123L), back.getLong("big"));
		assertEquals(Boolean.TRUE, back.getBoolean("on"));
		assertTrue(back.has("none", false));
		assertEquals(Arrays.asList(-122.5, 45.25), back.getJSONArray("coords").toList());
		assertEquals("[-122.5,45.25]", back.getRawString("coords"));
		assertTrue(back.getJSONArray("coords").contains(45.25));
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedTextIsRefused() {
		json.getJSONObject("{not json");
	}
}
