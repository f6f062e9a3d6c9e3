package org.welvavio.common.events;

/**
 * One account object finished syncing with the backend, or failed to.
 */
public class AccountObjectSyncEvent {
    public final String id;
    public final boolean success;

    public AccountObjectSyncEvent(String id, boolean success) {
        this.id = id;
        this.success = success;
    }
}
