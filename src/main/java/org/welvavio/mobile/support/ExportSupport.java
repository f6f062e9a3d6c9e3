/*
 * Exports a file by writing it to the app cache, exposing it through the app's FileProvider and
 * launching a chooser that offers both sending it to another app and saving it as a new document.
 * The pending ExportFile is kept in a field from startExport or startMediaExport until the
 * activity result arrives. When the result carries a document URI, the bytes are written there and
 * after receives true. Any other result, or a failed write, clears the field and passes false. The
 * launcher is registered in the constructor, so instances must be created while the caller can
 * still register for results.
 */
package org.welvavio.mobile.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.MetricReporting;

public class ExportSupport {
  public static final int EXPORT_GET_FILE_CODE = 0x100;

  private final String title;
  private final String subject;
  private final String bodyText;
  private final Context context;
  private final MetricReporting metrics;
  private final ActivityResultLauncher<Intent> launcher;

  /**
   * Set by the start methods and read by the result callback, so it must be non-null when an OK
   * result with a URI arrives.
   */
  private ExportFile exportFile = null;

  public ExportSupport(String title, String subject, String bodyText, Context context, ActivityResultCaller parent, MetricReporting metrics, Consumer<Boolean> after) {
    this.title = title;
    this.subject = subject;
    this.bodyText = bodyText;
    this.context = context;
    this.metrics = metrics;
	// registerForActivityResult must be called before the caller is started, which is why
	// registration happens in the constructor.
	this.launcher = parent.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
	  int code = result.getResultCode();
	  Intent data = result.getData();

	  // Only an OK result whose data carries a URI counts as a save; that document is opened for
	  // writing.
	  if (code == Activity.RESULT_OK && data != null) {
        Uri uri = data.getData();

        if (uri != null) {
          try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "w");
			try {
			  FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());
			  try {
                // Writes the bytes a second time, now to the document the user chose; the cache
                // copy from startExport is used only by the send intent.
                exportFile.writeBytes(outputStream);
                exportFile = null;
                after.accept(true);
              } finally {
			    outputStream.close();
			  }
			} finally {
              if (descriptor != null) {
                descriptor.close();
              }
            }
            // Returning here skips the reset below, which handles every other outcome. An
            // exception from the write or from after is logged and then falls through to the
            // reset.
            return;
          } catch (Exception e) {
            metrics.logException(e);
          }
        }

      } 

      try {
        // not resetting here would lead to including the export file in every file intent until it's
		// regenerated next time
        exportFile = null;
        after.accept(false);
      } catch (Exception e) {
        metrics.logException(e);
      }
    });
  }
  
  /**
   * Writes exportFile to a cache file named from its encoded filename, then launches the chooser
   * and returns true. It returns false, clears the pending file and launches nothing when an old
   * cache file of that name cannot be deleted or when writing fails with an IOException.
   */
  public boolean startExport(ExportFile exportFile) {
    this.exportFile = exportFile;

    File file = new File(context.getCacheDir().getPath(), RequestUtil.encodeAttachmentFilename(this.exportFile.filename));
    boolean ready;

    if (file.exists()) {
      ready = file.delete();
      
      if (!ready) {
        this.exportFile = null;
        return false;
      }
    }

    // The authority is the package name plus ".fileprovider", which must match the provider
    // declared for this app.
    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

    try {
      ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(fileUri, "w");

      try {
        FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());

        try {
          this.exportFile.writeBytes(outputStream);
        } finally {
          outputStream.close();
        }
      } finally {
        if (descriptor != null) {
          descriptor.close();
        }
      }
    } catch (IOException e) {
      metrics.logException(e);
      this.exportFile = null;
      return false;
    }

    saveFileUri(fileUri, exportFile.contentType, exportFile.filename, true);
    return true;
  }

  /**
   * Shares an existing file in place: fileUri is read as a local path and exposed through the same
   * FileProvider without copying, so the file must be in a directory that provider serves.
   */
  public void startMediaExport(ExportFile exportFile) {
    File file = new File(exportFile.fileUri);
    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

    this.exportFile = exportFile;
    saveFileUri(fileUri, exportFile.contentType, exportFile.filename, true);
  }

  /**
   * Gets file from FileProvider and offers to save it in various locations and/or pass it to other applications
   *
   * @param fileURI       uri from FileProvider
   * @param contentType   content type of the file
   * @param filename      filename override
   * @param offerSend     whether to offer sending the file with the save option prepended, instead of only saving it
   */
  private void saveFileUri(Uri fileURI, String contentType, String filename, boolean offerSend) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, this.bodyText);
    sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
    sendIntent.setType(contentType);

    Intent createFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    createFileIntent.setType(contentType);
    createFileIntent.putExtra(Intent.EXTRA_TITLE, filename);
    createFileIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

    createFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

    // With offerSend false, the chooser offers only saving to a document.
    Intent sendOrSaveIntent = Intent.createChooser(offerSend ? sendIntent : createFileIntent, title);

    // Prepending this intent so it shows up to the left of the "send" option.
    if (offerSend) {
      List<Intent> prependIntents = new ArrayList<>();
      prependIntents.add(createFileIntent);
      sendOrSaveIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, prependIntents.toArray(new Intent[]{}));
    }

    // Whatever result the chosen activity returns arrives in the callback registered in the
    // constructor.
    launcher.launch(sendOrSaveIntent);
  }

}
