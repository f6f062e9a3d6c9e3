package org.welvavio.common.model;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * An API credential of an account: its code is the access key id and secretKey signs requests.
 */
@Entity
@Getter
@Setter
public class UserCredential extends AccountObject {
	private String secretKey;
	private Long lastUsed;

	public UserCredential() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("secretKey")) setSecretKey(properties.getString("secretKey"));
		if (properties.has("lastUsed")) setLastUsed(properties.getLong("lastUsed"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("secretKey", secretKey);
		ret.put("lastUsed", lastUsed);
		return ret;
	}
}
