/*
 * Hands exported data to the user through an Android chooser, then optionally saves it to a
 * document the user picks. saveExport first writes the ExportFile bytes into a cache file exposed
 * through FileProvider, while saveMediaFile points at an existing file. Both keep the ExportFile
 * in a field and launch the chooser with EXPORT_GET_FILE_CODE. On that result, onActivityResult
 * writes the bytes to the chosen URI, reports the outcome, clears the field and calls the
 * overridable dispatchExportFinish. getExportType supplies the noun in every user-facing string.
 */
package org.welvavio.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.mobile.presenter.BasePresenter;

public abstract class ExportActivity<T extends BasePresenter> extends PresenterActivity<T> {

    /**
     * Request code that routes the chooser's result back to onActivityResult; other codes go to
     * the superclass.
     */
    public static final int EXPORT_GET_FILE_CODE = 256;
    /**
     * Set when a chooser is launched and cleared once its result, or a failure, is handled.
     */
    private ExportFile exportFile = null;

    public ExportActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode != EXPORT_GET_FILE_CODE) {
            super.onActivityResult(requestCode, resultCode, resultData);
            return;
        }
        // Cancelled or empty results skip the write and show no alert, but still clear state and
        // dispatch the finish below.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            Uri exportUri = resultData.getData();
            boolean success = false;
            // A missing URI or ExportFile counts as a failure and shows the alert.
            if (exportUri != null && exportFile != null) {
                // this opens the created new file so that we can write to it
                try (ParcelFileDescriptor pfd = getContentResolver().
                        openFileDescriptor(exportUri, "w");
                     FileOutputStream fileOutputStream =
                             new FileOutputStream(pfd.getFileDescriptor())) {
                    exportFile.writeBytes(fileOutputStream);
                    Toast.makeText(this, "File saved", Toast.LENGTH_SHORT).show();
                    success = true;
                } catch (IOException e) {
                    metrics().logException(e);
                }
            }
            if (!success) {
                alertExportFailure();
            }
        }
        // Runs for every result with this request code, so subclasses get one finish call per
        // result.
        exportFile = null;
        dispatchExportFinish();
    }

    /**
     * Defaults to offering the share sheet, with saving as an extra option.
     */
    public void saveExport(ExportFile exportFile) {
        saveExport(exportFile, true);
    }
    public void saveExport(ExportFile exportFile, boolean share) {
        this.exportFile = exportFile;
        File cachedExportFile = new File(getCacheDir().
                getPath(), RequestUtil.encodeAttachmentFilename(this.exportFile.filename));
        // A leftover cache file from an earlier export is deleted first. If that fails, the export
        // stops with an alert and a finish dispatch, without launching the chooser.
        if (cachedExportFile.exists()) {
            boolean success = cachedExportFile.delete();
            if (!success) {
                this.exportFile = null;
                alertExportFailure();
                dispatchExportFinish();
                return;
            }
        }
        // The authority must match a FileProvider registered as packageName + ".fileprovider" for
        // getUriForFile to accept the file.
        Uri cachedFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cachedExportFile);
        try (ParcelFileDescriptor pfd = getContentResolver().
                openFileDescriptor(cachedFileUri, "w");
             FileOutputStream fileOutputStream =
                     new FileOutputStream(pfd.getFileDescriptor())) {
            this.exportFile.writeBytes(fileOutputStream);
        } catch (IOException e) {
            metrics().logException(e);
            this.exportFile = null;
            alertExportFailure();
            dispatchExportFinish();
            return;
        }
        saveFileUri(cachedFileUri, exportFile.contentType, exportFile.filename, share);
    }

    public void saveMediaFile(String filePath, String contentType, String filename) {
        File mediaFile = new File(filePath);
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mediaFile);
        // Stored so that choosing a save destination can write the media bytes in
        // onActivityResult.
        this.exportFile = CollaborativeMapRequestHandler.exportFile(filename, contentType, filePath);
        saveFileUri(fileUri, contentType, filename, true);
    }

    private void saveFileUri(Uri fileUri, String contentType, String filename, boolean share) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getExportSubject());
        shareIntent.putExtra(Intent.EXTRA_TEXT, getExportText());
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(contentType);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(contentType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // With share true, the chooser lists send targets and adds the create-document intent as
        // an initial entry; with share false, it offers only document creation.
        Intent chooserIntent = Intent.createChooser(share ? shareIntent : intent, getChooserTitle());
        if (share) {
            List<Intent> initialIntentList = new ArrayList<>();
            initialIntentList.add(intent);
            Intent[] initialIntents = initialIntentList.toArray(new Intent[initialIntentList.size()]);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        }
        startActivityForResult(chooserIntent, EXPORT_GET_FILE_CODE);
    }

    /**
     * For getExportType "Map": the subject is "Exported Maps", the text is "View my exported
     * maps!" and the chooser title is "Share Maps".
     */
    private String getExportSubject() {
        return "Exported " + getExportType() + "s";
    }

    private String getExportText() {
        return "View my exported " + getExportType().toLowerCase() + "s!";
    }

    private String getChooserTitle() {
        return "Share " + getExportType() + "s";
    }

    private void alertExportFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Unable to Export " + getExportType() + "s")
                .setMessage("An error occurred while saving " +
                        getExportType().toLowerCase() + " data")
                .setPositiveButton("OK", null);
        builder.create().show();
    }

    protected void dispatchExportFinish() {}

    protected abstract String getExportType();
}
