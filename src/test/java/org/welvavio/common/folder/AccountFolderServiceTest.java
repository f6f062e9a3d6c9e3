/*
 * Builds a small account in an in-memory database and checks the folder tree that
 * AccountFolderService derives from it, with nodes keyed by id. It then checks the maps AnyMap
 * lists for the account, and the choices FolderSelectService offers when moving a folder or
 * placing a map. The account has nested folders, maps at two levels, a track, and a bookmark to a
 * map owned by another account.
 */
package org.welvavio.common.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AnyMap;
import org.welvavio.common.dao.HashMapUpdatedCache;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.geoimage.AnyGeoImage;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.model.AdapterItem;

public class AccountFolderServiceTest {

	/**
	 * Every object is saved under account A1 with a distinct updated value, here 1 to 6. The
	 * object is returned so a caller can change it and save it again.
	 */
	private static <T extends AccountObject> T save(SQLiteDAO dao, T o, String id, String title, String folderId, long updated) {
		o.setId(id);
		o.setTitle(title);
		o.setFolderId(folderId);
		o.setAccountId("A1");
		o.setUpdated(updated);
		dao.saveAccountObject(o, false);
		return o;
	}

	/** Folder F1 holds F2, which holds map M1; map M2, a bookmark of M3 and F1 sit at the root, a track in "Tracks". */
	@Test
	public void hierarchyOfASmallAccount() {
		SQLiteJDBCSource source = SQLiteJDBCSource.getInMemoryDatabase();
		source.setStrictMode(true);
		SQLiteDAO dao = new SQLiteDAO(source, new HashMapUpdatedCache());
		UserAccount account = new UserAccount();
		// The id and alias come from GeoJSON; the name is set afterwards, outside it.
		account.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject("{\"id\":\"A1\",\"properties\":{\"alias\":\"Me\"}}"));
		account.setName("me");
		dao.saveAccount(account, true);
		save(dao, new UserFolder(), "F1", "Outer", null, 1);
		save(dao, new UserFolder(), "F2", "Inner", "F1", 2);
		save(dao, new CollaborativeMap(), "M1", "Nested map", "F2", 3);
		save(dao, new CollaborativeMap(), "M2", "Root map", null, 4);
		save(dao, new UserTrack(), "T1", "Walk", null, 5);
		CollaborativeMap other = save(dao, new CollaborativeMap(), "M3", "Shared map", null, 6);
		// M3 is first saved under A1, then moved to B2 and saved again, so A1 can reach it only
		// through the bookmark R1.
		other.setAccountId("B2");
		dao.saveAccountObject(other, false);
		UserAccountMapRel bookmark = new UserAccountMapRel();
		bookmark.setId("R1");
		bookmark.setAccountId("A1");
		bookmark.setMapId("M3");
		// The same value is expected back as the bookmarked map's permission type in the AnyMap
		// check below.
		bookmark.setType(16);
		dao.saveAccountRel(bookmark);

		// Subclassed so that no geo images are listed and none enter the tree; the other
		// constructor arguments can stay null.
		GeoImageService noSheets = new GeoImageService(null, null, dao, null, null, null, null) {
			@Override
			public List<AnyGeoImage> getListAnyGeoImage(UserAccount currentAccount, boolean onlyCurrentAccount) {
				return new ArrayList<>();
			}
		};
		AccountFolderService service = new AccountFolderService(dao, noSheets);
		// The root node is keyed by the account id, and tracks are grouped under a node keyed
		// "Tracks".
		Map<String, Node> tree = service.getFolderHierarchy("A1");

		Node root = tree.get("A1");
		assertEquals("Your Data", root.getTitle());
		assertEquals(root, tree.get("F1").getParent());
		assertEquals(tree.get("F1"), tree.get("F2").getParent());
		assertEquals(tree.get("F2"), tree.get("M1").getParent());
		assertEquals(root, tree.get("M2").getParent());
		assertEquals(NodeType.MapRel, tree.get("R1").getType());
		assertEquals("Shared map", tree.get("R1").getTitle());
		assertEquals(root, tree.get("R1").getParent());
		assertEquals(tree.get("Tracks"), tree.get("T1").getParent());
		assertEquals(root, tree.get("Tracks").getParent());

		// Three maps: the owned M1 and M2, plus M3 through the bookmark, which the assertions
		// expect first and not owned.
		List<AnyMap> maps = AnyMap.getAllMaps(dao.getAccountById("A1"));
		assertEquals("M3", maps.get(0).getMap().getId());
		assertFalse(maps.get(0).isOwnedMap());
		assertEquals(16, maps.get(0).getPermissionType());
		assertEquals(3, maps.size());

		// moving F1: neither it nor the folder inside it is offered, only the root
		FolderSelectService select = new FolderSelectService(service, NodeType.UserFolder, (UserFolder) tree.get("F1").getItem());
		List<AdapterItem> items = select.getFolderAdapterItems("A1");
		assertEquals(1, items.size());
		assertEquals(null, items.get(0).getData());
		// placing a map: the root, then both folders, the inner one indented under the outer
		items = new FolderSelectService(service, NodeType.CollaborativeMap).getFolderAdapterItems("A1");
		assertEquals("F2", items.get(2).getData());
		assertTrue(items.get(2).getIndent() > items.get(1).getIndent());
	}
}
