package org.welvavio.compatibility;

import java.io.InputStream;

import org.welvavio.common.imaging.TileImage;

/**
 * Decodes, creates and converts images on the platform's image library.
 */
public interface ImageProvider {
	DrawableImage getDrawable(InputStream inputStream);

	DrawableImage getDrawable(byte[] bytes);

	/** A blank image of the given width and height in pixels. */
	DrawableImage getDrawable(int width, int height);

	DrawableImage getDrawable(TileImage tile);

	TileImage getTile(byte[] bytes);

	TileImage getTile(DrawableImage drawableImage);

	TileImage getTile(PixelMatrix pixelMatrix);

	/** A blank square tile of the given size in pixels. */
	TileImage getTile(int size);

	DrawableImage fromSVG(String svg, int width, int height);
}
