package org.welvavio.common.imaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Reduces an RGBA image to a palette of at most a given number of colours, for indexed PNGs.
 * Colours are merged by dropping low bits of each part until few enough remain; each palette
 * entry is the average of the pixels it stands for.
 */
public class QuantJ2SE {
	private final byte[] rgba;
	private Color[] colorModel;

	/**
	 * @param rgba 4 bytes per pixel in R,G,B,A order, as in PixelMatrix
	 */
	public QuantJ2SE(byte[] rgba, int width, int height) {
		this.rgba = rgba;
	}

	/**
	 * @param keepAlpha false makes every palette entry opaque
	 * @return each pixel's palette index, row by row
	 */
	public int[] convert(int maxColors, boolean keepAlpha) {
		int pixels = rgba.length / 4;
		int[] keys = new int[pixels];
		Map<Integer, Integer> index = new HashMap<>();
		for (int shift = 0; shift <= 8; shift++) {
			index.clear();
			int mask = (0xff << shift) & 0xff;
			for (int p = 0; p < pixels; p++) {
				int key = 0;
				for (int c = 0; c < 4; c++) key = (key << 8) | (rgba[p * 4 + c] & mask);
				keys[p] = key;
				if (!index.containsKey(key)) index.put(key, index.size());
				if (index.size() > maxColors) break;
			}
			if (index.size() <= maxColors) break;
		}

		long[][] sums = new long[index.size()][5];
		int[] indices = new int[pixels];
		for (int p = 0; p < pixels; p++) {
			int i = index.get(keys[p]);
			indices[p] = i;
			for (int c = 0; c < 4; c++) sums[i][c] += rgba[p * 4 + c] & 0xff;
			sums[i][4]++;
		}
		colorModel = new Color[sums.length];
		for (int i = 0; i < sums.length; i++) {
			long n = sums[i][4];
			colorModel[i] = new Color((int) (sums[i][0] / n), (int) (sums[i][1] / n), (int) (sums[i][2] / n), keepAlpha ? (int) (sums[i][3] / n) : 255);
		}
		return indices;
	}

	/** The palette made by the last convert. */
	public Color[] getColorModel() {
		return colorModel;
	}
}
