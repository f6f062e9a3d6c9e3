/*
 * Lets the user attach photos or files to a stored owner record, through the camera, an image
 * picker or a file picker. captureMedia first has the media service store the owner and collection
 * ids on a background thread, and only then shows a dialog with the three choices. Every result
 * launcher is registered in the constructor. All paths end in readAndSaveMedia, which passes each
 * file's bytes to MediaService.acceptCapturedMedia and builds one JSON result; that result goes to
 * the handler set with onCaptureResult. An empty pick, a dismissed dialog, a denied permission or
 * an aborted photo calls the handler set with onCancel instead.
 */
package org.welvavio.mobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.R;
import org.welvavio.mobile.service.MediaService;
import org.welvavio.mobile.support.ActivitySupport;

public class MediaSupport {

    /**
     * Fixed file in the external cache dir that the camera writes to through the FileProvider URI.
     * Each capture renames it right away, so the next capture can reuse the name.
     */
    private static final String CAMERA_CAPTURE_LOCATION = "CameraCapture.jpg";
    private static final String MEDIA_GALLERY_PATH = "Pictures/CalTopo";
    /**
     * Per-batch cap in readAndSaveMedia, counted over successful uploads only. With 12 URIs where
     * the third fails, the eleventh brings the count to 10, so only the twelfth is reported as
     * over the limit.
     */
    private static final Integer MAX_NUM_MEDIA_UPLOADS = 10;
    /**
     * Root locale keeps the digits ASCII; the pattern gives eight date digits, an underscore and
     * six time digits.
     */
    private static final SimpleDateFormat imageTimestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);

    private final MetricReporting metrics;
    private final MediaService mediaService;
    private final ActivitySupport support;
    private final Context context;
    /**
     * registerForActivityResult needs registration before the caller is started, so this object
     * must be built while its activity or fragment is being created.
     */
    private final ActivityResultLauncher<Uri> captureMedia;
    private final ActivityResultLauncher<String[]> cameraPermissionChecker;
    /**
     * The gallery option uses the document-opening contracts, which take a MIME array; the file
     * option uses the get-content contracts, which take one MIME string.
     */
    private final ActivityResultLauncher<String[]> pickFileLegacyMulti;
    private final ActivityResultLauncher<String[]> pickFileLegacy;
    private final ActivityResultLauncher<String> pickFileMulti;
    private final ActivityResultLauncher<String> pickFile;

    /**
     * One handler slot each, replaced by onCancel and onCaptureResult; while a slot is null, that
     * outcome is dropped.
     */
    private Runnable cancelHandler = null;
    private Consumer<IJSONObject> captureResultHandler = null;

    public MediaSupport(MediaService mediaService, ActivitySupport support, Context context, ActivityResultCaller resultCaller, MetricReporting metrics) {
        this.mediaService = mediaService;
        this.support = support;
        this.context = context;
        this.metrics = metrics;

        // success is false when the user backs out or the camera writes nothing. On success the
        // background task renames the capture, copies it to the gallery, uploads it and deletes
        // it, and the returned JSON goes to signalCaptureResult.
        captureMedia = resultCaller.registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (success) {
                support.onBackgroundThread(() -> {
                    File cameraFile = new File(context.getExternalCacheDir(), CAMERA_CAPTURE_LOCATION);
                    // Gives each capture its own timestamped name, the one the gallery copy and
                    // the upload see instead of the shared capture name.
                    File file = new File(context.getExternalCacheDir(), "IMG_" + imageTimestampFormat.format(new Date()) + ".jpg");
                    // A failed rename throws inside the background task, so neither the gallery
                    // copy nor the upload is attempted.
                    if (!cameraFile.renameTo(file)) {
                        throw new HandlerStatusException(500, "Unable to move camera image to " + file);
                    }
                    Uri capturedUri = Uri.fromFile(file);
                    // saveToGallery only logs its own failures, so the upload below still runs
                    // when the gallery copy fails.
                    saveToGallery(capturedUri);
                    IJSONObject results = readAndSaveMedia(Collections.singletonList(capturedUri));
                    // The temp copy is removed once the upload returns, whatever its outcome; a
                    // failed delete is only logged.
                    if (!file.delete()) {
                        metrics.log("Unable to cleanup tmp media");
                    }
                    return results;
                }, this::signalCaptureResult);
            } else {
                metrics.log("No media captured from camera");
                doCancel();
            }
        });

        cameraPermissionChecker = resultCaller.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Sums 1 for each granted entry that is the camera permission, so only the camera
                // grant decides; the location result is ignored.
                boolean cameraGranted = 0 != result.keySet().stream().mapToInt(perm ->
                        Boolean.TRUE.equals(result.get(perm)) && Manifest.permission.CAMERA.equals(perm) ? 1 : 0).sum();
                if (cameraGranted) {
                    // The authority is the package name plus ".fileprovider", and it must match a
                    // provider declared for this app whose paths cover the external cache dir.
                    Uri captureTo = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(context.getExternalCacheDir(), CAMERA_CAPTURE_LOCATION));
                    captureMedia.launch(captureTo);
                } else {
                    // The cancel handler runs before the permission-denied handling.
                    doCancel();
                    support.handlePermissionDenied(Manifest.permission.CAMERA, R.string.camera_permission_denied);
                }
        });

        pickFileLegacyMulti = resultCaller.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::uploadMediaFiles);
        // A null result means the user backed out; it stays null so uploadMediaFiles treats it as
        // a cancel rather than as a one-item list.
        pickFileLegacy = resultCaller.registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> uploadMediaFiles(result == null ? null : Collections.singletonList(result)));

        pickFileMulti = resultCaller.registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::uploadMediaFiles);
        pickFile = resultCaller.registerForActivityResult(new ActivityResultContracts.GetContent(), result -> uploadMediaFiles(result == null ? null : Collections.singletonList(result)));
    }

    /**
     * Null or empty means nothing was picked and cancels; otherwise the URIs are uploaded on a
     * background thread and the result is signalled.
     */
    private void uploadMediaFiles(List<Uri> fromGallery) {
        if (fromGallery == null || fromGallery.isEmpty()) {
            metrics.log("No file selected from file picker");
            doCancel();
        } else {
            support.onBackgroundThread(() -> readAndSaveMedia(fromGallery), this::signalCaptureResult);
        }
    }

    /**
     * The dialog is shown only after storeCaptureRequest has finished, so any pick the user makes
     * comes after the request is stored.
     */
    public void captureMedia(String ownerId, String owningCollection, String mediaCollection, boolean allowMultiple, boolean allowAllMimetypes) {
        support.onBackgroundThread(() -> {
            mediaService.storeCaptureRequest(ownerId, owningCollection, mediaCollection);
        }, () -> showCaptureMediaMethodDialog(allowMultiple, allowAllMimetypes));
    }

    private void launchCamera() {
        // Camera and fine location are requested together; the callback acts on the camera grant
        // alone.
        cameraPermissionChecker.launch(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    private void showCaptureMediaMethodDialog(boolean allowMultiple, boolean allowAllMimetypes) {
        String fileType = allowAllMimetypes ? "*/*" : "application/pdf";
        String[] options = new String[]{"Launch Camera", "Select from Gallery", "Select File(s)"};
        new AlertDialog.Builder(context)
                .setTitle(allowMultiple ? "Upload Photos" : "Upload Photo")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            launchCamera(); break;
                        case 1:
                            if (allowMultiple) pickFileLegacyMulti.launch(new String[] { "image/*" });
                            else pickFileLegacy.launch(new String[] { "image/*" });
                            break;
                        case 2:
                            if (allowMultiple) pickFileMulti.launch(fileType);
                            else pickFile.launch(fileType);
                            break;
                    }
                })
                .setOnCancelListener((event) -> doCancel())
                .create().show();
    }

    /**
     * Builds {"list": media objects, "errors": {error, url} objects, "request": the request from
     * the last successful response}. A failure on one URI is recorded and the loop goes on; an
     * outer failure logs, alerts and returns what was built so far, so the result is never null.
     */
    private IJSONObject readAndSaveMedia(List<Uri> capturedUris) {
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        ContentResolver resolver = context.getContentResolver();
        try {
            IJSONArray mediaList = RuntimeProperties.getJSONProvider().getJSONArray();
            IJSONArray errorList = RuntimeProperties.getJSONProvider().getJSONArray();
            result.put("list", mediaList);
            result.put("errors", errorList);
            long time = System.currentTimeMillis();
            int mediaCount = 0;
            for (Uri uri : capturedUris) {
                if (mediaCount >= MAX_NUM_MEDIA_UPLOADS) {
                    IJSONObject error = RuntimeProperties.getJSONProvider().getJSONObject();
                    error.put("error", "Only " + MAX_NUM_MEDIA_UPLOADS + " photos can be uploaded at once.");
                    error.put("url", uri.toString());
                    errorList.add(error);
                    continue;
                }
                try {
                    String filename = queryFilename(uri, resolver);
                    try (InputStream inputStream = resolver.openInputStream(uri)) {
                        // The device zone id needs API 26 for toZoneId; on older devices null is
                        // sent.
                        String contentTimezoneId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TimeZone.getDefault().toZoneId().toString() : null;
                        // Reads the whole stream into a byte array in memory before handing it to
                        // the service.
                        IJSONObject responseJSON = mediaService.acceptCapturedMedia(IOUtils.toByteArray(inputStream), filename, contentTimezoneId);
                        result.put("request", responseJSON.getJSONObject("request"));
                        mediaList.add(responseJSON.getJSONObject("media"));
                    }
                    // Reached only when the upload did not throw, so failed items don't use up the
                    // limit.
                    mediaCount++;
                } catch (Exception ex) {
                    metrics.logException(ex);
                    IJSONObject error = RuntimeProperties.getJSONProvider().getJSONObject();
                    error.put("error", ex.getMessage());
                    error.put("url", uri.toString());
                    errorList.add(error);
                }
            }
            // Logs the elapsed milliseconds for the batch.
            Log.i("MediaSupport", "readAndSaveMedia time " + ((System.currentTimeMillis() - time)));
            return result;
        } catch (Exception ex) {
            metrics.logException(ex);
            support.showAlert("Error uploading media");
            return result;
        }
    }

    /**
     * Inserts a MediaStore row flagged IS_PENDING under the gallery folder, copies the bytes in,
     * then clears the flag so other apps see only the finished file. Any exception is logged and
     * swallowed.
     */
    private void saveToGallery(Uri localMediaUri) {
        ContentResolver resolver = context.getContentResolver();
        String filename = queryFilename(localMediaUri, resolver);
        try {
            Uri collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            try (InputStream inputStream = resolver.openInputStream(localMediaUri)) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, MEDIA_GALLERY_PATH);
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri itemUri = resolver.insert(collectionUri, cv);
                try (OutputStream outputStream = resolver.openOutputStream(itemUri)) {
                    IOUtils.copy(inputStream, outputStream);
                }
                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(itemUri, cv, null, null);
            }
        } catch (Exception ex) {
            metrics.logException(ex);
        }
    }

    /**
     * Uses the first row's DISPLAY_NAME. It falls back to the URI's last path segment when the
     * query gives no cursor or the column is absent.
     */
    private String queryFilename(Uri uri, ContentResolver resolver) {
        String defaultName = uri.getLastPathSegment();
        try(Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null) {
                return defaultName;
            }
            int nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (nameColumnIndex < 0) {
                return defaultName;
            }
            cursor.moveToFirst();
            return cursor.getString(nameColumnIndex);
        }
    }

    /**
     * Replaces any earlier cancel handler; passing null turns cancel notification off.
     */
    public void onCancel(Runnable handler) {
        this.cancelHandler = handler;
    }

    private void doCancel() {
        Runnable handler = cancelHandler;
        if (handler != null) handler.run();
    }

    /**
     * Replaces any earlier result handler; passing null drops results.
     */
    public void onCaptureResult(Consumer<IJSONObject> handler) {
        captureResultHandler = handler;
    }

    private void signalCaptureResult(IJSONObject result) {
        Consumer<IJSONObject> handler = captureResultHandler;
        if (handler != null) {
            handler.accept(result);
        }
    }

    /**
     * The existence check runs on the calling thread. If the media is missing, the sync runs
     * behind a "Downloading image..." modal, then runIfFound runs, or the error message is shown.
     * If the media is present, runIfFound runs at once.
     */
    public void ensureMedia(String mediaId, Runnable runIfFound) {
        IJSONObject mediaExists = mediaService.mediaExists(mediaId);
        if (!mediaExists.getBoolean("mediaExists", false)) {
            support.wrapBackgroundCallWithModal("Downloading image...", () -> {
                mediaService.maybeSyncMediaData(mediaId);
            }, runIfFound::run, e -> support.showAlert(e.getMessage()));
        } else {
            runIfFound.run();
        }
    }
}
