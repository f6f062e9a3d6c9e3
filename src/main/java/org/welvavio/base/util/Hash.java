package org.welvavio.base.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hash {
	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

	public static String hexEncode(byte[] bytes, boolean upperCase) {
		char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = digits[(bytes[i] >> 4) & 0xf];
			out[2 * i + 1] = digits[bytes[i] & 0xf];
		}
		return new String(out);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The signature of an API request: HMAC-SHA256 under the credential's secret key of
	 * "METHOD url\nexpires\nbody" (an absent body counts as empty), in lower-case hex.
	 *
	 * @return null when there is no secret to sign with
	 */
	public static String apiSign(String secretKey, String method, String url, long expires, byte[] json) {
		if (secretKey == null || secretKey.isEmpty()) return null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			mac.update((method + " " + url + "\n" + expires + "\n").getBytes(StandardCharsets.UTF_8));
			if (json != null) mac.update(json);
			return hexEncode(mac.doFinal(), false);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The signature of a cross-check channel: SHA-256 of the shared cross-check secret (setting
	 * welvavio.crosscheck.secret) and the channel, in lower-case hex.
	 */
	public static String crossCheckSign(String channel) {
		String secret = RuntimeProperties.getProperty("welvavio.crosscheck.secret", "");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return hexEncode(digest.digest((secret + ":" + channel).getBytes(StandardCharsets.UTF_8)), false);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
