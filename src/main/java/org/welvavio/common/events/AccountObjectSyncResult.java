package org.welvavio.common.events;

/**
 * How the sync of one account object went, within an AccountObjectsSyncEvent.
 */
public class AccountObjectSyncResult {
    public final String id;
    public final boolean success;

    public AccountObjectSyncResult(String id, boolean success) {
        this.id = id;
        this.success = success;
    }
}
