package org.welvavio.common.events;

/**
 * A map got its backend id in place of the one it was made with.
 */
public class MapIdChangeEvent {
    public final String oldId;
    public final String newId;

    public MapIdChangeEvent(String oldId, String newId) {
        this.oldId = oldId;
        this.newId = newId;
    }
}
