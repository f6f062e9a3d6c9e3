package org.welvavio.common.events;

/**
 * An account object got its backend id in place of the one it was made with.
 */
public class AccountObjectIdChangeEvent {
    public final Class<?> type;
    public final String oldId;
    public final String newId;

    public AccountObjectIdChangeEvent(Class<?> type, String oldId, String newId) {
        this.type = type;
        this.oldId = oldId;
        this.newId = newId;
    }
}
