// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanner: finds barcodes in an image.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner extends AutoCloseable {
    Task<List<Barcode>> process(InputImage image);

    @Override
    void close();
}
