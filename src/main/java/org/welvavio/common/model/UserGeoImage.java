/*
 * Adds a backend image id and a downloadable size to the account object fields. Each is read from
 * JSON only when its key is present and is written on every call.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * A map sheet saved to an account.
 */
@Entity
@Getter
@Setter
public class UserGeoImage extends AccountObject implements GeoImage {
	private String backendImageId;
	private Long downloadableSize;

	public UserGeoImage() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("backendImageId")) setBackendImageId(properties.getString("backendImageId"));
		// downloadableSize is a Long, so a sheet without the key keeps null rather than reading as
		// 0.
		if (properties.has("downloadableSize")) setDownloadableSize(properties.getLong("downloadableSize"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("backendImageId", backendImageId);
		ret.put("downloadableSize", downloadableSize);
		return ret;
	}
}
