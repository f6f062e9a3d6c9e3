/*
 * Persists Locator objects through ActiveTrackService and publishes location feature flags to
 * clients. Once Spring has set its properties, init sets "location_enabled" when any one of four
 * location properties is true, and "callsign_enabled" from the local APRS property alone. dedupe
 * removes locators from a client state when they match updated locators by label prefix and
 * position.
 */
package org.welvavio.location;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.mapobject.ActiveTrackService;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LocatorService extends ActiveTrackService<Locator> implements InitializingBean {

	public void afterPropertiesSet() throws Exception {
		init();
	}

	public void init() {
		// Boolean.valueOf(String) is true only for "true" in any case, so a missing property
		// counts as false.
		RuntimeProperties.getClientProperties().put("location_enabled", Boolean.valueOf(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.rest.enabled")) || Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.email.enabled")) || Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.is.enabled")) || Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.local.enabled"))));
		RuntimeProperties.getClientProperties().put("callsign_enabled", Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.local.enabled")));
	}

	public LocatorService() {
		super(Locator.class);
	}

	public LocatorService(ComponentMap map) {
		super(Locator.class, map);
	}

	/**
	 * A state locator counts as a duplicate when the updated label starts with its label, ignoring
	 * case (or either label is null), and both positions exist within 5 of each other by
	 * distanceFrom. For example, "TEAM1-7" matches "team1". Returns how many state locators were
	 * removed.
	 */
	public int dedupe(ClientState state, ClientState updated) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject updatedObject : updated.get("Locator")) {
			for (MapObject stateObject : state.get("Locator")) {
				Locator updatedLocator = (Locator) updatedObject;
				Locator stateLocator = (Locator) stateObject;
				if (updatedLocator.getLabel() != null && stateLocator.getLabel() != null && !updatedLocator.getLabel().toUpperCase().startsWith(stateLocator.getLabel().toUpperCase())) continue;
				if (updatedLocator.getPosition() == null || stateLocator.getPosition() == null || updatedLocator.getPosition().distanceFrom(stateLocator.getPosition()) > 5) continue;
				// Several updated locators can match the same state locator, so this check adds it
				// only once.
				if (!duplicates.contains(stateObject)) duplicates.add(stateLocator);
			}
		}
		state.remove("Locator", duplicates);
		return duplicates.size();
	}
}
