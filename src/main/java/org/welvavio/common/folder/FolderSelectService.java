/*
 * Turns an account's folder tree into a flat, depth-tagged list of AdapterItem rows for choosing a
 * destination folder for an item of the given type, and picks which row starts selected.
 * getFolderAdapterItems builds the list through createFolderAdapterItems and caches it, with its
 * selected index, per account. For types filed in per-type default folders, a missing default
 * virtual folder is added to the root node shared with AccountFolderService's cache.
 * maybeRemoveAddedDefaultFolder detaches those additions again.
 */
package org.welvavio.common.folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.welvavio.base.util.Pair;
import org.welvavio.common.model.FolderItem;
import org.welvavio.mobile.model.AdapterItem;

public class FolderSelectService {
    private final Map<String, List<AdapterItem>> folderAdapterItems = new HashMap<>();
    private final AccountFolderService accountFolderService;
    private final NodeType type;
    /**
     * Item being placed, possibly null; its folder id picks the starting row, and when choosing a
     * parent for a folder the item itself is kept out of the list.
     */
    private final FolderItem source;
    private final Map<String, Integer> selectedFolderIdxs = new HashMap<>();
    /**
     * Selected index for the account most recently passed to getFolderAdapterItems.
     */
    private int selectedFolderIdx = 0;
    private final List<Node> addedDefaultFolders = new ArrayList<>();

    public FolderSelectService(AccountFolderService accountFolderService, NodeType type, FolderItem source) {
        this.accountFolderService = accountFolderService;
        this.type = type;
        this.source = source;
    }

    public FolderSelectService(AccountFolderService accountFolderService, NodeType type) {
        this(accountFolderService, type, null);
    }

    /**
     * A null account gives null. Lists are cached per account along with their selected index, so a
     * cache hit restores that account's selectedFolderIdx.
     */
    public List<AdapterItem> getFolderAdapterItems(String sourceAccountId) {
        if (sourceAccountId == null) {
            return null;
        }
        if (folderAdapterItems.get(sourceAccountId) != null) {
            selectedFolderIdx = selectedFolderIdxs.get(sourceAccountId);
            return folderAdapterItems.get(sourceAccountId);
        }
        Pair<List<AdapterItem>, Integer> adapterItemsSelectedItemPair = createFolderAdapterItems(sourceAccountId);
        if (adapterItemsSelectedItemPair == null) {
            return null;
        }
        folderAdapterItems.put(sourceAccountId, adapterItemsSelectedItemPair.getFirst());
        selectedFolderIdx = adapterItemsSelectedItemPair.getSecond();
        selectedFolderIdxs.put(sourceAccountId, selectedFolderIdx);
        return adapterItemsSelectedItemPair.getFirst();
    }

    public Pair<List<AdapterItem>, Integer> createFolderAdapterItems(String sourceAccountId) {
        Map<String, Node> hierarchy = accountFolderService.getFolderHierarchy(sourceAccountId);
        Node node = hierarchy.get(sourceAccountId);
        if (node == null) {
            return null;
        }
        ArrayList<AdapterItem> adapterItems = new ArrayList<>();
        int startDepth;
        // Folders, maps and bookmarks may sit at the account root, so a root row with null data
        // comes first and folders are indented one level below it; other types start at depth 0
        // next to their default virtual folder.
        if (type == NodeType.UserFolder || type == NodeType.CollaborativeMap || type == NodeType.MapRel) {
            adapterItems.add(new AdapterItem(node.getTitle(), null, 0));
            startDepth = 1;
        } else {
            maybeAddDefaultFolder(node, sourceAccountId);
            startDepth = 0;
        }
        populateFolderAdapter(adapterItems, node, startDepth, sourceAccountId);
        // The starting row is the one whose data equals the source's folder id, or, when there is
        // no source or folder id, the one whose data equals the default folder name; if no row
        // matches, row 0 is chosen.
        String sourceFolderId = source != null ? source.getFolderId() : null;
        for (int i = 0; i < adapterItems.size(); i++) {
            if ((sourceFolderId != null && sourceFolderId.equals(adapterItems.get(i).getData())) ||
                    (sourceFolderId == null && Objects.equals(accountFolderService.getDefaultFolderName(type,
                            sourceAccountId), adapterItems.get(i).getData()))) {
                return new Pair<>(adapterItems, i);
            }
        }
        return new Pair<>(adapterItems, 0);
    }

    /**
     * Adds the type's default virtual folder to the root only when no root child already has that
     * id, and records it so it can be removed later.
     */
    private void maybeAddDefaultFolder(Node node, String accountId) {
        String defaultFolderName = accountFolderService.getDefaultFolderName(type, accountId);
        for (Node child : node.getChildren()) {
            if (child.getId().equals(defaultFolderName)) {
                return;
            }
        }
        Node addedDefaultFolder = new Node(new VirtualFolder(defaultFolderName, defaultFolderName), NodeType.VirtualFolder);
        addedDefaultFolders.add(addedDefaultFolder);
        node.addChild(addedDefaultFolder);
    }

    /**
     * Depth-first walk in which a child's subtree is visited only when the child itself is listed,
     * so a skipped node hides everything beneath it.
     */
    private void populateFolderAdapter(ArrayList<AdapterItem> adapterItems, Node node, int depth, String accountId) {
        if (node.getChildren().size() == 0) {
            return;
        }
        for (Node child : node.getChildren()) {
            if (canAddItem(child, accountId)) {
                AdapterItem adapterItem = new AdapterItem(child.getTitle(), child.getId(), depth);
                // Virtual folder rows are moved to the top and carry null data, the same data as
                // the root row.
                if (child.getType() == NodeType.VirtualFolder) {
                    adapterItem.setData(null);
                    adapterItems.add(0, adapterItem);
                } else {
                    adapterItems.add(adapterItem);
                }
                populateFolderAdapter(adapterItems, child, depth + 1, accountId);
            }
        }
    }

    private boolean canAddItem(Node node, String accountId) {
        // Only user folders and the default virtual folder for this type can be picked
        boolean typeAllowed = node.getType() == NodeType.UserFolder ||
                (type != NodeType.UserFolder && node.getType() == NodeType.VirtualFolder &&
                        node.getId().equals(accountFolderService.getDefaultFolderName(type, accountId)));

        // When choosing a parent for a folder, the folder itself is excluded, and through
        // populateFolderAdapter's pruning so are its subfolders.
        boolean isSourceFolder = source != null && type == NodeType.UserFolder && node.getType() == NodeType.UserFolder
                && node.getId().equals(source.getId());

        return typeAllowed && !isSourceFolder;
    }

    /**
     * Detaches each default folder that this instance added from the shared tree.
     */
    public void maybeRemoveAddedDefaultFolder() {
        for (Node addedDefaultFolder : addedDefaultFolders) {
            accountFolderService.removeNode(addedDefaultFolder);
        }
    }

    public int getSelectedFolderIdx() {
        return selectedFolderIdx;
    }
}
