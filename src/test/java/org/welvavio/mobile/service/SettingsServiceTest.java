/*
 * Builds a MobileSettingsProvider and a SettingsService on the fixture's DAO and bus, and
 * subscribes a list to settings-changed events. Each change is checked both in the provider's
 * stored settings and in the events received. After unsubscribing with the returned id, changes
 * are still stored but no longer reach the list.
 */
package org.welvavio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.welvavio.MobileTestModule;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.MobileSettingsProvider_Factory;

/**
 * Settings written through SettingsService land in the DAO's settings, read back through
 * MobileSettingsProvider, and are announced on the event bus.
 */
public class SettingsServiceTest extends ServicesFixture {

	@Test
	public void settingChangeIsStoredAndPublished() throws Exception {
		MobileSettingsProvider provider = MobileSettingsProvider_Factory.newInstance(dao, metrics, MobileTestModule.deviceSettings(), bus);
		SettingsService settings = SettingsService_Factory.newInstance(provider, MobileTestModule.networkInformation(), null,
				MobileTestModule.localTileProvider(), null, dao, bus, metrics);
		List<Object> events = new ArrayList<>();
		String id = settings.subscribeToSettingsChangedEvents(events::add).getString("id");

		// Changing the recording detail publishes one SettingsChangedEvent to the subscriber.
		settings.changeRecordDetail("low");
		assertEquals("low", provider.getLocation().getRecordingLevel());
		assertEquals(1, events.size());
		assertTrue(events.get(0) instanceof SettingsChangedEvent);

		// The screens send option indexes; the display settings keep the options' values.
		IJSONObject display = settings.getMapDisplaySettings();
		display.put("showGrid", true);
		// Units index 2 is stored as "imperial", showGrid goes to utmgrid.show and showHeading
		// true becomes "line". Reading back gives index 2 again.
		display.put("units", 2);
		display.put("showHeading", true);
		settings.putMapDisplaySettings(display);
		IJSONObject stored = RuntimeProperties.getJSONProvider().getJSONObject(provider.getDisplay());
		assertEquals("imperial", stored.getString("units"));
		assertTrue(stored.getJSONObject("utmgrid").getBoolean("show"));
		assertEquals("line", provider.getLocation().getShowHeading());
		assertEquals(2, (int) settings.getMapDisplaySettings().getInteger("units"));

		int published = events.size();
		settings.unsubscribe(id);
		// Unsubscribed, so the event count stays at its earlier value, yet the darklayers setting
		// is still written.
		settings.setNightLayers(false);
		assertEquals(published, events.size());
		assertEquals(false, RuntimeProperties.getJSONProvider().getJSONObject(provider.getDisplay()).getBoolean("darklayers"));
	}
}
