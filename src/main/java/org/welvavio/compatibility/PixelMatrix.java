/*
 * Holds an image as a flat byte array of four bytes per pixel in row-major order, stored red,
 * green, blue, alpha, while every int-based read and write uses alpha, red, green, blue order with
 * alpha at index 0. The constructors start empty, fill the array from packed ARGB ints, or take an
 * existing byte array; getARGBPackedIntArray turns it back into packed ints. getPixel(double,
 * double) blends the four surrounding pixels for fractional coordinates. No method checks bounds,
 * so coordinates outside the image give another pixel or an ArrayIndexOutOfBoundsException.
 */
package org.welvavio.compatibility;

import java.io.Serializable;

public class PixelMatrix implements Serializable, IReadableImage {
	
	static final long serialVersionUID = 1L;

	private int width;
	private int height;
	/**
	 * Pixel (x, y) starts at index (y * width + x) * 4, and its bytes are red, green, blue, alpha
	 * in that order.
	 */
	private byte[] rgba;
	
	public PixelMatrix() {}

	public PixelMatrix(int width, int height) {
		this.width = width;
		this.height = height;
		// Java zero-fills the new array, so every pixel starts as transparent black.
		rgba = new byte[width * height * 4];
	}

	public PixelMatrix(int[] imageData, int width, int height) {
		rgba = new byte[width * height * 4];
		for(int x=0; x < width; x++) {
			for(int y=0; y < height; y ++) {
				// Packed ints are read row-major at index y * width + x, so the input must hold at
				// least width * height values.
				byte[] argb = unpackIntToARGB(imageData[y * width + x]);
				// Reorders A,R,G,B into the stored layout: red, green and blue go to offsets 0 to
				// 2 and alpha to offset 3.
				rgba[(y * width + x) * 4] = argb[1];
				rgba[(y * width + x) * 4 + 1] = argb[2];
				rgba[(y * width + x) * 4 + 2] = argb[3];
				rgba[(y * width + x) * 4 + 3] = argb[0];
			}
		}
		this.width = width;
		this.height = height;
	}
	
	public PixelMatrix(byte[] rgba, int width, int height) {
		// Keeps the given array itself, so later writes through either reference show in both; it
		// must hold width * height * 4 bytes.
		this.rgba = rgba;
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private static byte[] unpackIntToARGB(int color) {
		// The byte casts keep only the low 8 bits of each shift, so 0x80FF0010 gives alpha 0x80,
		// red 0xFF, green 0x00, blue 0x10.
		byte a = (byte) (color >> 24);
		byte r = (byte) (color >> 16);
		byte g = (byte) (color >> 8);
		byte b = (byte) (color);
		return new byte[]{a, r, g, b};
	}
	
	public int[] getPixel(int x, int y) {
		int[] pixelData = new int[4];
		int idx = (y * this.width + x) * 4;
		// The & 0xff turns signed bytes into 0 to 255, so a stored byte of -1 reads as 255.
		pixelData[0] = rgba[idx+3] & 0xff;
		pixelData[1] = rgba[idx] & 0xff;
		pixelData[2] = rgba[idx+1] & 0xff;
		pixelData[3] = rgba[idx+2] & 0xff;
		return pixelData;
	}
	
	/**
	 * Same result as the allocating getPixel, written into the caller's array, which needs length
	 * 4, so no array is created per call.
	 */
	public void getPixel(int x, int y, int[] array) {
		int idx = (y * this.width + x) * 4;
		array[0] = rgba[idx+3] & 0xff;
		array[1] = rgba[idx] & 0xff;
		array[2] = rgba[idx+1] & 0xff;
		array[3] = rgba[idx+2] & 0xff;
	}

	// Bilinear interpolation
	@Override
	public int[] getPixel(double x, double y) {
		int[] output = new int[4];
		// a and b are the upper-left and upper-right neighbours, c and d the lower ones; ceil is
		// clamped to the last column and row, floor to zero.
		int[] a = getPixel(Math.max(0, (int) Math.floor(x)), Math.max(0, (int) Math.floor(y)));
		int[] b = getPixel(Math.min(this.width - 1, (int) Math.ceil(x)), Math.max(0, (int) Math.floor(y)));
		int[] c = getPixel(Math.max(0, (int) Math.floor(x)), Math.min(this.height - 1, (int) Math.ceil(y)));
		int[] d = getPixel(Math.min(this.width - 1, (int) Math.ceil(x)), Math.min(this.height - 1, (int) Math.ceil(y)));
		// For x = 1.25, y = 0: a is (1,0), b is (2,0), xp is 0.25 and yp is 0, so each channel is
		// 0.75 * a + 0.25 * b, and values 100 and 200 give 125.
		double xp = x - Math.floor(x);
		double yp = y - Math.floor(y);
		// The int cast truncates, so a blended 125.9 becomes 125.
		output[0] = (int) (  (a[0] * (1 - xp) + b[0] * (xp)) * (1 - yp) + (c[0] * (1 - xp) + d[0] * (xp)) * (yp)  ) ;
		output[1] = (int) (  (a[1] * (1 - xp) + b[1] * (xp)) * (1 - yp) + (c[1] * (1 - xp) + d[1] * (xp)) * (yp)  ) ;
		output[2] = (int) (  (a[2] * (1 - xp) + b[2] * (xp)) * (1 - yp) + (c[2] * (1 - xp) + d[2] * (xp)) * (yp)  ) ;
		output[3] = (int) (  (a[3] * (1 - xp) + b[3] * (xp)) * (1 - yp) + (c[3] * (1 - xp) + d[3] * (xp)) * (yp)  ) ;
		return output;
	}

	public int getPixel(int x, int y, int component) {
		// Component 0 is alpha at offset 3; components 1 to 3 map to offsets 0 to 2, so green (2)
		// reads offset 1.
		return rgba[(y * this.width + x) * 4 + ((component > 0 ? component - 1 : 3))] & 0xff;
	}

	public void setPixel(int x, int y, int[] pixelData) {
		int idx = (y * this.width + x) * 4;
		// The byte cast keeps the low 8 bits, so 256 is stored as 0.
		rgba[idx + 3] = (byte) pixelData[0];
		rgba[idx] = (byte) pixelData[1];
		rgba[idx + 1] = (byte) pixelData[2];
		rgba[idx + 2] = (byte) pixelData[3];
	}

	public void setPixel(int x, int y, int alpha, int red, int green, int blue) {
		int idx = (y * this.width + x) * 4;
		rgba[idx + 3] = (byte) alpha;
		rgba[idx] = (byte) red;
		rgba[idx + 1] = (byte) green;
		rgba[idx + 2] = (byte) blue;
	}

	public void clear(int[] background) {
		clear(background[0], background[1], background[2], background[3]);
	}

	public void clear(int alpha, int red, int green, int blue) {
		for(int x=0; x < this.width; x++) {
			for(int y=0; y < this.height; y++) {
				int idx = (this.width * y + x) * 4;
				rgba[idx + 3] = (byte) alpha;
				rgba[idx] = (byte) red;
				rgba[idx + 1] = (byte) green;
				rgba[idx + 2] = (byte) blue;
			}
		}
	}

	public byte[] getArray() {
		// Returns the backing array itself, not a copy, so changes to it change the image.
		return rgba;
	}

	public int[] getARGBPackedIntArray() {
		int[] output = new int[this.width * this.height];
		for (int x = 0; x < this.width; x++) {
			for (int y = 0; y < this.height; y++) {
				output[y * this.width + x] = packARGBToInt(rgba[(y * this.width + x) * 4 + 3], rgba[(y * this.width + x) * 4], rgba[(y * this.width + x) * 4 + 1], rgba[(y * this.width + x) * 4 + 2]);
			}
		}
		return output;
	}

	private static int packARGBToInt(byte alpha, byte red, byte green, byte blue) {
		// Masking stops sign extension: a byte of 0x80 would otherwise become 0xFFFFFF80, and its
		// high bits, once ORed, would overwrite alpha and the other channels.
		int a = ((int) alpha) & 0xff;
		int r = ((int) red) & 0xff;
		int g = ((int) green) & 0xff;
		int b = ((int) blue) & 0xff;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

}
