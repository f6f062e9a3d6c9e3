package org.welvavio.base.util;

import static org.junit.Assert.assertArrayEquals;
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
		assertEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1000L, body.clone()));
		assertNotEquals(sign, Hash.apiSign("other", "POST", "/api/v1/acct", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "GET", "/api/v1/acct", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct2", 1000L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1001L, body));
		assertNotEquals(sign, Hash.apiSign("secret", "POST", "/api/v1/acct", 1000L, null));
		assertNull(Hash.apiSign(null, "POST", "/api/v1/acct", 1000L, body));
	}

	@Test
	public void hexEncodingKeepsLeadingZeros() {
		assertEquals("00ff0a", Hash.hexEncode(new byte[] { 0, -1, 10 }, false));
		assertEquals("00FF0A", Hash.hexEncode(new byte[] { 0, -1, 10 }, true));
	}

	@Test
	public void base64RoundTripsAndRefusesBadText() throws Exception {
		byte[] bytes = { 0, 1, 2, -3, 127 };
		assertArrayEquals(bytes, Base64.decode(Base64.encode(bytes)));
		try {
			Base64.decode("not*base64");
			throw new AssertionError("decoded bad text");
		} catch (Base64DecoderException expected) {
		}
	}
}
