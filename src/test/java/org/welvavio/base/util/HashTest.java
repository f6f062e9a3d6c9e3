/*
 * Checks that Hash.apiSign gives a 64-character signature that changes when the key, method, path,
 * timestamp or body changes, and null without a key.
 */
package org.welvavio.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashTest {

	@Test
	public void apiSignatureCoversEveryPartOfTheRequest() {
		byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
		String sign = Hash.apiSign("secret", "POST", "/api/v1/acct", 1000L, body);
		assertEquals(64, sign.length());
		// A cloned body gives the same signature, so it depends on the bytes, not on which array
		// holds them.
		assertEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1000L, body.clone()));
		assertNotEquals(sign, Hash.apiSign("other", "POST", "/api/v1/acct", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "GET", "/api/v1/acct", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct2", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1001L, body));
		// A null body is accepted and signs differently from the given body.
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1000L, null));
		assertNull(Hash.apiSign(null, "POST", "/api/v1/acct", 1000L, body));
	}
}
