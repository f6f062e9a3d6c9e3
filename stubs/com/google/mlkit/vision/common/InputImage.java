// Stand-in for com.google.mlkit.vision.common.InputImage: the picture a detector is given, from a
// camera Image (YUV planes or JPEG), a Bitmap, or an NV21/YV12 byte array, with the rotation
// that would make it upright. getLuminance() gives the grey-scale pixels detectors work on.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_BITMAP = -1;
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public static final int IMAGE_FORMAT_YV12 = ImageFormat.YV12;
    public static final int IMAGE_FORMAT_YUV_420_888 = ImageFormat.YUV_420_888;

    private final Image mediaImage;
    private final Bitmap bitmap;
    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(Image mediaImage, Bitmap bitmap, byte[] bytes, int width, int height, int rotationDegrees, int format) {
        if (rotationDegrees % 90 != 0) throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        this.mediaImage = mediaImage;
        this.bitmap = bitmap;
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = ((rotationDegrees % 360) + 360) % 360;
        this.format = format;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, null, null, image.getWidth(), image.getHeight(), rotationDegrees, image.getFormat());
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) throw new IllegalArgumentException("Only NV21 and YV12 byte arrays are supported");
        return new InputImage(null, null, byteArray, width, height, rotationDegrees, format);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    /** Row-major grey levels, width x height (before rotation). */
    public byte[] getLuminance() {
        if (bitmap != null) return luminanceOf(bitmap);
        if (bytes != null) {
            byte[] y = new byte[width * height];
            System.arraycopy(bytes, 0, y, 0, y.length);
            return y;
        }
        if (mediaImage.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = mediaImage.getPlanes()[0].getBuffer().duplicate();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (decoded == null) throw new IllegalArgumentException("Unable to decode the JPEG image");
            return luminanceOf(decoded);
        }
        // YUV formats: plane 0 is the luminance.
        Image.Plane plane = mediaImage.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        return y;
    }

    private static byte[] luminanceOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            y[i] = (byte) ((r * 306 + g * 601 + b * 117) >> 10);
        }
        return y;
    }
}
