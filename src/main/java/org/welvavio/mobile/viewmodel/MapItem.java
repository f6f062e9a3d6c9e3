package org.welvavio.mobile.viewmodel;

import org.welvavio.common.model.AccountObject;

// represents a map list item with its account object state
public class MapItem {
    public final String name;
    public final String id;
    public final AccountObject.State state;
    public MapItem(String name, String id, AccountObject.State state) {
        // A null name becomes "Unknown Map". The id and state are stored as given.
        this.name = name == null ? "Unknown Map" : name;
        this.id = id;
        this.state = state;
    }
}
