package org.welvavio.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DeclinationTest {

	@Test
	public void matchesThePublishedModelValue() {
		// the model's published test value for 2025.0, 65 km up at 43 N 93 E: D = 0.50 degrees
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		start.clear();
		start.set(2025, Calendar.JANUARY, 1);
		assertEquals(0.50, new Declination(43f, 93f, 65000, start.getTimeInMillis()).getDeclination(), 0.005);
	}
}
