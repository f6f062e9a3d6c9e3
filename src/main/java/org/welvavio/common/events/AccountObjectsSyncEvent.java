/*
 * Collects sync results in arrival order into a public list that callers read directly.
 */
package org.welvavio.common.events;

import java.util.ArrayList;
import java.util.List;

public class AccountObjectsSyncEvent {

    public final List<AccountObjectSyncResult> items = new ArrayList<>();

    public void addItem(AccountObjectSyncResult item) {
        items.add(item);
    }
}
