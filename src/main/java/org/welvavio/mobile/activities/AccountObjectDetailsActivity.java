/*
 * Shows the details of one account item (maps, map links, tracks, PDF links, map sheet images,
 * icons, folders) and the actions that fit its type. refreshData loads a detailed view model on a
 * background thread, then updateContent fills the labelled rows and reveals buttons, while
 * updateMenuActions shows the toolbar items. Id-change events arriving while the screen is not
 * started are queued and replayed in onStart. Sharing runs through nested list dialogs built from
 * menu data from accountObjectsService, ending in a link, QR code, access code or exported file.
 * Sync, download and edit results each end by calling refreshData again.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.welvavio.MobileComponent;
import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.GeoImage;
import org.welvavio.compatibility.AndroidDownloader;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.AppMenuItemAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.service.SettingsService;
import org.welvavio.mobile.support.EmailSupport;
import org.welvavio.mobile.support.ExportSupport;
import org.welvavio.mobile.viewmodel.DetailedFolderItemViewModel;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.offline.NetworkInformation;

public class AccountObjectDetailsActivity extends AccountObjectActivity {
    private EmailSupport emailSupport;
    private NetworkInformation network;
    private AndroidDownloader downloader;
    private String downloadSubscriptionId;
    private String idChangedSubscriptionId;
    private MobileSettingsProvider settings;
    private SettingsService settingsService;
    private ExportSupport export;
    private Menu toolbarMenu;
    /**
     * Guards sync so that only one sync request runs at a time; it is cleared on both success and
     * failure.
     */
    private boolean isSyncing = false;
    /**
     * Last measured height of the bottom button bar, added to the scroll view's bottom padding so
     * content can scroll clear of the buttons.
     */
    private int buttonContainerHeight;
    /**
     * Holds id-change events received while the activity was below STARTED; onStart drains it in
     * arrival order.
     */
    private Queue<AccountObjectIdChangeEvent> backgroundEventQueue = new LinkedList<>();
    /**
     * Same object as folderItem once loaded, kept with its detailed type so detail getters can be
     * called without casting.
     */
    private DetailedFolderItemViewModel detailedFolderItem;
    private OrientationEventListener orientationEventListener;
    /**
     * Starts at zero so padding can be computed before the first insets callback arrives.
     */
    private Insets safeContentInsets = Insets.of(0, 0, 0, 0);
    private AccountService accountService;


    /**
     * FMT_LINK is matched exactly with equals in shareTrack, while FMT_QR is matched with contains
     * in shareMap, so any format string that includes QR counts as a QR request.
     */
    private final static String FMT_LINK = "URL";
    private final static String FMT_QR = "QR";

    public AccountObjectDetailsActivity() {
        super(R.layout.activity_account_object_details);
    }

    @Override
    protected void setFolderItem(FolderItemViewModel folderItem) {
        super.setFolderItem(folderItem);
        // Title is the item type's title followed by " Details", refreshed each time a new view
        // model is set.
        setTitle(folderItem.getType().getTypeTitle() + " Details");
    }

    /**
     * Routes through setFolderItem so the title and the base class's item are updated together
     * with the detailed model.
     */
    protected void setDetailedFolderItem(DetailedFolderItemViewModel model) {
        this.detailedFolderItem = model;
        setFolderItem(detailedFolderItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All action buttons start hidden; updateContent only ever makes them visible, based on
        // the item type.
        findViewById(R.id.open_button).setVisibility(View.GONE);
        findViewById(R.id.share_button).setVisibility(View.GONE);
        findViewById(R.id.download_button).setVisibility(View.GONE);
        findViewById(R.id.unsync_button).setVisibility(View.GONE);

        MobileComponent injector = ((CTApplication)getApplication()).getApp().injector;
        network = injector.networkInformationProvider();
        settings = injector.mobileSettingsProvider();
        settingsService = injector.settingsService();
        downloader = (AndroidDownloader) injector.downloader();
        // The final argument reports whether an export finished, which handleExportResult turns
        // into a toast.
        export = new ExportSupport("Share Tracks", "Exported Tracks", "View my exported tracks!", this, this, injector.metricReporting(), this::handleExportResult);
        this.emailSupport = new EmailSupport(injector.appService(), support);
        accountService = injector.accountService();
        // The subscription id is kept so onDestroy can unsubscribe. Events are delivered on the UI
        // thread. If the screen is at least STARTED the id is applied at once, otherwise the event
        // is queued so the view model is not changed while the screen is hidden.
        idChangedSubscriptionId = accountObjectsService.subscribeToIdChangedEvents(p -> runOnUiThread(() -> {
            if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                updateId((AccountObjectIdChangeEvent)p);
            } else {
                backgroundEventQueue.add((AccountObjectIdChangeEvent) p);
            }
        })).getString("id");

        EdgeToEdge.enable(this);
        // The insets are kept for later padding passes; returning CONSUMED stops them being
        // dispatched further to child views, since padding is applied here instead.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scroll_view), (v, insets) -> {
            safeContentInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The button bar takes the side and bottom system insets so its buttons stay clear of
            // navigation bars and cutouts.
            findViewById(R.id.button_container).setPadding(safeContentInsets.left, 0, safeContentInsets.right, safeContentInsets.bottom);
            updateScrollViewPadding();
            updateButtonContainerHeight();
            return WindowInsetsCompat.CONSUMED;
        });
        // Re-measures the button bar when the device is turned, since its height can change with
        // the width; the listener is disabled in onDestroy.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                updateButtonContainerHeight();
            }
        };
        orientationEventListener.enable();
        updateButtonContainerHeight();
    }

    private void updateButtonContainerHeight() {
        // Posting defers the read until after the next layout pass; reading the height directly
        // here could return a stale value or zero.
        findViewById(R.id.button_container).post(() -> {
            buttonContainerHeight = findViewById(R.id.button_container).getHeight();
            updateScrollViewPadding();
        });
    }

    private void updateScrollViewPadding() {
        // Top padding adds the app bar's layout height so content starts below it, and bottom
        // padding adds the button bar height. For example, a 24 px status bar, a 56 px app bar and
        // a 120 px button bar with a 48 px navigation bar give 80 px on top and 168 px at the
        // bottom.
        findViewById(R.id.scroll_view).setPadding(
                safeContentInsets.left,
                safeContentInsets.top+findViewById(R.id.top_app_bar).getLayoutParams().height,
                safeContentInsets.right,
                safeContentInsets.bottom +buttonContainerHeight
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // folderItem is null after the edit screen asks to close the details, so nothing is
        // connected or reloaded then.
        if(folderItem == null) return;
        // The downloader connection triggers a reload on the UI thread whenever it calls back,
        // keeping download state current.
        downloader.connect("AccountObjectDetails", () -> runOnUiThread(this::refreshData));
        // If one or more ID Changed events were posted in the background, update ViewModel.
        while(!backgroundEventQueue.isEmpty()) {
            updateId(backgroundEventQueue.poll());
        }
        // Always reloads on start, since the item may have changed while another screen was in
        // front.
        refreshData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The download subscription exists only while the screen is visible; refreshData creates
        // it again after onStart.
        if(downloadSubscriptionId != null) {
            accountObjectsService.unsubscribe(downloadSubscriptionId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orientationEventListener.disable();
        if(idChangedSubscriptionId != null) {
            accountObjectsService.unsubscribe(idChangedSubscriptionId);
        }
    }

    private void updateId(AccountObjectIdChangeEvent event) {
        // Events for other items are ignored. On a match the view model is rebuilt around the new
        // id, so later service calls use the id the item has now.
        if(event != null && event.oldId.equals(folderItem.getId())) {
            setFolderItem(new FolderItemViewModel(event.newId, folderItem));
            refreshData();
        }
    }

    public void refreshData() {
        // The loader runs in the background and its result goes to the second callback, where the
        // views are touched; failures reach the third callback and show an alert.
        support.onBackgroundThread(
                () -> {
                    if(folderItem != null) {
                        return (DetailedFolderItemViewModel) folderItemService.getDetailedFolderItem(folderItem);
                    }
                    return null;
                },
                model -> {
                    if(model != null) {
                        setDetailedFolderItem(model);

                        if(model.getType() == FolderItem.Type.GeoImage) {
                            // Drops any previous download subscription before creating a new one,
                            // so repeated refreshes keep at most one active.
                            if(downloadSubscriptionId != null) {
                                accountObjectsService.unsubscribe(downloadSubscriptionId);
                            }
                            downloadSubscriptionId = accountObjectsService.subscribeToDownloadFinishedUpdates(p -> runOnUiThread(this::refreshData)).getString("id");
                        }
                        // Menu items are updated here as well as in onCreateOptionsMenu, because
                        // the menu and the data can arrive in either order.
                        updateMenuActions();
                        updateContent();
                    }
                },
                (e) -> {
                    support.showAlert("Error loading item details");
                    return;
                }
        );
    }

    private void updateContent() {
        CharSequence titleText = detailedFolderItem.getTitle();
        // A null or empty title is shown as an italic "Unnamed".
        if(titleText == null || titleText.length() == 0) {
            titleText = new SpannableString("Unnamed");
            ((SpannableString)titleText).setSpan(new StyleSpan(Typeface.ITALIC), 0, titleText.length(), 0);
        }
        setTextViewText(R.id.map_title, 0, titleText);

        // Only maps, map links, tracks and PDF links show a link; a local object still pending
        // sync shows "Unsynced" in place of a URL. Other types give null, which hides the row and
        // its label.
        CharSequence urlText = switch(detailedFolderItem.getType()) {
            case CollaborativeMap, MapRel, UserTrack, PDFLink ->
                            detailedFolderItem.getSyncState() == AccountObject.State.PENDING ? "Unsynced" : detailedFolderItem.getUrl();
                default -> null;
        };
        setTextViewText(R.id.link, R.id.link_label, urlText);

        String permText = null;
        if(detailedFolderItem.getType() == FolderItem.Type.MapRel) {
            // Only map links have a permission row; MANAGE and ADMIN both display as "Manage", and
            // any other value hides the row.
            permText = switch(detailedFolderItem.getPermission()) {
                case NONE -> "No access";
                case WRITE -> "Write";
                case MANAGE, ADMIN -> "Manage";
                case UPDATE -> "Update but not delete";
                case READ -> "Read only";
                default -> null;
            };
        }
        setTextViewText(R.id.permission, R.id.permission_label, permText);

        String modeText = null;
        if(detailedFolderItem.getType() == FolderItem.Type.CollaborativeMap) {
            // Mode "sar" shows as SAR, "cal" as Recreation, and any other mode hides the row.
            if(detailedFolderItem.getMapMode().equals("sar")) {
                modeText = "SAR";
            } else if(detailedFolderItem.getMapMode().equals("cal")) {
                modeText = "Recreation";
            }
        }
        setTextViewText(R.id.mode, R.id.mode_label, modeText);

        String sharingText = null;
        if(detailedFolderItem.getType() == FolderItem.Type.CollaborativeMap) {
            // Names other than URL are recased: if the sharing type prints as PUBLIC it becomes
            // Public, while URL stays fully upper case.
            sharingText = detailedFolderItem.getSharingType().toString();
            if(detailedFolderItem.getSharingType() != CollaborativeMap.Sharing.URL) {
                sharingText = sharingText.substring(0, 1).toUpperCase() + sharingText.substring(1).toLowerCase();
            }
        }
        setTextViewText(R.id.sharing, R.id.sharing_label, sharingText);

        // Icons show their size as pixels, for example 32 becomes "32px"; map sheet images show a
        // human-readable byte count; other types hide the row.
        setTextViewText(R.id.size, R.id.size_label, detailedFolderItem.getType() == FolderItem.Type.Icon ? detailedFolderItem.getSize() + "px" : detailedFolderItem.getType() == FolderItem.Type.GeoImage ? Formatting.humanReadableBytes(detailedFolderItem.getSize()) : null);
        setTextViewText(R.id.expires, R.id.expires_label, detailedFolderItem.getType() == FolderItem.Type.PDFLink ? getFormattedTime(detailedFolderItem.getExpiresAt()) : null);

        setTextViewText(R.id.update_times, R.id.update_label, getFormattedTime(detailedFolderItem.getUpdatedAt()));
        setTextViewText(R.id.sync_time, R.id.sync_time_label, getFormattedTime(detailedFolderItem.getSyncedAt()));

        setTextViewText(R.id.comments, 0, detailedFolderItem.getDescription());
        setTextViewText(R.id.account, R.id.account_label, detailedFolderItem.getOwnerName());
        setTextViewText(R.id.folder, R.id.folder_label, detailedFolderItem.getFolderName());
        // A lock time of exactly 1 shows "Yes", any larger value is shown as a time, and zero or
        // negative hides the row.
        setTextViewText(R.id.locked, R.id.locked_label,
                detailedFolderItem.getLockTime() == 1 ? "Yes" :
                        detailedFolderItem.getLockTime() > 0 ? getFormattedTime(detailedFolderItem.getLockTime()) : null);

        // Passing null hides the row, so each flag appears only for the type it applies to: sync
        // for folders, colorable and rotatable for icons.
        setBooleanTextView(detailedFolderItem.getType() == FolderItem.Type.UserFolder ? detailedFolderItem.getShouldSync() : null,
                R.id.synced, R.id.synced_label);
        setBooleanTextView(detailedFolderItem.getType() == FolderItem.Type.Icon ? detailedFolderItem.isColorable() : null,
                R.id.colorable, R.id.colorable_label);
        setBooleanTextView(detailedFolderItem.getType() == FolderItem.Type.Icon ? detailedFolderItem.isRotateable() : null,
                R.id.rotatable, R.id.rotatable_label);

        byte[] iconData = detailedFolderItem.getType() == FolderItem.Type.Icon ? detailedFolderItem.getData() : null;
        ImageView iconView = findViewById(R.id.icon);
        TextView iconTextView = findViewById(R.id.icon_label);
        if(iconData != null) {
            TextView accountView = findViewById(R.id.account);
            // Icon edge length is the account text size plus 15 pixels, for example 42 px text
            // gives a 57 px square; 45 is used when the account view is missing.
            int targetIconSize = accountView != null ?
                    (int) (accountView.getTextSize()+15) :
                    45;
            Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            // If the bytes cannot be decoded the bitmap stays null, and the view is still shown
            // with no image.
            if(bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        targetIconSize, targetIconSize, true);
            }
            iconView.setImageBitmap(bitmap);
            iconView.setVisibility(View.VISIBLE);
            iconTextView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
            iconTextView.setVisibility(View.GONE);
        }

        switch (folderItem.getType()) {
            case CollaborativeMap:
            case MapRel:
                findViewById(R.id.open_button).setVisibility(View.VISIBLE);
                if(detailedFolderItem != null && detailedFolderItem.getDownloadableChildCount() > 0) {
                    findViewById(R.id.mapsheets_button).setVisibility(View.VISIBLE);
                }
                if (detailedFolderItem != null) {
                    // Since && binds tighter than ||, Share appears for URL or PUBLIC sharing, or
                    // for any non-PRIVATE sharing when the user can manage the map.
                    if(detailedFolderItem.getSharingType() == CollaborativeMap.Sharing.URL ||
                            detailedFolderItem.getSharingType() == CollaborativeMap.Sharing.PUBLIC ||
                            detailedFolderItem.getSharingType() != CollaborativeMap.Sharing.PRIVATE && detailedFolderItem.isManageable()
                    ){
                        findViewById(R.id.share_button).setVisibility(View.VISIBLE);
                    }
                }
                // Unsync is offered only for maps whose data is fully synced to the device.
                if(folderItem.getSyncState() == AccountObject.State.SYNCED) {
                    findViewById(R.id.unsync_button).setVisibility(View.VISIBLE);
                }
                break;
            case UserTrack:
            case PDFLink:
                findViewById(R.id.open_button).setVisibility(View.VISIBLE);
                findViewById(R.id.share_button).setVisibility(View.VISIBLE);
                break;
            case GeoImage:
                findViewById(R.id.open_button).setVisibility(View.VISIBLE);
                findViewById(R.id.download_button).setVisibility(View.VISIBLE);
                break;
            case UserFolder:
                findViewById(R.id.open_button).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Map sheet images also show their saved-to-device state; while saving is in progress the
        // toolbar sync icon is animated.
        if(folderItem.getType() == FolderItem.Type.GeoImage) {
            String downloadText = null;
            if (detailedFolderItem.getType() == FolderItem.Type.GeoImage) {
                downloadText = switch (detailedFolderItem.getDownloadState()) {
                    case NonExistent -> "Not saved to device";
                    case Downloaded -> "Saved to device";
                    case InProgress -> "Saving to device";
                    default -> null;
                };
            }
            setTextViewText(R.id.download, R.id.download_label, downloadText);
            indicateSyncProgress(detailedFolderItem.getDownloadState() == GeoImage.DownloadState.InProgress);

            Button downloadButton = findViewById(R.id.download_button);
            // The same button downloads when nothing is saved and offers removal in any other
            // state; onButtonClick acts only on NonExistent and Downloaded.
            if (detailedFolderItem.getDownloadState() == GeoImage.DownloadState.NonExistent) {
                downloadButton.setText("Download");
            } else {
                downloadButton.setText("Remove Download");
            }
        }
    }

    public void onButtonClick(View view) {
        // Picks the action from the clicked view's id, so one handler serves every button in the
        // bar.
        int viewId = view.getId();

        if(viewId == R.id.open_button){
            openItem();
        } else if(viewId == R.id.share_button) {
            try {
                // The share menu comes from the service for this item, and each row is dispatched
                // in showListDialog by its action.
                showListDialog("Select Export Type", accountObjectsService.getSharingTypeMenu(folderItem.getAccountId(),  folderItem.getFolderId(), folderItem.getId(), folderItem.getType()));
            } catch (HandlerStatusException e) {
                showErrorAlert(e);
            }
        } else if(viewId == R.id.download_button) {
            if(detailedFolderItem.getDownloadState() == GeoImage.DownloadState.NonExistent) {
                try {
                    // Checks run in order: accounts without offline tiles get an upgrade email
                    // offer, offline devices get an alert, and a Wi-Fi-only setting without a
                    // cheap network asks to allow any network first. Only when every check passes
                    // does the download start at once.
                    if(!accountService.getAccountInfo().getJSONObject("properties").getBoolean("hasOfflineTiles")) {
                        this.emailSupport.sendSubscriptionInfoEmail("For access to offline Map Sheet downloads, please upgrade your account\n\nReceive an email with more information about downloading offline data?", null);
                    } else if(!network.canMakeGeneralRequest()) {
                        support.showAlert("Cannot download Map Sheet while offline");
                    } else if (!network.canMakeCheapRequest() && settings.getOffline().getAllowedNetworks().equals("wifi")) {
                        support.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want to enable cellular downloads in order to continue?",
                                () -> {
                                    try {
                                        // If changing the network setting fails, the download is
                                        // not started.
                                        settingsService.changeTileDownloadNetworks("any");
                                    } catch (HandlerStatusException e) {
                                        showErrorAlert(e);
                                        return;
                                    }
                                    startGeoImageDownload();
                                },
                                null);
                    } else {
                        startGeoImageDownload();
                    }
                } catch (HandlerStatusException e) {
                    support.showAlert("Error downloading Map Sheet");
                }
            } else if(detailedFolderItem.getDownloadState() == GeoImage.DownloadState.Downloaded) {
                // A download in progress gets no action here; only a finished one can be removed,
                // and only after confirmation.
                support.showConfirm("Remove offline data for this Map Sheet?", this::removeGeoImageDownload, null);
            }
        } else if(viewId == R.id.unsync_button) {
            unsync();
        } else if(viewId == R.id.mapsheets_button) {
            openItem(true);
        }
    }

    private void openItem() {
        openItem(false);
    }

    /**
     * isMapSheet is true only from the map sheets button, which lists a map's downloadable
     * children; otherwise a map opens on the main screen.
     */
    private void openItem(boolean isMapSheet) {
        switch (folderItem.getType()) {
            case CollaborativeMap:
            case MapRel:
                if(isMapSheet) {
                    startFolderItemListActivity(folderItem);
                } else {
                    finishToMainActivityAndOpenMap(folderItem);
                }
                break;
            case UserTrack:
                finishToMainActivityAndOpenTrack(folderItem);
                break;
            case PDFLink:
                startBrowserWithPDF(folderItem);
                break;
            case GeoImage:
                if(detailedFolderItem.isMapObject()) {
                    // A map sheet that belongs to a map opens that map, using a view model that
                    // carries only the folder and account ids.
                    finishToMainActivityAndOpenMap(new FolderItemViewModel(null, null, folderItem.getFolderId(), folderItem.getAccountId()));
                } else {
                    finishToMainActivityAndOpenGeoImage(folderItem);
                }
                break;
            case UserFolder:
                startFolderItemListActivity(folderItem);
                break;
        }
    }

    public void launchSharing(String subject, String content) {
        // A null link, for example from a failed lookup, gives a failure alert and no share sheet.
        if(content == null) {
            support.showAlert("Failed to share");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Open the shared content in its own task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, "Share map"));
    }

    private void unsync() {
        // After confirmation the service clears the map's device data in the background;
        // onUnsynced runs on success and showErrorAlert on failure.
        support.showConfirm("Clear map objects and associated media from this device?", () -> support.onBackgroundThread(
                () -> accountObjectsService.unsyncMap(folderItem),
                this::onUnsynced,
                this::showErrorAlert
        ), null);
    }

    private void onUnsynced() {
        findViewById(R.id.unsync_button).setVisibility(View.GONE);
        Toast.makeText(this, "Map data removed from device", Toast.LENGTH_SHORT).show();
    }

    /**
     * Items are only ever made visible here, never hidden; the null check covers a refresh
     * finishing before the menu exists.
     */
    public void updateMenuActions() {
        if (toolbarMenu != null) {
            if(detailedFolderItem != null && detailedFolderItem.isEditable()) {
                toolbarMenu.findItem(R.id.edit).setVisible(true);
            }
            if(folderItem.getType() == FolderItem.Type.CollaborativeMap || folderItem.getType() == FolderItem.Type.MapRel ||
                folderItem.getType() == FolderItem.Type.UserTrack) {
                toolbarMenu.findItem(R.id.sync).setVisible(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_object_details, menu);
        toolbarMenu = menu;
        updateMenuActions();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.sync) {
            // Local objects not yet uploaded ask for confirmation first, since syncing puts them
            // into the online account.
            if(detailedFolderItem.getSyncState() == AccountObject.State.PENDING) {
                support.showConfirm("Sync this local object to your online account?", this::sync, null);
            } else {
                sync();
            }
        } else if(id == R.id.edit) {
            // Editing a synced object needs the network, while pending local objects can be edited
            // offline.
            if(!network.canMakeGeneralRequest() && detailedFolderItem.getSyncState() != AccountObject.State.PENDING) {
                support.showAlert("Synced objects are only editable while online");
            } else {
                launchEditScreen();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null value hides the view and its label together; an empty string still counts as a value
     * and stays visible. A labelId of 0 means the row has no separate label.
     */
    private void setTextViewText(int viewId, int labelId, CharSequence value) {
        TextView textView = findViewById(viewId);
        int visibility = View.GONE;
        if(value != null) {
            textView.setText(value);
            visibility = View.VISIBLE;
        }
        textView.setVisibility(visibility);
        if(labelId != 0) {
            View labelView = findViewById(labelId);
            labelView.setVisibility(visibility);
        }
    }

    private void setBooleanTextView(Boolean value, int viewId, int labelId) {
        setTextViewText(viewId, labelId, value != null ? (value.booleanValue() ? "Yes" : "No") : null);
    }

    public void indicateSyncProgress(boolean syncing) {
        // Used for both sync and map sheet download progress, both on the toolbar sync item; when
        // not syncing, 0 is passed in place of an image view layout.
        int viewId = syncing ? R.layout.iv_sync_image_view : 0;
        support.animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, viewId);
    }


    public void sync() {
        // The online check comes before the isSyncing guard, so an offline tap always shows the
        // alert.
        if(!network.canMakeGeneralRequest()) {
            support.showAlert("Can only sync while online");
            return;
        }
        if(isSyncing) return;
        isSyncing = true;
        indicateSyncProgress(true);
        // The service call runs in the background with the item's account, folder, id and type;
        // both outcomes clear isSyncing and stop the animation.
        support.onBackgroundThread(
                () -> accountObjectsService.syncDetailScreen(folderItem.getAccountId(),  folderItem.getFolderId(), folderItem.getId(), folderItem.getType()),
                this::onSyncSuccess,
                this::onSyncFailure
        );
    }

    private void onSyncSuccess() {
        isSyncing = false;
        indicateSyncProgress(false);
        refreshData();
    }

    private void onSyncFailure(Throwable e) {
        isSyncing = false;
        indicateSyncProgress(false);
        showErrorAlert(e);
    }

    private void shareMap(String code, String fmt) {
        // A null code is used for public sharing; otherwise the code is an access code from
        // shareMapWithAccessCode.
        if(fmt.contains(FMT_QR)) {
            displayQRCode(code);
        } else {
            try {
                String url = accountObjectsService.getSharingUrl(code, folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType()).getString("url");
                launchSharing(null, url);
            } catch (HandlerStatusException e) {
                showErrorAlert(e);
            }
        }
    }

    private void shareTrack(String fmt) {
        // The track may be synced in the background before sharing; once that completes, a link
        // format shares a URL and any other format exports a file through ExportSupport.
        support.onBackgroundThread(
                () -> accountObjectsService.maybeSyncTrack(fmt, folderItem.getAccountId(), folderItem.getId()),
                () -> {
                    if(fmt.equals(FMT_LINK)) {
                        String url = accountObjectsService.getSharingUrl(null, folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType()).getString("url");
                        launchSharing(null, url);
                    } else {
                        final ExportFile file = accountObjectsService.exportTrack(fmt, folderItem.getId());
                        if(file == null) {
                            support.showAlert("Error exporting track");
                        } else {
                            export.startExport(file);
                        }
                    }
                },
                this::showErrorAlert
        );
    }

    private void startGeoImageDownload() {
        support.onBackgroundThread(() -> folderItemService.startGeoImageDownload(detailedFolderItem), this::refreshData);
    }

    private void removeGeoImageDownload() {
        support.onBackgroundThread(() -> folderItemService.removeGeoImageDownload(detailedFolderItem), this::refreshData);
    }

    public void showListDialog(String title, List<AppMenuItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Called again for nested menus: a MapPermission row can open a "Select Permission Type"
        // dialog whose rows carry MapShareWithPermission actions.
        builder.setTitle(title)
                .setAdapter(new AppMenuItemAdapter(this, items), (dialog, which) -> {
                    // which is the position of the tapped row, which matches the index in items
                    // because the adapter is built from the same list.
                    AppMenuItem item = items.get(which);
                    switch (item.getAction()) {
                        case "PDF":
                            try {
                                String shareUrl = accountObjectsService.getSharingUrl(null, folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType()).getString("url");
                                // Only this branch passes the dialog title on as the share
                                // subject.
                                launchSharing(title, shareUrl);
                            } catch (HandlerStatusException e) {
                                showErrorAlert(e);
                            }
                            break;
                        case "Track":
                            // The payload is wrapped in quotes; strip the first and last character.
                            String trackPayload = item.getPayload();
                            String fmt = trackPayload.substring(1, trackPayload.length()-1);
                            shareTrack(fmt);
                            break;
                        case "MapPermission":
                            getMapSharingPermission(item.getPayload());
                            break;
                        case "MapShareWithPermission":
                            // The payload is JSON: public items share without a code, otherwise an
                            // access code is requested with the integer "type" as the permission
                            // mask, and "shareAction" gives the format.
                            IJSONObject shareObj = RuntimeProperties.getJSONProvider().getJSONObject(item.getPayload());
                            if(shareObj.getBoolean("public", false)) {
                                shareMap(null, shareObj.getString("shareAction"));
                            } else {
                                shareMapWithAccessCode(shareObj.getInteger("type"), shareObj.getString("shareAction"));
                            }
                            break;

                    }
                })
                .setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void getMapSharingPermission(String payload) {
        // Only the first item of the decoded menu decides what happens; any later items are
        // ignored.
        List<AppMenuItem> sharingMenuItems = AppMenuItem.menuFromData(payload);
        AppMenuItem firstMenuItem = sharingMenuItems.get(0);

        switch (firstMenuItem.getAction()) {
            case "ShareMap":
                shareMap(null, firstMenuItem.getText());
                break;
            case "AccessCode":
                List<AppMenuItem> shareWithPermissionMenuItems = AppMenuItem.menuFromData(firstMenuItem.getPayload());
                showListDialog("Select Permission Type", shareWithPermissionMenuItems);
                break;
            case "Alert":
                support.showAlert(firstMenuItem.getText());
                break;
        }
    }

    private void displayQRCode(String code) {
        // The QR payload is fetched in the background and handed to ImageActivity as a string
        // extra named "payload".
        support.onBackgroundThread(
                () -> accountObjectsService.getQRCodePayload(code, folderItem),
                (qrPayload) -> {
                    Intent intent = new Intent(AccountObjectDetailsActivity.this, ImageActivity.class);
                    intent.putExtra("payload", qrPayload.toString());
                    startActivity(intent);
                },
                this::showErrorAlert
        );
    }

    private void showErrorAlert(Throwable e) {
        // Shows only the exception message as the alert text.
        support.showAlert(e.getMessage());
    }

    private void shareMapWithAccessCode(int permMask, String fmt) {
        support.onBackgroundThread(
                () -> accountObjectsService.getMapAccessCode(permMask, folderItem),
                (accessCodeResponse) -> {
                    // The code is read from payload.id; if either is missing, the response's
                    // message is shown, or a generic text when it has none.
                    IJSONObject payload = accessCodeResponse.getJSONObject("payload");
                    String code = null;
                    if(payload != null) {
                        code = payload.getString("id", null);
                    }
                    if(payload == null || code == null) {
                        String message = accessCodeResponse.getString("message");
                        support.showAlert(message == null ? "Unable to generate sharing URL" : message);
                    } else {
                        shareMap(code, fmt);
                    }
                },
                this::showErrorAlert
        );
    }


    private void handleExportResult(boolean exportSucceeded) {
        // Failed exports produce no message here.
        if(exportSucceeded) {
            Toast.makeText(this, "Track exported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A cancelled edit or one without data changes nothing; close_details
     * clears the item so onStart skips reloading, then finishes. An account_id extra rebuilds the
     * view model for that account before the reload.
     */
    private final ActivityResultLauncher<Intent> accountObjectEditLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result) -> {
                Intent data = result.getData();
                if (result.getResultCode() != RESULT_CANCELED && data != null) {
                    if (data.getBooleanExtra("close_details", false)) {
                        folderItem = null;
                        finish();
                    } else {
                        if(data.hasExtra("account_id"))
                            setFolderItem(new FolderItemViewModel(folderItem, data.getStringExtra("account_id")));
                        refreshData();
                    }
                }
            }
    );

    private void launchEditScreen() {
        Intent editIntent = new Intent(this, AccountObjectEditActivity.class);
        // The edit screen gets the current view model and reports back through
        // accountObjectEditLauncher.
        editIntent.putExtra("folder_item", folderItem);
        accountObjectEditLauncher.launch(editIntent);
    }
}
