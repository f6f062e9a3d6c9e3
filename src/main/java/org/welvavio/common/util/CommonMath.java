package org.welvavio.common.util;

public class CommonMath {

	/**
	 * The remainder of value / modulus in 0 .. modulus - 1, also for a negative value.
	 */
	public static int positiveModulo(int value, int modulus) {
		return ((value % modulus) + modulus) % modulus;
	}
}
