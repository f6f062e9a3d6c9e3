/*
 * Displays and shares one image for its presenter. The presenter chooses what to show with
 * displayImageUri or displayImageBytes and what to share with the two doShare methods. Each of
 * these returns false instead of throwing when the image cannot be shown or handed off. A Share
 * tap goes back as the SHARE action. The action bitmask is kept in a field because the presenter
 * may report it before the options menu exists.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.ImagePresenter;

/**
 * Shows one image, from a URI or base64 data, as the presenter directs; the share item follows
 * the presenter's action bitmask.
 */
public class ImageActivity extends PresenterActivity<ImagePresenter> implements ImagePresenter.View {

    private Menu toolbarMenu;
    private int enabledActions;

    public ImageActivity() {
        super(R.layout.activity_image);
    }

    @Override
    protected ImagePresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return ImagePresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image, menu);
        toolbarMenu = menu;
        // Applies any actions the presenter set before the menu was inflated.
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            presenter.dispatchAction(ImagePresenter.Actions.SHARE, null, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void updateMenuActions(int actions) {
        enabledActions = actions;
        if (toolbarMenu != null) {
            // Share is visible only while its bit is set: a mask of ACTIONS_SHARE shows it, and 0
            // hides it.
            toolbarMenu.findItem(R.id.share).setVisible((ImagePresenter.ACTIONS_SHARE & enabledActions) > 0);
        }
    }

    @Override
    public boolean displayImageUri(String uri) {
        ImageView imageView = findViewById(R.id.image);
        try {
            // Clearing first forces a reload even when the new URI equals the one shown, since
            // setImageURI skips an unchanged URI.
            imageView.setImageURI(null);
            imageView.setImageURI(Uri.parse(uri));
        } catch (RuntimeException e) {
            return false;
        }
        // ImageView logs a URI it cannot open and leaves no drawable, so success is judged by
        // whether a drawable was set.
        return imageView.getDrawable() != null;
    }

    @Override
    public boolean displayImageBytes(String b64Image) {
        Bitmap bitmap = decode(b64Image);
        if (bitmap == null) return false;
        ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
        return true;
    }

    /**
     * A string starting with "/" is treated as a device path and wrapped by the FileProvider; any
     * other string is parsed as a URI and passed on as is.
     */
    @Override
    public boolean doShareUri(String filename, String filetype, String uri) {
        // A file on the device goes out through the app's FileProvider, which other apps can read.
        return share(filename, filetype, uri.startsWith("/") ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(uri)) : Uri.parse(uri));
    }

    @Override
    public boolean doShareBytes(String filename, String filetype, String b64Image) {
        Bitmap bitmap = decode(b64Image);
        if (bitmap == null) return false;
        try {
            // The image goes through the media store so other apps can read it.
            String stored = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, filename, null);
            // insertImage returns null when the store refuses the image, and then nothing is
            // shared.
            return stored != null && share(filename, filetype, Uri.parse(stored));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean share(String filename, String filetype, Uri uri) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(filetype == null ? "image/*" : filetype);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The grant lets the chosen app read the content URI it receives.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Share image"));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Accepts plain base64 or a data URL; null when the data is not an image. */
    private static Bitmap decode(String b64Image) {
        if (b64Image == null) return null;
        String data = b64Image;
        int comma = data.indexOf(',');
        // Example: for "data:image/png;base64,<data>" only what follows the first comma is kept. A
        // string without the "data:" prefix is decoded whole.
        if (data.startsWith("data:") && comma >= 0) data = data.substring(comma + 1);
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Bad base64 throws IllegalArgumentException, and bytes that are not an image make
            // decodeByteArray return null, so both cases end in null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
