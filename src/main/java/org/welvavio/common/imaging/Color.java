/*
 * Stores the four channels, fixed at construction, with no range check, so callers must keep each
 * within 0..255 themselves; the getters return them unchanged.
 */
package org.welvavio.common.imaging;

/**
 * A colour with alpha, each part 0..255.
 */
public class Color {
	private final int red;
	private final int green;
	private final int blue;
	private final int alpha;

	public Color(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}
}
