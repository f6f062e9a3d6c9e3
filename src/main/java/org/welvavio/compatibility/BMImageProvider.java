package org.welvavio.compatibility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.common.imaging.TileImage;

/**
 * The app's images, on Android Bitmaps: decoded by BitmapFactory, encoded by Bitmap.compress,
 * drawn on as BMDrawableImage; SVG is drawn by SVGProvider.
 */
@Singleton
public class BMImageProvider implements ImageProvider {

	@Inject
	public BMImageProvider() {
	}

	@Override
	public DrawableImage getDrawable(InputStream inputStream) {
		try {
			return getDrawable(IOUtils.toByteArray(inputStream));
		} catch (IOException e) {
			return null;
		}
	}

	/** @return null when the bytes are no image Android reads */
	@Override
	public DrawableImage getDrawable(byte[] bytes) {
		Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (decoded == null) return null;
		if (decoded.isMutable() && decoded.getConfig() == Bitmap.Config.ARGB_8888) return new BMDrawableImage(decoded);
		Bitmap copy = decoded.copy(Bitmap.Config.ARGB_8888, true);
		decoded.recycle();
		return new BMDrawableImage(copy);
	}

	/**
	 * A blank, transparent image of the given width and height.
	 */
	@Override
	public DrawableImage getDrawable(int width, int height) {
		return new BMDrawableImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	@Override
	public DrawableImage getDrawable(TileImage tile) {
		return BMDrawableImage.fromMatrix(tile.getMatrix());
	}

	@Override
	public TileImage getTile(byte[] bytes) {
		return new TileImage(this, bytes);
	}

	@Override
	public TileImage getTile(DrawableImage drawableImage) {
		return new TileImage(this, drawableImage.getMatrix());
	}

	@Override
	public TileImage getTile(PixelMatrix pixelMatrix) {
		return new TileImage(this, pixelMatrix);
	}

	@Override
	public TileImage getTile(int size) {
		return new TileImage(this, size);
	}

	@Override
	public DrawableImage fromSVG(String svg, int width, int height) {
		return BMDrawableImage.fromMatrix(SVGProvider.rasterize(svg, width, height));
	}
}
