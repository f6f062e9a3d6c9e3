/*
 * Scans QR codes with the back camera and acts on the links they contain. CameraX sends frames to
 * a single-thread analyzer, which passes at most one frame per 600 ms to an ML Kit QR scanner.
 * Each URL found is reported to finishAnalyze on the UI thread. A URL must keep being seen for
 * more than a second before AppService validates it on a background thread, and processingCode
 * blocks further scans meanwhile. The validated JSON's "type" selects the action: return a link to
 * the caller, render a map sheet, redeem a trial or join a team. Most outcomes that don't close
 * the screen call resumeScanning, which clears the block so scanning starts again.
 */
package org.welvavio.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.welvavio.MobileComponent;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.service.AppService;
import org.welvavio.mobile.support.ActivitySupport;

public class QRScannerActivity extends SupportActivity {

    /**
     * Protected so subclasses can use the same services; both are filled from the application
     * injector in onCreate.
     */
    protected AppService appService = null;
    protected AccountService accountService = null;

    protected ActivitySupport support = new ActivitySupport(this);

    /**
     * processingCode blocks new codes while one is being handled. scannedCode and codeFirstSeen
     * hold the candidate URL and when it first appeared, for the one-second hold in finishAnalyze.
     */
    private boolean processingCode = false;
    private String scannedCode = null;
    private long codeFirstSeen = 0;

    private PreviewView viewFinder;
    private Preview preview;
    private ImageAnalysis imageAnalyzer;
    private Camera camera;
    private ExecutorService analyzerExecutor;
    private BarcodeAnalyzer barcodeAnalyzer;

    public QRScannerActivity() {
        super(R.layout.activity_qr_scanner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileComponent component = ((CTApplication)this.getApplication()).getApp().injector;
        this.appService = component.appService();
        this.accountService = component.accountService();

        viewFinder = this.findViewById(R.id.viewFinder);

        // The camera starts here only if permission is already granted; otherwise it starts from
        // onRequestPermissionsResult once the user grants it.
        if (this.support.verifyOrRequestPermission(Manifest.permission.CAMERA)) {
            this.initCamera();
        }
        EdgeToEdge.enable(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to a single-permission result for CAMERA that was granted; a denial leaves
        // the preview idle without a message.
        if (permissions.length == 1 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        }
    }

    /**
     * The primary guide shows while no URL is in view and the secondary guide once one is seen.
     */
    public void updateScanGuide(boolean success) {
        (findViewById(R.id.primary_scan_guide)).setVisibility(success ? View.GONE : View.VISIBLE);
        (findViewById(R.id.secondary_scan_guide)).setVisibility(success ? View.VISIBLE : View.GONE);
    }

    /**
     * The setup runs on the main executor once the camera provider is ready. Any failure shows an
     * alert and closes the screen.
     */
    public void initCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                imageAnalyzer = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // The executor and analyzer are created once and reused if initCamera runs again,
                // so there is only one analysis thread and one scanner to close in onDestroy.
                if (analyzerExecutor == null) {
                    analyzerExecutor = Executors.newSingleThreadExecutor();
                    barcodeAnalyzer = new BarcodeAnalyzer();
                }
                imageAnalyzer.setAnalyzer(analyzerExecutor, barcodeAnalyzer);

                final ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                final CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                // Unbinding first clears any use cases bound by an earlier call before the preview
                // and analyzer are bound to this activity's lifecycle.
                cameraProvider.unbindAll();
                preview = new Preview.Builder().build();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, this.preview, imageAnalyzer);

                viewFinder.setScaleType(PreviewView.ScaleType.FILL_CENTER);
                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
            } catch (Exception e) {
                support.showAlert("Unable to activate camera", () -> finish());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the camera was never set up, for example when
        // permission was denied.
        if (analyzerExecutor != null) {
            analyzerExecutor.shutdown();
            barcodeAnalyzer.scanner.close();
        }
    }

    /**
     * Hands the team id and join code to TeamJoinActivity as extras; the scanner stays open
     * underneath.
     */
    public void joinTeam(String groupId, String groupJoinCode) {
        Intent workspaceActivityIntent = new Intent(this, TeamJoinActivity.class);
        workspaceActivityIntent.putExtra("groupId", groupId);
        workspaceActivityIntent.putExtra("groupJoinCode", groupJoinCode);
        startActivity(workspaceActivityIntent);
    }

    /**
     * An empty or null URL resets the candidate; the same URL seen again resets nothing and is
     * acted on once it has been held long enough.
     */
    private void finishAnalyze(String url) {
        if (processingCode) return;

        this.runOnUiThread(() -> {
            // With frames at least 600 ms apart, a URL first seen at 0 ms is still waiting at 600
            // ms (600 - 1000 is not above 0) and triggers at 1200 ms.
            long now = System.currentTimeMillis();
            if (StringUtils.isNotEmpty(url)) {
                updateScanGuide(true);
                if (!url.equals(this.scannedCode)) {
                    this.scannedCode = url;
                    this.codeFirstSeen = now;
                } else if (now - 1000 > this.codeFirstSeen) {
                    this.processingCode = true;
                    // The context name goes with the URL so the server can validate it for this
                    // screen; the result goes to handleUrl and any failure to handleError.
                    this.support.onBackgroundThread(() -> this.appService.validateAppLink(url, this.getContextName()), this::handleUrl, this::handleError);
                }
            } else {
                this.scannedCode = null;
                updateScanGuide(false);
            }
        });
    }

    /**
     * Dispatches on the "type" field of the validated JSON; unknown types are logged as exceptions
     * and scanning resumes.
     */
    protected void handleUrl(IJSONObject json) {
        String type = json.getString("type");
        switch(type) {
            case "link":
                // The caller gets RESULT_OK with an intent whose action is "qr/scan_result" and
                // whose "payload" extra holds the whole JSON as text.
                Intent bounce = new Intent(this, MainActivity.class);
                bounce.setAction("qr/scan_result");
                bounce.putExtra("payload", json.toString());
                this.setResult(RESULT_OK, bounce);
                this.finish();
                break;
            case "mapsheet":
                this.renderMapSheet(json.getString("url"), json.getString("title"));
                break;
            case "trial":
                this.startRedeemTrial(json.getString("code"));
                break;
            case "join-group":
                this.joinTeam(json.getString("teamId"), json.getString("joinCode"));
                // Scanning resumes at once so that returning from the team screen finds the
                // scanner ready for another code.
                this.resumeScanning();
                break;
            default:
                this.support.metrics().logException(new RuntimeException("Invalid URL type in QRScannerActivity. json="+json));
                this.resumeScanning();
        }
    }

    /**
     * Looks up the trial behind a modal; a valid trial asks for confirmation before redeeming, and
     * an invalid one shows the server message and resumes scanning.
     */
    private void startRedeemTrial(String code) {
        this.support.wrapBackgroundCallWithModal("Looking up trial information...", () -> this.accountService.getTrialInfo(code), info -> {
            if (info.getBoolean("isValid")) {
                this.support.showConfirm(info.getString("message"), () -> {
                    this.redeemCode(info.getString("code"));
                }, this::resumeScanning);
            } else {
                this.support.showAlert(info.getString("message"), this::resumeScanning);
            }
        }, this::handleError);
    }

    private void redeemCode(String code) {
        // On success the server's message is shown and dismissing it closes the scanner; errors go
        // to handleError.
        this.support.wrapBackgroundCallWithModal("Activating trail...", () -> this.accountService.redeemTrial(code), r -> {
            this.support.showAlert(r.getString("message"), this::finish);
        }, this::handleError);

    }

    private void renderMapSheet(String url, String title) {
        // Declining the prompt resumes scanning; accepting starts the render task behind a modal
        // and passes its result to handleRenderTaskResult.
        this.support.showConfirm("Would you like to save this file to your account as a Map Sheet?", () -> {
            this.support.wrapBackgroundCallWithModal("Creating a Map Sheet titled '" + title + "' from your QR Scan. This may take a while...", () -> this.appService.createMapSheetRenderTask(url, title), this::handleRenderTaskResult, this::handleError);
        }, this::resumeScanning);
    }

    private void handleRenderTaskResult(IJSONObject res) {
        // The progress notice is shown without waiting, and either callback dismisses it if it is
        // still open before showing the outcome.
        final AlertDialog dialog = this.support.showAlert("Rendering map sheet...\nWhen render is finished your map sheet will appear in your list of Map Sheets.");
        support.onBackgroundThread(() -> {
            IJSONObject result = this.appService.getMapSheetRenderProgress(res.getString("taskId"));
            // If the progress result has no "message", the generic failure text is shown instead.
            return result.getString("message", "An error occurred while trying to upload/create your map sheet. Check your network connection and try again. If the problem persists please contact customer support.");
        }, result -> {
            if (dialog.isShowing()) dialog.dismiss();
            support.showAlert(result, this::finish);
        }, error -> {
            if (dialog.isShowing()) dialog.dismiss();
            support.showAlert("An error occurred while trying to upload/create your map sheet. Check your network connection and try again. If the problem persists please contact customer support.", this::resumeScanning);
        });
    }

    /**
     * Logs to metrics, then shows the error's message; dismissing it re-enables scanning.
     */
    private void handleError(Throwable error) {
        this.support.metrics().logException(error);
        this.support.showAlert(error.getMessage(), this::resumeScanning);
    }

    protected void resumeScanning() {
        // Does nothing unless a code is being processed, so extra calls are harmless; the
        // candidate is cleared so the same code needs a fresh one-second hold.
        if (!this.processingCode) return;
        this.scannedCode = null;
        this.processingCode = false;
        this.runOnUiThread(() -> updateScanGuide(false));
    }

    /**
     * Holds the ML Kit client, limited to QR codes, and the time of the last frame it analysed.
     */
    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        private BarcodeScanner scanner;
        private long lastAnalyzedTimestampMillis = 0;

        public BarcodeAnalyzer() {
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            this.scanner = BarcodeScanning.getClient(options);
        }

        @Override
        public void analyze(@NonNull ImageProxy image) {
            long currentTimestampMillis = System.currentTimeMillis();
            // Frames that arrive within MIN_ANALYZE_INTERVAL_MILLIS of the last analysed one, or
            // that carry no image, are closed right away and skipped.
            if (currentTimestampMillis - this.lastAnalyzedTimestampMillis >= QRScannerActivity.MIN_ANALYZE_INTERVAL_MILLIS &&
                    image != null && image.getImage() != null) {
                this.lastAnalyzedTimestampMillis = currentTimestampMillis;
                @SuppressLint("UnsafeOptInUsageError")
                Image mediaImage = image.getImage();
                if (mediaImage != null) {
                    InputImage inputImage = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
                    // The frame is closed only when the scan task completes, success or failure;
                    // CameraX sends no new frame until it is closed, so this also paces the
                    // analysis.
                    scanner
                            .process(inputImage)
                            .addOnSuccessListener(barcodes -> {
                                // Each URL-type barcode in the frame is reported separately; a
                                // frame with none reports null, which resets the candidate and the
                                // scan guide.
                                boolean found = false;
                                for (Barcode barcode : barcodes) {
                                    if (barcode.getValueType() == Barcode.TYPE_URL) {
                                        finishAnalyze(barcode.getUrl().getUrl());
                                        found = true;
                                    }
                                }
                                if (!found) finishAnalyze(null);
                            })
                            .addOnFailureListener(e -> {
                                // Failures are ignored; later frames are scanned again.
                            })
                            .addOnCompleteListener(task -> image.close());
                }
            } else {
                image.close();
            }
        }
    }

    /**
     * Sent with every validation request; subclasses can override it to name their own context.
     */
    protected String getContextName() {
        return "QR-SCANNER";
    }

    /**
     * Lower bound on the gap between analysed frames; it also sets the timing of the one-second
     * hold in finishAnalyze.
     */
    protected static final long MIN_ANALYZE_INTERVAL_MILLIS = 600;

}
