package org.welvavio.common.events;

/**
 * The app's settings changed.
 */
public class SettingsChangedEvent {
}
