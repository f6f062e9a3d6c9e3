package org.welvavio.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResCheckTest {
	@Test
	public void appName() {
		assertEquals("Welvavio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals("org.welvavio.mobile", RuntimeEnvironment.getApplication().getPackageName());
	}
}
