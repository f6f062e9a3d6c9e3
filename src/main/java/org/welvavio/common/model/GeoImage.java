package org.welvavio.common.model;

/**
 * A map sheet: an image placed on the map, stored upstream as a BackendGeoImage whose tiles can be
 * saved to the device. Held by an account (UserGeoImage) or by a map (MapGeoImage).
 */
public interface GeoImage {

	/**
	 * Whether the image's tiles are on the device.
	 */
	enum DownloadState { Downloaded, InProgress, NonExistent }

	String getBackendImageId();

	String getTitle();
}
