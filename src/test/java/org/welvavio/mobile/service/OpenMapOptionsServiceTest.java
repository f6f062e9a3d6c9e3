package org.welvavio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.mobile.model.OpenMapOptions;

/**
 * The open map, its view and an unsaved draft outlive the service (the app's restart): each new
 * service finds them in the DAO through getStartupMap.
 */
public class OpenMapOptionsServiceTest extends ServicesFixture {
	private static final String DRAFT = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"class\":\"Marker\"}}]}";

	@Before
	public void map() {
		CollaborativeMap map = new CollaborativeMap();
		map.setId("M1");
		map.setAccountId("A1");
		dao.saveAccountObject(map);
	}

	private OpenMapOptionsService start() {
		OpenMapOptionsService service = OpenMapOptionsService_Factory.newInstance(dao, metrics, null, null);
		service.getStartupMap();
		return service;
	}

	@Test
	public void openMapStateSurvivesRestart() {
		OpenMapOptionsService first = start();
		assertEquals(OpenMapOptions.DraftMode.CLEAN, first.getOpenMapOptions().getDraftMode());
		first.switchToMap("M1", "#14/38.5/-120.1");

		OpenMapOptions reopened = start().getOpenMapOptions();
		assertEquals(OpenMapOptions.DraftMode.SAVED, reopened.getDraftMode());
		assertEquals("/m/M1", reopened.getUrl());
		assertEquals("#14/38.5/-120.1", RuntimeProperties.getJSONProvider().getJSONObject(reopened.getViewConfig(dao)).getString("hash"));
	}

	/** A draft reopens as a draft; a deleted map, or one whose opening never finished, does not reopen. */
	@Test
	public void draftReopensAndGoneMapsDoNot() {
		OpenMapOptionsService first = start();
		first.saveDraftConfig(RuntimeProperties.getJSONProvider().getJSONObject(DRAFT));
		assertTrue(first.mapNeedsCleanup().getBoolean("needsCleanup"));
		OpenMapOptions reopened = start().getOpenMapOptions();
		assertEquals(OpenMapOptions.DraftMode.DRAFT, reopened.getDraftMode());
		assertEquals("/map.html", reopened.getUrl());
		assertEquals(DRAFT, reopened.getDraftState(dao));
		// a start that did not finish opening the draft does not load it again
		first.setMapOpenFlag();
		assertNull(start().getOpenMapOptions().getDraftState(dao));

		first.switchToMap("M1");
		dao.deleteAccountObject(dao.getAccountObject(CollaborativeMap.class, "M1"));
		assertEquals(OpenMapOptions.DraftMode.CLEAN, start().getOpenMapOptions().getDraftMode());

		map();
		first.switchToMap("M1");
		first.setMapOpenFlag();
		assertEquals(OpenMapOptions.DraftMode.CLEAN, start().getOpenMapOptions().getDraftMode());
		assertEquals(OpenMapOptions.DraftMode.SAVED, start().getOpenMapOptions().getDraftMode());
	}
}
