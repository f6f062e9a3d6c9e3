/*
 * Lists media uploads that are stuck and lets the user push them again, one at a time or all
 * together. The list is reloaded from MediaService on a background thread each time the screen
 * starts, and after each successful sync. A row's sync button calls pushMedia for that item and
 * spins until the call returns. The toolbar's sync item queues all stuck media and shows a notice.
 * A failed load or a single-item sync that throws shows an alert and then closes the screen.
 */
package org.welvavio.mobile.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.PhotowaypointsStuckUploadListAdapter;
import org.welvavio.mobile.service.MediaService;
import org.welvavio.mobile.viewmodel.PhotowaypointsStuckUploadItemViewModel;

public class PhotowaypointsDiagnosticsActivity extends SupportActivity {
    private MediaService mediaService;
    private PhotowaypointsStuckUploadListAdapter photowaypointItemListAdapter;

    /**
     * Kept from onCreateOptionsMenu so indicateSyncProgress can find the sync item; it stays null
     * until the menu has been created.
     */
    private Menu toolbarMenu;

    public PhotowaypointsDiagnosticsActivity() {
        super(R.layout.activity_photowaypoints_diagnostics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mediaService = ((CTApplication) this.getApplication()).getApp().injector.mediaService();

        final RecyclerView itemList = findViewById(R.id.list);
        itemList.setLayoutManager(new LinearLayoutManager(this));
        this.photowaypointItemListAdapter = new PhotowaypointsStuckUploadListAdapter();
        // Each row's sync tap is routed to syncItem with the item's id and that row's button, so
        // the spinner runs on the tapped button only.
        this.photowaypointItemListAdapter.setSyncItemCallback(new PhotowaypointsStuckUploadListAdapter.PhotowaypointItemClickListener() {
            @Override
            public void onSyncClicked(PhotowaypointsStuckUploadItemViewModel photowaypointItem, MaterialButton syncButton) {
                syncItem(photowaypointItem.getId(), syncButton);
            }
        });
        itemList.setAdapter(this.photowaypointItemListAdapter);

        // Pad the list so the system bars and the app bar do not obscure its content.
        EdgeToEdge.enable(this);
        // The top padding adds the app bar's height to the status bar inset because edge-to-edge
        // lets the app bar overlap the list; returning CONSUMED stops the insets going further
        // down the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.list), (list, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            list.setPadding(systemBars.left, systemBars.top +
                    findViewById(R.id.top_app_bar).getLayoutParams().height, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading in onStart is what makes "leave and return to this screen" show fresh
        // progress, as the sync alert tells the user.
        this.refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The shared menu resource is reused here, and only its sync item is made visible for this
        // screen.
        getMenuInflater().inflate(R.menu.menu_map_picker, menu);
        this.toolbarMenu = menu;

        // Show the sync menu item on this view
        if (menu != null) {
            menu.findItem(R.id.sync).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.sync) {
            // syncAllStuckMedia runs on the calling thread. The alert only says the media was
            // queued, since completion is not awaited here.
            try {
                // Sync All Media record items
                indicateSyncProgress(true);
                this.mediaService.syncAllStuckMedia();
                this.refreshData();
                indicateSyncProgress(false);

                this.support.showAlert(
                        "Media is queued for sync. This may take a few minutes. To refresh progress, leave and return to this screen.");
                return true;
            } catch (Exception e) {
                indicateSyncProgress(false);
                this.refreshData();
                this.support.showAlert("Error syncing media: " + e.getMessage());
                // On failure the list is still refreshed, so rows reflect whatever state the
                // partial sync left behind.
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the sync image view layout while in progress and 0 otherwise to the support helper,
     * which animates the menu item with the rotate animation.
     */
    public void indicateSyncProgress(boolean inProgress) {
        this.support.animateMenuItemWithImageView(
                this.toolbarMenu,
                R.id.sync,
                R.anim.rotate_anim,
                inProgress ? R.layout.iv_sync_image_view : 0);
    }

    /**
     * The rotation repeats without end and is cleared in both callbacks, so the button stops
     * spinning whether pushMedia returns or throws.
     */
    public void syncItem(String id, MaterialButton syncButton) {
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        syncButton.startAnimation(rotateAnimation);
        support.onBackgroundThread(() -> mediaService.pushMedia(id), result -> {
            syncButton.clearAnimation();
            // pushMedia reports failure as a non-empty message string; an empty string counts as
            // success and triggers a list reload.
            if (!result.isEmpty()) {
                support.showAlert("Error syncing media: " + result);
            } else {
                this.refreshData();
            }
        }, error -> {
            syncButton.clearAnimation();
            support.showAlert(error.getMessage(), this::finish);
        });
    }

    /**
     * The fetched items go to the adapter through submitList; a load error ends the activity after
     * the alert is dismissed.
     */
    public void refreshData() {
        support.onBackgroundThread(
                () -> mediaService.getStuckUploadMedia(),
                items -> this.photowaypointItemListAdapter.submitList(items),
                error -> support.showAlert(error.getMessage(), this::finish)
        );
    }
}
