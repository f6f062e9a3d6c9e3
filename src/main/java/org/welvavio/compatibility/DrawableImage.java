package org.welvavio.compatibility;

/**
 * A decoded image that can be drawn on and encoded again.
 */
public interface DrawableImage {
	int getWidth();

	int getHeight();

	PixelMatrix getMatrix();

	/** Frees the image's memory; it can't be used afterwards. */
	void dispose();

	/**
	 * @param format "png" or "jpeg"
	 */
	byte[] write(String format);

	/**
	 * @param argb {alpha, red, green, blue}
	 */
	void drawLine(int x1, int y1, int x2, int y2, float width, int[] argb);
}
