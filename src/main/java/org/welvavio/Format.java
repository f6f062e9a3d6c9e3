/*
 * Defines the fixed set of six format constants.
 */
package org.welvavio;

public enum Format {
	/**
	 * Declaration order sets each constant's ordinal.
	 */
	WEB, PRINT, GPX, KML, JSON, CSV
};
