package org.welvavio.base.util;

/**
 * Standard Base64 with padding.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Line breaks and other white space in the text are ignored.
	 */
	public static byte[] decode(String text) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Invalid Base64: " + e.getMessage(), e);
		}
	}
}
