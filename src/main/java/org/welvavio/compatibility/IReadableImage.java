package org.welvavio.compatibility;

/**
 * An image whose colour can be read between pixels.
 */
public interface IReadableImage {
	/**
	 * @return {alpha, red, green, blue}, interpolated at the position
	 */
	int[] getPixel(double x, double y);
}
