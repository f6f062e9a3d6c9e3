/*
 * Holds an image as a lazily decoded matrix of four bytes per pixel (red, green, blue, alpha),
 * paired with its encoded bytes. An instance can start from a size, a ready matrix or encoded
 * bytes. The getters decode those bytes on first use, with pngj for PNG input and the image
 * provider for anything else. Methods that change the pixels edit the matrix in place and then
 * drop the cached bytes, so the next write re-encodes; otherwise write returns the cached bytes
 * unchanged. Resolution conversion between 256 and 512 pixel sides returns new instances.
 */
package org.welvavio.common.imaging;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.ImageLineSetDefault;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;

public class TileImage {

	private int channels = 4; // 1 -> grey, 3 -> RGB, 4 -> RGBA

	/**
	 * Null until the first getter runs when the instance was built from bytes;
	 * updateMatrixIfNecessary fills it.
	 */
	private PixelMatrix matrix;
	
	private ImageProvider imageProvider;

	/**
	 * Serves two roles: the source that the matrix is decoded from, and the cached result of
	 * write. While it is non-null, write returns it without looking at the matrix.
	 */
	private byte[] cachedBytes;
	
	public TileImage(ImageProvider imageProvider, int size) {
		matrix = new PixelMatrix(size, size);
		this.imageProvider = imageProvider;
	}
	
	public TileImage(ImageProvider imageProvider, PixelMatrix matrix) {
		this.matrix = matrix;
		this.imageProvider = imageProvider;
	}
	
	/**
	 * Nothing is decoded here; decoding waits until the first call that needs the matrix.
	 */
	public TileImage(ImageProvider imageProvider, byte[] bytes) {
		this.cachedBytes = bytes;
		this.imageProvider = imageProvider;
	}

	/**
	 * Builds an [alpha, r, g, b] table from PLTE, with getEntryRgb writing at offset 1. Alpha
	 * comes from tRNS where an entry exists, otherwise 255. For example, with 3 tRNS values and 10
	 * palette entries, entries 3 to 9 are opaque. Only called for indexed images, so pal is set
	 * before the row loop.
	 */
	private void readPalette(PixelMatrix matrix, PngReader reader) {
		reader.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		byte[] r = matrix.getArray();

        int[][] pal = null;
        if(reader.imgInfo.indexed) {
            PngChunkPLTE plte = reader.getMetadata().getPLTE();
            PngChunkTRNS trns = reader.getMetadata().getTRNS();
        	int colors = plte.getNentries();
        	pal = new int[colors][4];
        	
        	for(int i = 0; i < pal.length; i++) {
        		plte.getEntryRgb(i, pal[i], 1);

        		if(trns != null && i < trns.getPalletteAlpha().length) {
        			pal[i][0] = trns.getPalletteAlpha()[i];
        		} else {
        			pal[i][0] = 255;
        		}
        	}
        }
        
        int w = matrix.getWidth();
        
        for(int i = 0; i < matrix.getHeight(); i++) {
        	ImageLineByte row = (ImageLineByte) reader.readRow(i);
        	byte[] scanline = row.getScanline();
        	
        	int off = i * w * 4;
        	for(int j = 0; j < w; j++) {
        		// An index past the palette end is clamped to the last entry instead of
        		// overrunning the table.
        		int[] argb = pal[Math.min(0xFF & scanline[j], pal.length-1)];
        		r[off+3] = (byte) argb[0];
        		r[off] = (byte) argb[1];
        		r[off+1] = (byte) argb[2];
        		r[off+2] = (byte) argb[3];
        		off += 4;
        	}
        }
	}
	
	private void read16Bit(PixelMatrix matrix, PngReader reader) {
		byte[] r = matrix.getArray();
        int w = matrix.getWidth();
        
        for(int i = 0; i < matrix.getHeight(); i++) {
        	ImageLineInt row = (ImageLineInt) reader.readRow(i);
        	int[] scanline = row.getScanline();
        	
        	int off = i * w * 4;
        	for(int j = 0; j < w; j++) {
        		int val = scanline[j];
        		// The 16-bit sample is split into its high and low bytes, and each byte fills two
        		// of the four channels.
        		r[off+3] = (byte) ((val >> 8) & 0xFF);
        		r[off] = (byte) (val & 0xFF);
        		r[off+1] = (byte) ((val >> 8) & 0xFF);
        		r[off+2] = (byte) (val & 0xFF);
        		off += 4;
        	}
        }
	}
	
	private void readGreyscale(PixelMatrix matrix, PngReader reader) {
		reader.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		
		byte[] r = matrix.getArray();
        int w = matrix.getWidth();
        
        for(int i = 0; i < matrix.getHeight(); i++) {
        	ImageLineByte row = (ImageLineByte) reader.readRow(i);
        	byte[] scanline = row.getScanline();
        	
        	int off = i * w * 4;
        	for(int j = 0; j < w; j++) {
        		// One grey byte fills all four slots, so alpha equals the grey level.
        		r[off] = r[off+1] = r[off+2] = r[off+3] = scanline[j];
        		off += 4;
        	}
        }
	}
	
	private void read34Channel(PixelMatrix matrix, PngReader reader) {
		reader.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		
		byte[] r = matrix.getArray();
        int w = matrix.getWidth();
        
        for(int i = 0; i < matrix.getHeight(); i++) {
        	ImageLineByte row = (ImageLineByte) reader.readRow(i);
        	byte[] scanline = row.getScanline();
        	
        	int off = i * w * 4;
        	// A scanline of 3 bytes per pixel is RGB and is widened with alpha 255. Any other
        	// length is copied as 4 bytes per pixel.
        	if(scanline.length == w * 3) {
	        	for(int j = 0; j < w; j++) {
	        		int ind = j*3;
	        		r[off+3] = (byte) 0xFF;
	        		r[off] = scanline[ind];
	        		r[off+1] = scanline[ind+1];
	        		r[off+2] = scanline[ind+2];
	        		off += 4;
	        	}
        	} else {
        		System.arraycopy(scanline, 0, r, off, w*4);
        	}
        }
	}
	
	private void initializeMatrix() {
		// Fewer than 4 bytes leaves the matrix null, and the caller falls back to a blank 256x256
		// matrix.
		if(cachedBytes == null || cachedBytes.length < 4) return;
		// A prefix other than the PNG signature sends the bytes to the image provider, and the
		// result is marked as 3 channels.
		if(cachedBytes[0] != ((byte) 0x89) || cachedBytes[1] != 0x50 || cachedBytes[2] != 0x4E || cachedBytes[3] != 0x47) {
			matrix = imageProvider.getDrawable(cachedBytes).getMatrix();
			channels = 3;
			return;
		}
		PngReader reader = new PngReader(new ByteArrayInputStream(cachedBytes));
		int w = reader.imgInfo.cols;
		int h = reader.imgInfo.rows;
		// An image over 1024 on either side is not decoded; the matrix stays null and becomes
		// blank 256x256.
		if(w > 1024 || h > 1024) return;
		
		matrix = new PixelMatrix(w, h);
		
        // The order matters: palette is checked before bit depth, and 16-bit before greyscale. So
        // a 16-bit grey image goes to read16Bit, and only 8-bit colour reaches read34Channel.
        if(reader.imgInfo.indexed) {
        	readPalette(matrix, reader);
        } else if(reader.imgInfo.bitDepth == 16) {
        	read16Bit(matrix, reader);
        } else if(reader.imgInfo.greyscale) {
        	readGreyscale(matrix, reader);
        } else {
        	read34Channel(matrix, reader);
        }
        reader.close();
        channels = 4;
	}

	private void updateMatrixIfNecessary() {
		// The second null check catches every failed decode path from initializeMatrix, so callers
		// never see a null matrix.
		if(matrix == null) {
			if(cachedBytes != null) initializeMatrix();
			if(matrix == null) matrix = new PixelMatrix(256,256);
		}
	}

	public int getWidth() {
		updateMatrixIfNecessary();
		return matrix.getWidth();
	}
	
	public int getHeight() {
		updateMatrixIfNecessary();
		return matrix.getHeight();
	}

	/**
	 * Forces decoding first, because decoding resets channels to 3 or 4 by input type.
	 */
	public int getChannels() {
		updateMatrixIfNecessary();
		return channels;
	}
	
	/**
	 * Does not clear cachedBytes, so an already cached encoding keeps its old channel layout until
	 * a pixel change.
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}

	public PixelMatrix getMatrix() {
		updateMatrixIfNecessary();
		return matrix;
	}
	
	/**
	 * Anyone who edits the array from getMatrix must call this, or write keeps returning the old
	 * bytes.
	 */
	public void notifyPixelMatrixUpdated() {
		cachedBytes = null;
	}
	
	public void draw(TileImage other, float alpha) {
		draw(other, alpha, 0, 0);
	}

	/**
	 * Alpha-composites other over this image, with its top-left corner at (sx, sy). There is no
	 * clipping, so other must fit inside this image. Example: a source alpha of 128 over an opaque
	 * pixel gives ca ≈ 0.502, cb = 1 and cr = 1, so each colour is about 0.502·fg + 0.498·bg.
	 */
	public void draw(TileImage other, float alpha, int sx, int sy) {
		PixelMatrix otherMatrix = other.getMatrix();
		int ow = otherMatrix.getWidth();
		int oh = otherMatrix.getHeight();
		int w = getWidth();

		byte[] other_r = otherMatrix.getArray();
		byte[] this_r = getMatrix().getArray();
		
		boolean full_alpha = false;
		// When the global alpha is within 0.0001 of 1, fully opaque source pixels can be copied
		// without blending.
		if(Math.abs(1 - alpha) < 0.0001) full_alpha = true;
		
		for(int i = 0; i < oh; i++) {
			int ooff = i * ow * 4;
			int toff = ((i + sy) * w + sx) * 4;
            for(int j = 0; j < ow; j++) {
            	// Fully transparent source pixels leave the destination untouched.
            	if((other_r[ooff+3] & 0xFF) == 0) {
            		ooff += 4;
            		toff += 4;
            		continue;
            	}
                
                if(full_alpha && (other_r[ooff+3] & 0xFF) == 255) {
                	this_r[toff] = other_r[ooff];
                    this_r[toff+1] = other_r[ooff+1];
                    this_r[toff+2] = other_r[ooff+2];
                    this_r[toff+3] = other_r[ooff+3];
                } else {
                	int fgR = other_r[ooff] & 0xFF;
                	int fgG = other_r[ooff+1] & 0xFF;
                	int fgB = other_r[ooff+2] & 0xFF;

                	int bgR = this_r[toff] & 0xFF;
                	int bgG = this_r[toff+1] & 0xFF;
                    int bgB = this_r[toff+2] & 0xFF;
                    int bgA = this_r[toff+3] & 0xFF;

                    float ca = (other_r[ooff+3] & 0xFF) * alpha / 255;
                    float cb = bgA / 255f;
                    float cr = ca + cb - (ca * cb);
                	// Over a transparent background (cb = 0), na is 0 and nb is 1, so the source
                	// colour is kept and alpha becomes ca·255.
                	float na = cb * (1 - ca) / cr;
                	float nb = ca / cr;
                    
                	this_r[toff] = (byte) ((cr == 0) ? 0 : (fgR * nb + bgR * na));
                	this_r[toff+1] = (byte) ((cr == 0) ? 0 : (fgG * nb + bgG * na));
                    this_r[toff+2] = (byte) ((cr == 0) ? 0 : (fgB * nb + bgB * na));
                    this_r[toff+3] = (byte) (cr * 255);
                }

            	ooff += 4;
            	toff += 4;
            }
		}
		notifyPixelMatrixUpdated();
	}
	
	public void translucify(float alpha) {
		byte[] r = this.getMatrix().getArray();
		// Scales only the alpha bytes. With alpha 0.5, 200 becomes 100; the byte cast needs alpha
		// within 0 to 1 to stay in range.
		for(int i = 3; i < r.length; i += 4) {
			r[i] = (byte) (alpha * (0xFF & r[i]));
		}
		notifyPixelMatrixUpdated();
	}
	
	/**
	 * Copies rows raw with no blending, so transparent source pixels replace the destination too.
	 * The source must fit inside this image at (sx, sy).
	 */
	public void writeOver(TileImage img, int sx, int sy) {
		PixelMatrix otherMatrix = img.getMatrix();

		byte[] other_r = otherMatrix.getArray();
		byte[] this_r = getMatrix().getArray();
		
		int ow = otherMatrix.getWidth();
		int oh = otherMatrix.getHeight();
		int w = getMatrix().getWidth();

		for(int row = 0; row < oh; row++) {
			System.arraycopy(other_r, row * ow * 4, this_r, ((row + sy) * w + sx) * 4, ow * 4);
		}
		
		notifyPixelMatrixUpdated();
	}
	
	public void overwriteBlackPixels(int[] color, int threshold) {
		PixelMatrix matrix = getMatrix();
		int[] argb = new int[4];
		for(int i = 0; i < getWidth(); i++) {
			for(int j = 0; j < getHeight(); j++) {
				matrix.getPixel(i, j, argb);
	    		// Selects pixels whose brightest colour component is at or below the threshold.
	    		// The first element of argb is treated as alpha, and transparent pixels are
	    		// skipped unless the image is 3-channel.
	    		if(Math.max(argb[1], Math.max(argb[2], argb[3])) <= threshold) {
	    			if(argb[0] != 0 || channels == 3) {
	    				matrix.setPixel(i, j, color);
	    			}
	    		}
			}
		}
		notifyPixelMatrixUpdated();
	}
	
	/**
	 * Null passes through, so callers can chain this on an optional image.
	 */
	public static TileImage ensureDPI(TileImage img, boolean useHiDPI) {
		if(img == null) return null;
		return useHiDPI ? img.toHiDPI() : img.toLoDPI();
	}
	
	public TileImage toHiDPI() {
		updateMatrixIfNecessary();
		// Returns the same instance if it is already 512 wide; otherwise the source is read as
		// 256x256.
		if(matrix.getWidth() == 512) return this;
		byte[] raster = getMatrix().getArray();
		
		PixelMatrix matrix = new PixelMatrix(512, 512);
		// Each source pixel becomes a 2x2 block; pixel (3,5) fills (6,10), (7,10), (6,11) and
		// (7,11).
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				int off = (j * 256 + i) * 4;
				int r = raster[off] & 0xFF;
				int g = raster[off+1] & 0xFF;
				int b = raster[off+2] & 0xFF;
				int a = raster[off+3] & 0xFF;
				matrix.setPixel(2*i, 2*j, a, r, g, b);
				matrix.setPixel(2*i + 1, 2*j, a, r, g, b);
				matrix.setPixel(2*i, 2*j + 1, a, r, g, b);
				matrix.setPixel(2*i + 1, 2*j + 1, a, r, g, b);
			}
		}
		
    	return new TileImage(imageProvider, matrix);
	}
		
	public TileImage toLoDPI() {
		updateMatrixIfNecessary();
		// Anything not 256 wide is read as 512x512.
		if(matrix.getWidth() == 256) return this;
		
		PixelMatrix matrix = new PixelMatrix(256, 256);
		byte[] raster = getMatrix().getArray();
		for(int i = 0; i < 256; i++) {
			for(int j = 0; j < 256; j++) {
				// average of the 2x2 block; the row below starts 512 pixels (2048 bytes) further on
	        	int by = ((2*j) * 512 + 2*i) * 4;
	        	int r = (raster[by] & 0xFF) + (raster[by+4] & 0xFF) + (raster[by+2048] & 0xFF) + (raster[by+2048+4] & 0xFF);
	        	// Integer division truncates: samples 10, 11, 11 and 11 sum to 43, giving 10.
	        	r /= 4;
	        	int g = (raster[by+1] & 0xFF) + (raster[by+5] & 0xFF) + (raster[by+2048+1] & 0xFF) + (raster[by+2048+5] & 0xFF);
	        	g /= 4;
	        	int b = (raster[by+2] & 0xFF) + (raster[by+6] & 0xFF) + (raster[by+2048+2] & 0xFF) + (raster[by+2048+6] & 0xFF);
	        	b /= 4;
	        	int a = (raster[by+3] & 0xFF) + (raster[by+7] & 0xFF) + (raster[by+2048+3] & 0xFF) + (raster[by+2048+7] & 0xFF);
	        	a /= 4;
	        	matrix.setPixel(i, j, a, r, g, b);
			}
		}
		
    	return new TileImage(imageProvider, matrix);
	}
		
	/**
	 * The parameters come in the order a, r, g, b, but they are stored in the matrix byte order r,
	 * g, b, a.
	 */
	public void clear(int a, int r, int g, int b) {
		updateMatrixIfNecessary();
		byte[] array = matrix.getArray();
		for(int i=0; i < array.length; i+=4) {
			array[i] = (byte) r;
			array[i+1] = (byte) g;
			array[i+2] = (byte) b;
			array[i+3] = (byte) a;
		}
		notifyPixelMatrixUpdated();
	}
	
	public byte[] write() {
		return write(true);
	}
	
	public byte[] write(boolean palette) {
		// Encoding runs only when no cached bytes exist, and its result is cached at the end.
		if(cachedBytes == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A 1-channel image is written as 8-bit grey using the first (red) byte of each pixel.
			if(channels == 1) {
				ImageInfo iinfo = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, false, true, false);
				PngWriter writer = new PngWriter(bos, iinfo);
				writer.setCompLevel(2);
				int w = matrix.getWidth();
				byte[] padded = matrix.getArray();

				for(int row = 0; row < iinfo.rows; row++) {
					byte[] scanline = new byte[w];
					for(int i = 0; i < w; i++) {
						scanline[i] = padded[row*w*4 + i * 4];
					}	
					ImageLineByte iline = new ImageLineByte(iinfo, scanline);
					writer.writeRow(iline);
				}
				writer.end();				
			} else if(palette) {
				ImageInfo imi = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, false, false, true); 
				PngWriter writer = new PngWriter(bos, imi);
				writer.setCompLevel(2);
				QuantJ2SE quantizer = new QuantJ2SE(getMatrix().getArray(), matrix.getWidth(), matrix.getHeight());
				// Each entry of paletteIndices is a palette index for one pixel, in row-major
				// order, sliced into rows below.
				int[] paletteIndices = quantizer.convert(255, true);
				PngChunkPLTE pal = writer.getMetadata().createPLTEChunk();
				Color[] cm = quantizer.getColorModel();
				int nc = cm.length;
				pal.setNentries(nc); 
				for (int i = 0; i < nc; i++)
					pal.setEntry(i, cm[i].getRed(), cm[i].getGreen(), cm[i].getBlue());

				// tRNS carries each palette entry's alpha, so transparency survives indexed
				// output.
				PngChunkTRNS trns = new PngChunkTRNS(imi);
				int[] alphas = new int[nc];
				for(int i = 0; i < nc; i++) {
					alphas[i] = cm[i].getAlpha();
				}
				trns.setPalletteAlpha(alphas);
				writer.getChunksList().queue(trns);
				
				int width = matrix.getWidth();
				for(int i = 0; i < imi.rows; i++) {
					int[] scanline = new int[width];
					System.arraycopy(paletteIndices, i*width, scanline, 0, width);
					ImageLineInt iline = new ImageLineInt(imi, scanline);
					writer.writeRow(iline);
				}
				writer.end();
			} else {
				ImageInfo imi = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, true, false, false);
				PngWriter writer = new PngWriter(bos, imi);
				writer.setCompLevel(2);
				
				int width = matrix.getWidth();
				byte[] array = matrix.getArray();
				
				int rlen = width * 4;
				// One buffer is reused for every row; each row is written before it is refilled.
				byte[] scanline = new byte[rlen];
				
				for(int i = 0; i < imi.rows; i++) {
					System.arraycopy(array, i*width*4, scanline, 0, rlen);
					ImageLineByte iline = new ImageLineByte(imi, scanline);
					writer.writeRow(iline);
				}
				writer.end();
			}
			cachedBytes= bos.toByteArray();
		}
		return cachedBytes;
	}
	
}
