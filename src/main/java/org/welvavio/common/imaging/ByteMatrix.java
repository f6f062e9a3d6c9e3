package org.welvavio.common.imaging;

import java.io.Serializable;

/**
 * One unsigned byte per pixel, row by row: value (x, y) is at y * width + x.
 */
public class ByteMatrix implements Serializable {
	static final long serialVersionUID = 1L;

	private final int width;
	private final int height;
	private final byte[] values;

	public ByteMatrix(int width, int height) {
		this.width = width;
		this.height = height;
		this.values = new byte[width * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The backing array itself. */
	public byte[] getArray() {
		return values;
	}

	/** @return 0..255 */
	public int getValue(int x, int y) {
		return values[y * width + x] & 0xff;
	}

	public void setValue(int x, int y, byte value) {
		values[y * width + x] = value;
	}

	public void clear(int value) {
		java.util.Arrays.fill(values, (byte) value);
	}

	/**
	 * The part of this matrix under a tile zoomDelta levels deeper, enlarged to full size.
	 *
	 * @param x the deeper tile's column; only its position within this tile counts
	 * @param y the deeper tile's row, counted like this tile's
	 */
	public ByteMatrix zoom(int zoomDelta, int x, int y) {
		int parts = 1 << zoomDelta;
		int offsetX = (x % parts) * width / parts;
		int offsetY = (y % parts) * height / parts;
		ByteMatrix zoomed = new ByteMatrix(width, height);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				zoomed.values[j * width + i] = values[(offsetY + j / parts) * width + offsetX + i / parts];
			}
		}
		return zoomed;
	}
}
