package org.welvavio.base.util;

import org.welvavio.common.admin.ServerMode;

/**
 * A map id as it appears in a shared link. Both kinds of backend store the code the link carries,
 * in upper case (the case codes are made in), without surrounding white space or slashes.
 */
public class ShareableId {
	private final String code;

	private ShareableId(String code) {
		this.code = code;
	}

	public static ShareableId fromRequest(String code, ServerMode.Mode mode) {
		return new ShareableId(code.trim().replaceAll("^/+|/+$", ""));
	}

	public String getIdForStorage() {
		return code.toUpperCase();
	}
}
