package org.welvavio.common.events;

/**
 * The account's list of maps changed.
 */
public class MapListChangedEvent {
}
