/*
 * Plain JUnit tests, with no Robolectric runner, of AccountObjectsService. The service is wired by
 * hand from the fixture's dao, manager, metrics, bus and logs. Its changes go through a
 * DownstreamRequestHandler built over a RequestDispatcher, the map object service and a local tile
 * provider. A FolderItemService supplies the details view. The first test creates a map with one
 * marker, then checks the stored object, the list event, the picker item and the details. The
 * second saves maps directly in the DAO and reads the sharing menus, the access levels and the
 * sharing URL for a synced map and for a pending one.
 */
package org.welvavio.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.welvavio.MobileTestModule;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.DownstreamRequestHandler;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.common.mapobject.DownstreamMapObjectService_Factory;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SimpleJSPRenderer;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.mobile.viewmodel.DetailedFolderItemViewModel;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

/**
 * Account objects through AccountObjectsService, its changes going through the
 * DownstreamRequestHandler the page's requests use.
 */
public class AccountObjectsServiceTest extends ServicesFixture {
	/**
	 * Service under test, rebuilt before each test.
	 */
	private AccountObjectsService objects;
	private FolderItemService folderItems;
	/**
	 * Also read directly by the test, to see what createMap stored.
	 */
	private DownstreamMapObjectService maps;

	@Before
	public void services() {
		DownstreamAdminService admin = new DownstreamAdminService(dao, new UserDataService(dao));
		CPResourceProvider resources = new CPResourceProvider();
		RequestDispatcher dispatcher = new RequestDispatcher(admin, resources, new NOPStatsd(),
				new SimpleJSPRenderer(resources, new ServerInfo(dao, DownstreamFeatureFlagService_Factory.newInstance(dao))));
		maps = DownstreamMapObjectService_Factory.newInstance(dao, manager);
		LocalTileProvider tiles = MobileTestModule.localTileProvider();
		DownstreamRequestHandler requests = new DownstreamRequestHandler(dao, dispatcher, admin, maps, null, manager,
				(PDFLinkService) (Object) manager.getService("PDFLink"), tiles);
		// Built before objects, which takes it as a collaborator.
		folderItems = FolderItemService_Factory.newInstance(dao, metrics, null, MobileTestModule.networkInformation(), bus, null, tiles,
				new AndroidViewModelFactory(), logs);
		// The same maps and folderItems instances are shared with the request handler, so the
		// test's direct reads see the service's writes.
		objects = AccountObjectsService_Factory.newInstance(dao, metrics, null, MobileTestModule.networkInformation(), bus, null, manager, null,
				null, requests, null, maps, folderItems, logs);
	}

	@Test
	public void createMapThenListIt() throws Exception {
		List<Object> listChanges = new ArrayList<>();
		// Each event the service publishes is added to this list.
		objects.subscribeToListChangedEvents(listChanges::add);
		// A state with one Point feature, a Marker titled "Camp".
		String state = "{\"state\":{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
				+ "\"coordinates\":[-120.0,38.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}]}}";
		String mapId = objects.createMap("Trip", "A1", "cal", null, RuntimeProperties.getJSONProvider().getJSONObject(state)).getString("mapId");
		// One object is stored for the map, matching the state's single feature.
		assertEquals(1, maps.loadAllIds(mapId).size());
		// The first event published is a map list change.
		assertTrue(listChanges.get(0) instanceof MapListChangedEvent);

		List<AppMenuItem> items = objects.getPickerItems("A1", "A1");
		AppMenuItem trip = items.stream().filter(i -> "Trip".equals(i.getText())).findFirst().get();
		// The picker item opens the map with its id as a JSON string payload.
		assertEquals("open/map", trip.getAction());
		assertEquals("\"" + mapId + "\"", trip.getPayload());
		// The map has not been pushed upstream, so the item reads "Unsynced" and the details below
		// report PENDING.
		assertEquals("Unsynced", trip.getSubText());

		DetailedFolderItemViewModel details = (DetailedFolderItemViewModel) folderItems.getDetailedFolderItem(
				new FolderItemViewModel(FolderItem.Type.CollaborativeMap, null, mapId, "A1"));
		// A new map is shared by URL, and the creating account is shown as "Your account".
		assertEquals(CollaborativeMap.Sharing.URL, details.getSharingType());
		assertEquals("Your account", details.getOwnerName());
		assertEquals(AccountObject.State.PENDING, details.getSyncState());
	}

	/**
	 * The details screen's sharing menus: a manager of a map shared by URL picks an access level,
	 * the first one public; a map only on this device can't be shared yet.
	 */
	@Test
	public void sharingMenus() throws Exception {
		// The map is saved straight into the DAO as synced and shared by URL, with no request
		// through the service.
		CollaborativeMap map = new CollaborativeMap();
		map.setId("M1");
		map.setAccountId("A1");
		map.setSharing(CollaborativeMap.Sharing.URL);
		map.setState(AccountObject.State.SYNCED);
		dao.saveAccountObject(map);

		List<AppMenuItem> menu = objects.getSharingTypeMenu("A1", null, "M1", FolderItem.Type.CollaborativeMap);
		// The second menu entry's payload holds a submenu, and the access code choice comes first
		// in it.
		AppMenuItem choice = AppMenuItem.menuFromData(menu.get(1).getPayload()).get(0);
		assertEquals("AccessCode", choice.getAction());
		List<AppMenuItem> levels = AppMenuItem.menuFromData(choice.getPayload());
		// Three access levels are offered. The first is public and the third has type 20.
		assertEquals(3, levels.size());
		assertTrue(RuntimeProperties.getJSONProvider().getJSONObject(levels.get(0).getPayload()).getBoolean("public"));
		assertEquals(20, (int) RuntimeProperties.getJSONProvider().getJSONObject(levels.get(2).getPayload()).getInteger("type"));
		// The URL joins the upstream server, "/m/", the map id and the code, so code C0DE on map
		// M1 ends in "/m/M1/C0DE".
		assertEquals(RuntimeProperties.getUpstreamServer() + "/m/M1/C0DE",
				objects.getSharingUrl("C0DE", "A1", null, "M1", FolderItem.Type.CollaborativeMap).getString("url"));

		map.setState(AccountObject.State.PENDING);
		dao.saveAccountObject(map);
		menu = objects.getSharingTypeMenu("A1", null, "M1", FolderItem.Type.CollaborativeMap);
		// Once the map is pending again, the first entry's submenu starts with an alert instead of
		// sharing choices.
		assertEquals("Alert", AppMenuItem.menuFromData(menu.get(0).getPayload()).get(0).getAction());
	}
}
