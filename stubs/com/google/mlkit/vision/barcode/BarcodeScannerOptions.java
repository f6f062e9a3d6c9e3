// Stand-in for com.google.mlkit.vision.barcode.BarcodeScannerOptions: which barcode formats a
// scanner looks for (Barcode.FORMAT_* bits; FORMAT_ALL_FORMATS by default).
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;

public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats = Barcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int all = format;
            if (moreFormats != null) {
                for (int f : moreFormats) all |= f;
            }
            formats = all;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
