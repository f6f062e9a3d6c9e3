/*
 * Builds and holds an in-memory folder tree for one account, with every node kept in a flat map
 * keyed by id. createFolderHierarchy loads the account's folders, maps, bookmarks, map sheets,
 * icons, layers, PDF links and tracks inside one combined query and links each into its parent
 * folder. Items with no folder, or with a folder that cannot be found, fall back to the account's
 * root node or to a virtual folder for their type. The map is then wrapped with currentNode
 * starting at the root, and NodeComparator orders sibling nodes for display.
 */
package org.welvavio.common.folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.common.AnyMap;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.PDFLinkSummary;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.model.UserTrackSummary;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.GeoImageService;

public class AccountFolderHierarchy {

  /**
   * Keys are the account id for the root, folder and item ids, and titles such as "Tracks" for the
   * virtual folders of each type.
   */
  private final Map<String, Node> hierarchy;

  @Getter
  private final String accountId;

  @Getter
  @Setter
  private Node currentNode;

  /**
   * currentNode is null when the map has no entry for accountId, which happens when the account is
   * not found.
   */
  public AccountFolderHierarchy(Map<String, Node> hierarchy, String accountId) {
    this.hierarchy = hierarchy;
    this.accountId = accountId;
    this.currentNode = hierarchy.get(accountId);
  }

  public Node getNode(String id) {
    return this.hierarchy.get(id);
  }

  /**
   * Detaches the node from its parent only; its map entry stays, so getNode still returns it. The
   * node must have a parent.
   */
  public void removeNode(Node node) {
    node.getParent().getChildren().remove(node);
  }

  /**
   * Registers the node for lookup but does not attach it to any parent.
   */
  public void addNode(Node node) {
    hierarchy.put(node.getId(), node);
  }

  public static AccountFolderHierarchy getAccountFolderHierarchy(String accountId, SQLiteDAO dao,
      GeoImageService service) {
    return new AccountFolderHierarchy(createFolderHierarchy(accountId, dao, service), accountId);
  }

  /**
   * Returns null for VirtualFolder, which has no case.
   */
  public static String getTypeTitle(NodeType nodeType) {
    String title = null;
    switch (nodeType) {
      case CollaborativeMap:
        title = "Map";
        break;
      case MapRel:
        title = "Bookmark";
        break;
      case UserTrack:
        title = "Track";
        break;
      case UserGeoImage:
        title = "Map Sheet";
        break;
      case UserFolder:
        title = "Folder";
        break;
      case UserLayer:
        title = "Layer";
        break;
      case Icon:
        title = "Icon";
        break;
      case PDFLink:
        title = "PDF";
    }
    return title;
  }

  /**
   * A null id, an account that is not found and the offline account all read "Your Data"; any
   * other account uses its alias, so an alias Team gives "Team Data".
   */
  private static String getAccountFolderTitle(String accountId, SQLiteDAO dao) {
    if (accountId == null) {
      return "Your Data";
    }
    UserAccount ua = dao.getAccountById(accountId);
    if (ua == null || dao.getOfflineAccount().getId().equals(ua.getId())) {
      return "Your Data";
    }
    return ua.getAlias() + " Data";
  }

  private static Map<String, Node> createFolderHierarchy(String accountId, SQLiteDAO dao, GeoImageService service) {
    final Map<String, Node> map = new HashMap<>();
    // All reads run in one dao.combinedQuery; the lambda fills map, which comes back empty if the
    // account does not exist.
    dao.combinedQuery(() -> createFolderHierarchyInternal(map, accountId, dao, service));
    return map;
  }

  private static void createFolderHierarchyInternal(final Map<String, Node> map, String accountId,
      SQLiteDAO dao, GeoImageService service) {
    UserAccount ua = dao.getAccountById(accountId);
    if (ua == null) {
      return;
    }
    final String accountFolderTitle = getAccountFolderTitle(accountId, dao);
    Node accountFolderNode = new Node(new VirtualFolder(accountId, accountFolderTitle), NodeType.VirtualFolder);
    // build the folder hierarchy
    for (UserFolder o : ua.getFolders()) {
      Node n = new Node(o, NodeType.UserFolder);
      map.put(o.getId(), n);
    }
    for (UserFolder o : ua.getFolders()) {
      String parentId = o.getFolderId();
      Node n = map.get(o.getId());
      if (parentId == null) {
        accountFolderNode.addChild(n);
        continue;
      }
      Node parent = map.get(parentId);
      // A folder whose parent is missing is logged and placed at the root rather than dropped.
      if (parent == null) {
        System.out
            .println("Folder with id " + o.getId() + " is in Folder " + parentId + " which does not exist");
        accountFolderNode.addChild(n);
        continue;
      }
      parent.addChild(n);
    }
    // Stored under the account id, which the constructor and getNode use to find the root.
    map.put(accountId, accountFolderNode);

    List<AnyMap> anyMaps = new ArrayList<>();
    for (CollaborativeMap m : ua.getTenants()) {
      anyMaps.add(new AnyMap(m));
    }
    // Folders must already be in the map before items are added, because each item finds its
    // folder by a map lookup.
    addActObjectsToFolders(map, anyMaps, NodeType.CollaborativeMap, accountFolderNode);

    List<AnyMap> bookmarks = new ArrayList<>();
    for (UserAccountMapRel r : ua.getMapRels()) {
      bookmarks.add(new AnyMap(r));
    }
    addActObjectsToFolders(map, bookmarks, NodeType.MapRel, accountFolderNode);

    addActObjectsToFolders(map, service.getListAnyGeoImage(ua, true), NodeType.UserGeoImage,
        accountFolderNode);
    addActObjectsToFolders(map, ua.getIcons(), NodeType.Icon, accountFolderNode);
    addActObjectsToFolders(map, ua.getLayers(), NodeType.UserLayer, accountFolderNode);
    List<PDFLinkSummary> pdfLinks = dao.getAccountObjects(PDFLinkSummary.class, ua);
    addActObjectsToFolders(map, pdfLinks, NodeType.PDFLink, accountFolderNode);
    addActObjectsToFolders(map, dao.getAccountObjects(UserTrackSummary.class, ua),
        NodeType.UserTrack, accountFolderNode);

  }

  /**
   * Each item goes into the node found by its folderId and is registered under its own id; a null
   * or unknown folderId sends it to the default folder instead.
   */
  private static void addActObjectsToFolders(Map<String, Node> map, List<? extends FolderItem> itemList,
      NodeType objType, Node accountFolderNode) {
    for (FolderItem item : itemList) {
      String folderId = item.getFolderId();
      if (folderId == null) {
        addToDefaultFolder(map, item, objType, accountFolderNode);
        continue;
      }
      Node n = map.get(folderId);
      if (n != null) {
        Node child = new Node(item, objType);
        n.addChild(child);
        map.put(item.getId(), child);
      } else {
        System.out
            .println("Object with type: " + item.getClass().getSimpleName() + " is in Folder " + folderId + " which does not exist");
        addToDefaultFolder(map, item, objType, accountFolderNode);
      }
    }
  }

  private static void addToDefaultFolder(Map<String, Node> map, FolderItem item, NodeType objType,
      Node accountFolderNode) {
    Node virtualFolderNode;
    // Maps and bookmarks default to the root itself. Every other type goes into a virtual folder
    // named by its type title plus "s", created on first use and keyed by that title. Example: a
    // track with no folder yields "Track" + "s" = "Tracks", built once and attached to the root.
    if (objType == NodeType.CollaborativeMap || objType == NodeType.MapRel) {
      virtualFolderNode = accountFolderNode;
    } else {
      final String suffix = "s";
      final String folderTitle = getTypeTitle(objType) + suffix;
      virtualFolderNode = map.get(folderTitle);
      if (virtualFolderNode == null) {
        virtualFolderNode =
            new Node(new VirtualFolder(folderTitle, folderTitle), NodeType.VirtualFolder);
        map.put(folderTitle, virtualFolderNode);
        accountFolderNode.addChild(virtualFolderNode);
      }
    }
    // With a null item the virtual folder is still created but stays empty.
    if (item != null) {
      Node node = new Node(item, objType);
      map.put(item.getId(), node);
      virtualFolderNode.addChild(node);
    }
  }

  /**
   * Puts virtual folders first, then user folders, then all other items; within a group newer
   * nodes come first, and ties are broken by title.
   */
  public static class NodeComparator implements Comparator<Node> {

    private static final int BEFORE = -1;
    private static final int EQUAL = 0;
    private static final int AFTER = 1;

    /**
     * Display order for the type folder titles; "Bookmarks" is absent because bookmarks never get
     * a virtual folder.
     */
    private final List<String> virtualFolderOrder =
        Arrays.asList(new String[] {"Maps", "PDFs", "Tracks", "Layers", "Map Sheets", "Icons"});

    @Override
    public int compare(Node node1, Node node2) {
      if (node1.equals(node2)) {
        return EQUAL;
      }
      if (isVirtualFolder(node1) && isVirtualFolder(node2)) {
        // indexOf gives -1 for titles not in the list, such as the root's "Your Data", so those
        // sort before the listed folders. Example: "Tracks" (2) against "PDFs" (1) gives 1 > 0, so
        // Tracks comes after.
        if (virtualFolderOrder.indexOf(node1.getTitle())
            - virtualFolderOrder.indexOf(node2.getTitle()) > 0) {
          return AFTER;
        }
        return BEFORE;

      }
      if (isVirtualFolder(node1) != isVirtualFolder(node2)) {
        return isVirtualFolder(node1) ? BEFORE : AFTER;
      }
      if (isUserFolder(node1) != isUserFolder(node2)) {
        return isUserFolder(node1) ? BEFORE : AFTER;
      }

      // A user folder ranks by its most recently updated child, and any other node by its own
      // updated time.
      long timeForNode1 = isUserFolder(node1) ? node1.getLastUpdatedChildTime() : node1.getUpdated();
      long timeForNode2 = isUserFolder(node2) ? node2.getLastUpdatedChildTime() : node2.getUpdated();

      if (timeForNode1 == timeForNode2) {
        // Equal times compare titles without regard to case, with a null title treated as
        // "Unnamed".
        final String node1Title = node1.getTitle() != null ? node1.getTitle() : "Unnamed";
        final String node2Title = node2.getTitle() != null ? node2.getTitle() : "Unnamed";
        return String.CASE_INSENSITIVE_ORDER.compare(node1Title, node2Title);
      }
      // The larger time sorts first: node1 at 200 against node2 at 100 gives 100 - 200 < 0, so
      // node1 comes BEFORE.
      return timeForNode2 - timeForNode1 > 0 ? AFTER : BEFORE;
    }

    private boolean isVirtualFolder(Node n) {
      return n.getType() == NodeType.VirtualFolder;
    }

    private boolean isUserFolder(Node n) {
      return n.getType() == NodeType.UserFolder;
    }
  }

}
