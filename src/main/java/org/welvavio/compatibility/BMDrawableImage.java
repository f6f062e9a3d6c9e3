package org.welvavio.compatibility;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.welvavio.common.imaging.SVGProvider;

/**
 * A DrawableImage held in an Android Bitmap. Drawing works on the bitmap's pixels, read into a
 * PixelMatrix when first needed and written back before the bitmap is encoded, so it gives the
 * same pixels wherever the bitmap lives.
 */
public class BMDrawableImage implements DrawableImage {
	private final Bitmap bitmap;
	private PixelMatrix pixels;

	/** @param bitmap a mutable ARGB_8888 bitmap */
	public BMDrawableImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static BMDrawableImage fromMatrix(PixelMatrix matrix) {
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(matrix.getARGBPackedIntArray(), 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
		return new BMDrawableImage(bitmap);
	}

	/** The bitmap, holding everything drawn so far. */
	public Bitmap getBitmap() {
		if (pixels != null) {
			bitmap.setPixels(pixels.getARGBPackedIntArray(), 0, getWidth(), 0, 0, getWidth(), getHeight());
		}
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	/** The image's own pixels: changes to them are changes to the image. */
	@Override
	public PixelMatrix getMatrix() {
		if (pixels == null) {
			int[] argb = new int[getWidth() * getHeight()];
			bitmap.getPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
			pixels = new PixelMatrix(argb, getWidth(), getHeight());
		}
		return pixels;
	}

	@Override
	public void dispose() {
		bitmap.recycle();
		pixels = null;
	}

	@Override
	public byte[] write(String format) {
		boolean jpeg = "jpeg".equals(format) || "jpg".equals(format);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getBitmap().compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		return out.toByteArray();
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2, float width, int[] argb) {
		// through pixel centres
		SVGProvider.stroke(getMatrix(), new double[] {x1 + 0.5, y1 + 0.5, x2 + 0.5, y2 + 0.5}, false, width, argb);
	}

	@Override
	public void drawEllipse(DrawableImage image, int borderWidth, int[] argb) {
		PixelMatrix target = getMatrix();
		PixelMatrix source = image.getMatrix();
		int width = getWidth(), height = getHeight();
		// the image covers the whole ellipse, its middle kept
		double scale = Math.max(width / (double) source.getWidth(), height / (double) source.getHeight());
		double offsetX = (source.getWidth() * scale - width) / 2, offsetY = (source.getHeight() * scale - height) / 2;
		double rx = width / 2.0, ry = height / 2.0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double dx = (x + 0.5 - rx) / rx, dy = (y + 0.5 - ry) / ry;
				if (dx * dx + dy * dy > 1) continue;
				int[] pixel = source.getPixel(clamp((x + 0.5 + offsetX) / scale - 0.5, source.getWidth()), clamp((y + 0.5 + offsetY) / scale - 0.5, source.getHeight()));
				blend(target, x, y, pixel, 1);
			}
		}
		if (borderWidth > 0) {
			double ex = rx - borderWidth / 2.0, ey = ry - borderWidth / 2.0;
			double[] ring = new double[192];
			for (int i = 0; i < ring.length / 2; i++) {
				double angle = 2 * Math.PI * i / (ring.length / 2);
				ring[2 * i] = rx + ex * Math.cos(angle);
				ring[2 * i + 1] = ry + ey * Math.sin(angle);
			}
			SVGProvider.stroke(target, ring, true, borderWidth, argb);
		}
	}

	@Override
	public void draw(DrawableImage image, boolean mirrored, float alpha, float scale, float theta, int x, int y) {
		PixelMatrix target = getMatrix();
		PixelMatrix source = image.getMatrix();
		double sw = source.getWidth() * scale, sh = source.getHeight() * scale;
		double cos = Math.cos(theta), sin = Math.sin(theta);
		// the box the turned image covers, placed at x, y
		double boxWidth = sw * Math.abs(cos) + sh * Math.abs(sin), boxHeight = sh * Math.abs(cos) + sw * Math.abs(sin);
		double cx = x + boxWidth / 2, cy = y + boxHeight / 2;
		for (int ty = 0; ty < getHeight(); ty++) {
			for (int tx = 0; tx < getWidth(); tx++) {
				double dx = tx + 0.5 - cx, dy = ty + 0.5 - cy;
				// turn back to the upright, scaled image
				double ux = dx * cos + dy * sin + sw / 2, uy = -dx * sin + dy * cos + sh / 2;
				if (ux < 0 || uy < 0 || ux >= sw || uy >= sh) continue;
				double sx = ux / scale - 0.5, sy = uy / scale - 0.5;
				if (mirrored) sx = source.getWidth() - 1 - sx;
				blend(target, tx, ty, source.getPixel(clamp(sx, source.getWidth()), clamp(sy, source.getHeight())), alpha);
			}
		}
	}

	private static double clamp(double value, int size) {
		return Math.max(0, Math.min(size - 1, value));
	}

	/** Lays a pixel {alpha, red, green, blue} over the target's, source over destination. */
	private static void blend(PixelMatrix target, int x, int y, int[] pixel, float alpha) {
		double a = pixel[0] / 255.0 * alpha;
		if (a <= 0) return;
		int[] below = target.getPixel(x, y);
		double b = below[0] / 255.0;
		double out = a + b * (1 - a);
		int[] mixed = new int[4];
		mixed[0] = (int) Math.round(out * 255);
		for (int c = 1; c < 4; c++) mixed[c] = (int) Math.round((pixel[c] * a + below[c] * b * (1 - a)) / out);
		target.setPixel(x, y, mixed);
	}
}
