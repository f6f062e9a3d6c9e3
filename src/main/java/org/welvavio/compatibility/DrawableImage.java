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

	/**
	 * Draws an image to fill this one, cut to the ellipse inside it, and rings it.
	 *
	 * @param borderWidth the ring's width in pixels
	 * @param argb the ring's colour, {alpha, red, green, blue}
	 */
	void drawEllipse(DrawableImage image, int borderWidth, int[] argb);

	/**
	 * Draws an image scaled, then turned, with the top left of what it then covers at x, y.
	 *
	 * @param mirrored whether to flip it left to right first
	 * @param alpha its opacity, 0..1
	 * @param theta clockwise, in radians
	 */
	void draw(DrawableImage image, boolean mirrored, float alpha, float scale, float theta, int x, int y);
}
