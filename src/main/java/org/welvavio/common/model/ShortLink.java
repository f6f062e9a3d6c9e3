/*
 * Stores the URL behind a short link on an account, added to the properties AccountObject reads
 * and writes as JSON.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * A short code standing for a longer URL, saved to an account.
 */
@Entity
@Getter
@Setter
public class ShortLink extends AccountObject {
	private String url;

	public ShortLink() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Only a present url key overwrites the field, so input without it leaves the stored URL
		// as it was.
		if (properties.has("url")) setUrl(properties.getString("url"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("url", url);
		return ret;
	}

	@Lob
	public String getUrl() {
		return url;
	}
}
