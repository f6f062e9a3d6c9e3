/*
 * Wraps a folder item in a tree node that links to one parent and many children, and passes id,
 * title, state, account and update-time reads through to the wrapped item. Parent links are set
 * only by addChild.
 */
package org.welvavio.common.folder;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.FolderItem;

public class Node {
    private Node parent = null;
    private FolderItem item;
    private final NodeType type;
    private final List<Node> children;

    public Node(FolderItem item, NodeType type) {
        this.item = item;
        this.type = type;
        this.children = new  ArrayList<>();
    }
    public void addChild(Node node) {
        node.parent = this;
        this.children.add(node);
    }
    public List<Node> getChildren() { return this.children; }
    /**
     * Looks only at direct children, not deeper descendants, and returns 0 when there are none.
     */
    public long getLastUpdatedChildTime() {
        long latest = 0;
        for (Node node: children) latest = Math.max(node.getUpdated(), latest);
        return latest;
    }

    public Node getParent() { return parent; }
    public NodeType getType() { return type; }
    public long getUpdated() { return item.getUpdated(); }
    public String getId() { return item.getId(); }
    public String getTitle() { return item.getTitle(); }
    public AccountObject.State getState() { return item.getState(); }
    public String getAccountId() { return item.getAccountId(); }
    public FolderItem getItem() { return item; }
    /**
     * Getters read the item on each call, so later reads report the new item's values.
     */
    public void setItem(FolderItem item) { this.item = item; }
}
