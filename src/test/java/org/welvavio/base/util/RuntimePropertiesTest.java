/*
 * Reads the shipped settings through RuntimeProperties, including defaults for missing keys and a
 * system override.
 */
package org.welvavio.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RuntimePropertiesTest {

	@Test
	public void readsTheShippedSettingsWithSystemOverrides() {
		assertTrue(RuntimeProperties.isApp());
		assertEquals("Standard", RuntimeProperties.getMapModes().get("cal"));
		assertNull(RuntimeProperties.getProperty("no.such.key"));
		assertEquals("d", RuntimeProperties.getProperty("no.such.key", "d"));
		// A system property overrides the version, and the finally block clears it so later tests
		// see the shipped value.
		System.setProperty("welvavio.version", "9.9");
		try {
			assertEquals("9.9", RuntimeProperties.getVersion());
		} finally {
			System.clearProperty("welvavio.version");
		}
	}
}
