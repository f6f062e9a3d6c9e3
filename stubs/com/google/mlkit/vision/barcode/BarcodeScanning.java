// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning: its scanners decode with ZXing.
// process() reads the image's grey levels at once (so the caller may close the image when the
// task completes), turns them upright by the image's rotation and decodes every barcode of the
// requested formats on a background thread; the task's result is the list found (empty if none),
// each classified (URL, text, e-mail, ...) with ZXing's result parser.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanning {
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put(Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128);
        FORMATS.put(Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39);
        FORMATS.put(Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93);
        FORMATS.put(Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR);
        FORMATS.put(Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX);
        FORMATS.put(Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13);
        FORMATS.put(Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8);
        FORMATS.put(Barcode.FORMAT_ITF, BarcodeFormat.ITF);
        FORMATS.put(Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A);
        FORMATS.put(Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E);
        FORMATS.put(Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417);
        FORMATS.put(Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC);
    }

    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-decoder");
        t.setDaemon(true);
        return t;
    });

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (Map.Entry<Integer, BarcodeFormat> f : FORMATS.entrySet()) {
            if (options.getFormats() == Barcode.FORMAT_ALL_FORMATS || (options.getFormats() & f.getKey()) != 0) wanted.add(f.getValue());
        }
        return new ZXingScanner(wanted);
    }

    private static final class ZXingScanner implements BarcodeScanner {
        private final List<BarcodeFormat> formats;
        private volatile boolean closed;

        ZXingScanner(List<BarcodeFormat> formats) {
            this.formats = formats;
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
            if (closed) {
                source.setException(new IllegalStateException("This detector is already closed!"));
                return source.getTask();
            }
            final byte[] grey;
            final int width;
            final int height;
            try {
                int rotation = image.getRotationDegrees();
                grey = rotate(image.getLuminance(), image.getWidth(), image.getHeight(), rotation);
                width = rotation % 180 == 0 ? image.getWidth() : image.getHeight();
                height = rotation % 180 == 0 ? image.getHeight() : image.getWidth();
            } catch (RuntimeException e) {
                source.setException(e);
                return source.getTask();
            }
            DECODER.execute(() -> {
                try {
                    source.setResult(decode(grey, width, height));
                } catch (RuntimeException e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        }

        private List<Barcode> decode(byte[] grey, int width, int height) {
            if (formats.isEmpty()) return Collections.emptyList();
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false)));
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                return Collections.emptyList();
            }
            List<Barcode> barcodes = new ArrayList<>();
            for (Result result : results) barcodes.add(toBarcode(result));
            return barcodes;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static Barcode toBarcode(Result result) {
        int format = Barcode.FORMAT_UNKNOWN;
        for (Map.Entry<Integer, BarcodeFormat> f : FORMATS.entrySet()) {
            if (f.getValue() == result.getBarcodeFormat()) format = f.getKey();
        }
        ParsedResult parsed = ResultParser.parseResult(result);
        int type;
        Barcode.UrlBookmark url = null;
        switch (parsed.getType()) {
            case URI:
                type = Barcode.TYPE_URL;
                URIParsedResult uri = (URIParsedResult) parsed;
                url = new Barcode.UrlBookmark(uri.getTitle(), uri.getURI());
                break;
            case ADDRESSBOOK: type = Barcode.TYPE_CONTACT_INFO; break;
            case EMAIL_ADDRESS: type = Barcode.TYPE_EMAIL; break;
            case ISBN: type = Barcode.TYPE_ISBN; break;
            case TEL: type = Barcode.TYPE_PHONE; break;
            case PRODUCT: type = Barcode.TYPE_PRODUCT; break;
            case SMS: type = Barcode.TYPE_SMS; break;
            case WIFI: type = Barcode.TYPE_WIFI; break;
            case GEO: type = Barcode.TYPE_GEO; break;
            case CALENDAR: type = Barcode.TYPE_CALENDAR_EVENT; break;
            default: type = Barcode.TYPE_TEXT;
        }
        ResultPoint[] points = result.getResultPoints();
        Point[] corners = new Point[points == null ? 0 : points.length];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
        }
        byte[] raw = result.getRawBytes() != null ? result.getRawBytes() : result.getText().getBytes(StandardCharsets.UTF_8);
        return new Barcode(format, type, result.getText(), parsed.getDisplayResult(), raw, corners, url);
    }

    /** Turns a width x height grey image clockwise by the given multiple of 90 degrees. */
    static byte[] rotate(byte[] grey, int width, int height, int degrees) {
        if (degrees % 360 == 0) return grey;
        byte[] out = new byte[grey.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte v = grey[y * width + x];
                switch (degrees % 360) {
                    case 90: out[x * height + (height - 1 - y)] = v; break;
                    case 180: out[(height - 1 - y) * width + (width - 1 - x)] = v; break;
                    default: out[(width - 1 - x) * height + y] = v;
                }
            }
        }
        return out;
    }
}
