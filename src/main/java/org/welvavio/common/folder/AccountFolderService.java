/*
 * Builds and caches, per account id, a tree of Node objects that files an account's folders and
 * items (maps, bookmarks, map sheets, icons, layers, PDFs, tracks) under one virtual root node,
 * and supplies display titles and a sort order for that tree. createFolderHierarchy loads the
 * account through the DAO and links user folders to their parents. It then files each item under
 * its folder, or under the root or a per-type virtual folder when the item has no folder or its
 * folder is missing. Callers receive the cached map itself, so any node changes they make last
 * until the tree is rebuilt or the cache is cleared.
 */
package org.welvavio.common.folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.common.AnyMap;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.PDFLinkSummary;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserFolder;
import org.welvavio.common.model.UserTrackSummary;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.geoimage.GeoImageService;

@Singleton
public class AccountFolderService {
    /**
     * Cache of built trees keyed by account id; each value maps folder ids, item ids, the account
     * id (the root node) and default virtual folder names to their nodes.
     */
    private final Map<String, Map<String, Node>> hierarchies = new HashMap<String, Map<String, Node>>();
    private final SQLiteDAO dao;
    private final GeoImageService geoImageService;

    @Inject
    public AccountFolderService(SQLiteDAO dao, GeoImageService geoImageService) {
        this.dao = dao;
        this.geoImageService = geoImageService;
    }

    /**
     * Bookmarks and maps without a folder sit directly under the account root, so their default
     * name is the account folder title; other types get their type title plus "s", e.g. UserTrack
     * gives "Tracks".
     */
    public String getDefaultFolderName(NodeType type, String accountId) {
        if (type == NodeType.MapRel || type == NodeType.CollaborativeMap) {
            return getAccountFolderTitle(accountId);
        }
        return getTypeTitle(type) + "s";
    }

    public static String getTypeTitle(NodeType type) {
        switch (type) {
            case CollaborativeMap:
                return "Map";
            case MapRel:
                return "Bookmark";
            case UserTrack:
                return "Track";
            case UserGeoImage:
                return "Map Sheet";
            case UserFolder:
                return "Folder";
            case UserLayer:
                return "Layer";
            case Icon:
                return "Icon";
            case PDFLink:
                return "PDF";
            default:
                return null;
        }
    }

    /**
     * Null gives "" and URL gives its plain toString; any other value keeps only its first letter
     * upper-case, e.g. a toString of "ABC" gives "Abc".
     */
    public static String getSharingTitle(CollaborativeMap.Sharing sharing) {
        if (sharing == null) {
            return "";
        } else if (sharing == CollaborativeMap.Sharing.URL){
            return sharing.toString();
        }
        String shareString = sharing.toString();
        return shareString.substring(0, 1).toUpperCase() + shareString.substring(1).toLowerCase();
    }

    /**
     * Looks the item up by its own id in its account's tree, building the tree if it is not
     * cached; an item absent from the tree gives null.
     */
    public Node getNode(FolderItem object) {
        return getFolderHierarchy(object.getAccountId()).get(object.getId());
    }

    public Map<String, Node> getFolderHierarchy(String accountId) {
        return getFolderHierarchy(accountId, false);
    }

    /**
     * With force set, the tree is rebuilt even when cached. A null build (unknown account) is
     * returned but not stored, so any earlier cached tree for that account stays in place.
     */
    public Map<String, Node> getFolderHierarchy(String accountId, boolean force) {
        Map<String, Node> hierarchy = hierarchies.get(accountId);
        if (hierarchy == null || force) {
            hierarchy = createFolderHierarchy(accountId);
            if (hierarchy != null)
                hierarchies.put(accountId, hierarchy);
        }
        return hierarchy;
    }

    public void clearCachedHierarchies() {hierarchies.clear();}

    private Map<String, Node> createFolderHierarchy(String accountId) {
        Map<String, Node> hierarchy = new HashMap<String, Node>();
        UserAccount account = dao.getAccountById(accountId);
        if (account == null) {
            return null;
        }
        // The root is a virtual folder whose id is the account id, which lets addToDefaultFolder
        // read the account id back from it.
        Node accountNode = new Node(new VirtualFolder(accountId, getAccountFolderTitle(accountId)), NodeType.VirtualFolder);

        // Folders are indexed in a first pass so that the second pass can link a child to a parent
        // that appears later in the list.
        for (UserFolder folder : account.getFolders()) {
            hierarchy.put(folder.getId(), new Node(folder, NodeType.UserFolder));
        }
        for (UserFolder folder : account.getFolders()) {
            String parentId = folder.getFolderId();
            Node node = hierarchy.get(folder.getId());
            if (parentId == null) {
                accountNode.addChild(node);
            } else {
                Node parentNode = hierarchy.get(parentId);
                // A parent id with no matching folder is logged, and the folder is attached to the
                // root rather than dropped.
                if (parentNode == null) {
                    logger.w("Folder with id " + folder.getId() + " is in Folder " + parentId + " which does not exist");
                    accountNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }
        }
        hierarchy.put(accountId, accountNode);
        // Items are filed only after every folder is indexed, so any valid folder id resolves; an
        // item whose id equals an existing key replaces that map entry.
        addActObjectsToFolders(hierarchy, account.getTenants(), NodeType.CollaborativeMap, accountNode);
        List<AnyMap> mapRelList = new ArrayList<AnyMap>();
        for (UserAccountMapRel mapRel : account.getMapRels()) {
            mapRelList.add(new AnyMap(mapRel));
        }
        addActObjectsToFolders(hierarchy, mapRelList, NodeType.MapRel, accountNode);
        addActObjectsToFolders(hierarchy, geoImageService.getListAnyGeoImage(account, true), NodeType.UserGeoImage, accountNode);
        addActObjectsToFolders(hierarchy, account.getIcons(), NodeType.Icon, accountNode);
        addActObjectsToFolders(hierarchy, account.getLayers(), NodeType.UserLayer, accountNode);
        addActObjectsToFolders(hierarchy, dao.getAccountObjects(PDFLinkSummary.class, account), NodeType.PDFLink, accountNode);
        addActObjectsToFolders(hierarchy, dao.getAccountObjects(UserTrackSummary.class, account), NodeType.UserTrack, accountNode);
        return hierarchy;
    }

    /**
     * Null ids, unknown accounts and the offline account all give "Your Data"; any other account
     * gives its alias plus " Data", e.g. alias "Field" gives "Field Data".
     */
    public String getAccountFolderTitle(String accountId) {
        if (accountId == null) {
            return "Your Data";
        }
        UserAccount account = dao.getAccountById(accountId);
        if (account == null || dao.getOfflineAccount().getId().equals(account.getId())) {
            return "Your Data";
        }
        return account.getAlias() + " Data";
    }

    /**
     * An item with no folder id, or one naming a folder that is not in the tree, goes to its
     * default location; the missing-folder case is also logged.
     */
    private void addActObjectsToFolders(Map<String, Node> hierarchy, List<? extends FolderItem> folderItems, NodeType type, Node accountNode) {
        for (FolderItem item : folderItems) {
            String folderId = item.getFolderId();
            if (folderId == null) {
                addToDefaultFolder(hierarchy, item, type, accountNode);
            } else {
                Node folder = hierarchy.get(folderId);
                if (folder != null) {
                    Node itemNode = new Node(item, type);
                    folder.addChild(itemNode);
                    hierarchy.put(item.getId(), itemNode);
                } else {
                    logger.w("Object with type: " + item.getClass().getSimpleName() + " is in Folder " + folderId +
                            " which does not exist");
                    addToDefaultFolder(hierarchy, item, type, accountNode);
                }
            }
        }

    }

    /**
     * Bookmarks and maps go straight under the root. Other types go under a virtual folder named
     * by getDefaultFolderName, e.g. "Tracks". That folder is created and attached to the root the
     * first time it is needed, then stored under its name so later items of the same type reuse
     * it.
     */
    private void addToDefaultFolder(Map<String, Node> hierarchy, FolderItem item, NodeType type, Node accountNode) {
        Node defaultFolderNode = accountNode;
        if (type != NodeType.CollaborativeMap && type != NodeType.MapRel) {
            String defaultFolderName = getDefaultFolderName(type, accountNode.getId());
            Node folder = hierarchy.get(defaultFolderName);
            if (folder == null) {
                folder = new Node(new VirtualFolder(defaultFolderName, defaultFolderName), NodeType.VirtualFolder);
                hierarchy.put(defaultFolderName, folder);
                accountNode.addChild(folder);
            }
            defaultFolderNode = folder;
        }
        // A null item still makes sure the default folder exists but adds no node.
        if (item != null) {
            Node node = new Node(item, type);
            hierarchy.put(item.getId(), node);
            defaultFolderNode.addChild(node);
        }
    }

    /**
     * Detaches the node from its parent's child list; its entry in the id map is left unchanged.
     */
    public void removeNode(Node node) {
        node.getParent().getChildren().remove(node);
    }

    public static class NodeComparator implements Comparator<Node> {
        /**
         * Display order of the default virtual folders, matched by title; a title missing from
         * this list gets index -1 and so sorts ahead of every listed one.
         */
        private final List<String> virtualFolderOrder = Arrays.asList("Maps", "PDFs", "Tracks", "Layers", "Map Sheets", "Icons");

        /**
         * Compares two nodes for sorting. Order:
         *  1: nodes are equal -> 0
         *  2: both are virtual folders -> order based on virtualFolderOrder
         *  3: one is a virtual folder, the other isn't
         *  4: one is a user created folder, the other isn't
         *  5: more recently updated first
         *  6: same updated time -> by title, case insensitive
         * @param n1 first node
         * @param n2 second node
         * @return if n1 or n2 should come first in sorted list
         */
        @Override
        public int compare(Node n1, Node n2) {
            if (n1.equals(n2)) {
                return 0;
            }
            if (isVirtualFolder(n1) && isVirtualFolder(n2)) {
                int o1 = virtualFolderOrder.indexOf(n1.getTitle());
                int o2 = virtualFolderOrder.indexOf(n2.getTitle());

                // Example: "PDFs" (index 1) against "Tracks" (index 2) gives 1 - 2 < 0, so the
                // result is -1 and PDFs comes first.
                return o1 - o2 > 0 ? 1 : -1;
            }
            if (isVirtualFolder(n1) != isVirtualFolder(n2)) {
                // Virtual folders will always be at the top.
                return isVirtualFolder(n1) ? -1 : 1;
            }
            if (isUserFolder(n1) != isUserFolder(n2)) {
                // User created folders will always appear at the top
                return isUserFolder(n1) ? -1 : 1;
            }
            long u1 = n1.getUpdated();
            long u2 = n2.getUpdated();
            if (u1 == u2) {
                // Null titles compare as "Unnamed", so they sort among titles starting with U.
                String s1 = (n1.getTitle() != null)? n1.getTitle():"Unnamed";
                String s2 = (n2.getTitle() != null)? n2.getTitle():"Unnamed";
                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            }
            // Example: u1 = 100 and u2 = 200 give 100 > 0, so the result is 1 and n2, the newer
            // node, comes first.
            return u2 - u1 > 0 ? 1 : -1;
        }

        private boolean isVirtualFolder(Node node) {
            return node.getType() == NodeType.VirtualFolder;
        }

        private boolean isUserFolder(Node node) {
            return node.getType() == NodeType.UserFolder;
        }
    }
    protected ILogger logger = LogFactory.getLogger(AccountFolderService.class);

}
