/*
 * Shows one folder of an account's object hierarchy as a tappable list and hands the chosen object
 * back to the calling activity as a result intent. Each load fetches the hierarchy and that
 * folder's items on a background thread through the objects service, then sets the title from the
 * hierarchy's current node, rebuilds the toolbar menu and refills the list. The stored hierarchy
 * drives back navigation, the folder used by the add-bookmark and add-folder actions, and which
 * add options are shown. A list-change subscription opened in onCreate reloads the current folder,
 * and onDestroy cancels pending work, releases the hierarchy and unsubscribes.
 */
package org.welvavio.mobile.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.welvavio.MobileComponent;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.folder.AccountFolderHierarchy;
import org.welvavio.common.folder.Node;
import org.welvavio.common.folder.NodeType;
import org.welvavio.common.model.FolderItem;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.support.ActivitySupport;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.offline.NetworkInformation;

public class AccountObjectPickerActivity extends SupportActivity {

    private final ActivitySupport support = new ActivitySupport(this);

    private NetworkInformation network;
    private AccountObjectsService service;
    private AccountService accountService;
    /**
     * Written on a background thread by loadAndDisplayPicker and read on the UI thread; stays null
     * until the first load has run, and several methods treat null as "not loaded yet".
     */
    private AccountFolderHierarchy hierarchy;
    private String accountId, listChangedSubscriptionId;
    /**
     * Set while a shallow sync runs, so a second sync request only shows the spinner and
     * onCreateOptionsMenu can put the spinner back after the menu is rebuilt.
     */
    private boolean isSyncing;
    /**
     * Null until onCreateOptionsMenu runs; indicateSyncProgress passes it on and does nothing
     * while it is null.
     */
    private Menu toolbarMenu;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the callback redisplays the folder named in the result, or
     * the current folder when none is given.
     */
    private final ActivityResultLauncher<Intent> accountObjectDetailsLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), o -> {
                Intent data = o.getData();

                // A cancelled details screen or a result without data leaves the list as it is.
                if(o.getResultCode() == RESULT_CANCELED || data == null) return;

                // Refresh the current account folder
                loadAndDisplayPicker(getFolderIdToDisplay(data.getStringExtra("folderId")));
            });

    public AccountObjectPickerActivity() {
        super(R.layout.activity_list_picker);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileComponent injector = ((CTApplication) getApplication()).getApp().injector;
        network = injector.networkInformationProvider();
        service = injector.accountObjectsService();
        accountService = injector.accountService();

        // The launching intent must carry a JSON "payload" with "id", "title" and "folderId"; the
        // id is used as the account id for every service call.
        IJSONObject payloadJSON = RuntimeProperties.getJSONProvider().getJSONObject(getIntent().getStringExtra("payload"));
        this.accountId = payloadJSON.getString("id");

        String title = payloadJSON.getString("title");
        setTitle(title);

        // The first load always builds a fresh hierarchy; a null folderId falls back to the
        // account id because no hierarchy exists yet.
        loadAndDisplayPicker(getFolderIdToDisplay(payloadJSON.getString("folderId")), true);

        // Any change to the list rebuilds the hierarchy and redisplays whichever folder is current
        // at that moment; the returned id is kept so onDestroy can unsubscribe.
        listChangedSubscriptionId = service.subscribeToListChangedEvents((nothing) -> {
            loadAndDisplayPicker(getFolderIdToDisplay(null), true);
        }).getString("id");
    }

    @Override
    protected void onDestroy() {
        // Disposing pending background tasks first keeps their callbacks from reaching the
        // activity after it is destroyed.
        support.dispose();
        service.releaseHierarchy();
        if(listChangedSubscriptionId != null) service.unsubscribe(listChangedSubscriptionId);
        super.onDestroy();
    }

    private void loadAndDisplayPicker(String folderId) {
        loadAndDisplayPicker(folderId, false);
    }

    public void loadAndDisplayPicker(String folderId, boolean reloadHierarchy) {

        // Clears the spinning sync icon before every load.
        runOnUiThread(() -> indicateSyncProgress(false));

        support.onBackgroundThread(() -> {
            // Lazily load the hierarchy and re-use it.
            if (reloadHierarchy) hierarchy = service.createHierarchy(accountId);
            else if (hierarchy == null) hierarchy = service.getHierarchy(accountId);

            return service.getPickerItems(accountId, folderId);

        }, (itemList) -> {
            // A null item list keeps the current list on screen and only shows an alert, whereas a
            // thrown error also closes the picker.
            if (itemList == null) support.showAlert("Failed to load folders");
            else {
                // The title comes from the hierarchy's current node as it stands after the items
                // were fetched.
                setTitle(hierarchy.getCurrentNode().getTitle());

                // Need to invalidate the menu options given the user may have navigated to
                // a different account folder
                invalidateOptionsMenu();
                refreshList(itemList);
            }

        }, (error) -> {
            support.showAlert(error.getMessage());
            finish();
        });
    }

    /**
     * The adapter and its listeners are created only on the first call; later calls just refill
     * the existing adapter, so listener changes here only take effect for a new activity.
     */
    public void refreshList(List<AppMenuItem> list) {
        ListView listView = findViewById(R.id.list);
        ListPickerAdapter adapter = (ListPickerAdapter) listView.getAdapter();

        if (adapter == null) {
            ListPickerAdapter newAdapter = new ListPickerAdapter(this, list);
            listView.setAdapter(newAdapter);

            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                runOnClickAnimation(view);

                AppMenuItem menuItem = (AppMenuItem) adapterView.getItemAtPosition(i);
                String payload = menuItem.getPayload();
                String action = menuItem.getAction();

                // Items without an action are not clickable beyond the highlight animation.
                if(action == null) return;

                switch(action) {
                    case "open/folder":
                        // Drops the first and last character of the payload before using it as a
                        // folder id, so a payload of "f1" wrapped in quotes loads folder f1.
                        loadAndDisplayPicker(payload.substring(1, payload.length() - 1));
                        break;

                    case "open/pdf":
                        // Resolves the PDF URL through the service and opens it with whichever app
                        // handles ACTION_VIEW for that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(service.getPDFLink(payload).getString("url")));
                        startActivity(intent);
                        break;

                    case "open/details":
                        List<AppMenuItem> moreActions = menuItem.getMoreActions();
                        // The details screen is opened with the payload of the first "more"
                        // action; with no more actions the tap does nothing.
                        if(moreActions != null && moreActions.size() > 0) launchDetailsScreen(moreActions.get(0).getPayload());
                        return;

                    case "open/geo-image":
                        // Geo-image payloads are passed on unchanged, unlike the default case
                        // below which strips the outer characters.
                        finishToMainActivity(action, payload);
                        break;

                    default:
                        finishToMainActivity(action, payload.substring(1, payload.length() - 1));
                }
            });

            // The adapter's "more" button opens the details screen directly with that action's
            // payload.
            newAdapter.setMoreListener((view, action, payload) -> launchDetailsScreen(payload));
        }
        else adapter.refill(list);
    }

    /**
     * Briefly tints the tapped row for 100 ms and then sets its background to transparent.
     */
    private void runOnClickAnimation(View objectView) {
        ValueAnimator anim = ValueAnimator
            .ofArgb(
                ContextCompat.getColor(getApplicationContext(), R.color.grey_lighter),
                ContextCompat.getColor(getApplicationContext(), R.color.grey_lighter)
            );

        anim.setDuration(100);

        // Apply the animated color on each frame
        anim.addUpdateListener(valueAnimator -> objectView.setBackgroundColor((int) valueAnimator.getAnimatedValue()));

        // Reset the background color to the default
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectView.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        anim.start();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until a hierarchy has been loaded.
        if (hierarchy == null) return;

        Node currentNode = hierarchy.getCurrentNode();
        Node parentNode = currentNode != null ? currentNode.getParent() : null;
        // Inside a subfolder, back moves to the parent folder; at the top node it falls through to
        // the normal back behaviour, which closes the picker.
        if (parentNode != null) loadAndDisplayPicker(parentNode.getId());
        else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the toolbar menu
        getMenuInflater().inflate(R.menu.menu_map_picker, menu);
        toolbarMenu = menu;

        // service is null if the menu is created before onCreate has injected it, in which case
        // the extra items are not configured.
        if(toolbarMenu != null && service != null) {
            support.onBackgroundThread(() -> service.canAddObjects(accountId), (json) -> {
                // invalidateOptionsMenu re-inflates the menu without any action view, so an active
                // sync spinner has to be reapplied here.
                toolbarMenu.findItem(R.id.sync).setVisible(true);
                if(isSyncing) indicateSyncProgress(true);
                // The add button appears only when the service allows adding and the user is at
                // the account root or in a non-virtual folder.
                if(json.getBoolean("canAdd") && isInRootOrUserFolder()) {
                    MenuItem item = toolbarMenu.findItem(R.id.additem);
                    item.setVisible(true);
                }
            }, (error) -> support.showAlert(error.getMessage()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if(id == R.id.additem) {
            PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.additem));
            popupMenu.getMenuInflater().inflate(R.menu.menu_act_object_add, popupMenu.getMenu());
            // Both add options are hidden outside the root and user folders.
            popupMenu.getMenu().findItem(R.id.folder).setVisible(isInRootOrUserFolder());
            popupMenu.getMenu().findItem(R.id.bookmark).setVisible(isInRootOrUserFolder());
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                int menuItemId = menuItem.getItemId();

                // Create a new user bookmark
                if (menuItemId == R.id.bookmark) {
                    if(hierarchy == null) {
                        support.showAlert("Failed to create new bookmark");
                    }
                    else {
                        Node currentFolder = hierarchy.getCurrentNode();
                        IJSONObject container = RuntimeProperties.getJSONProvider().getJSONObject();
                        container.put("accountId", accountId);
                        // In a virtual folder the bookmark gets a null folderId;
                        // finishToMainActivity parses this JSON because it starts with "{".
                        container.put("folderId", currentFolder.getType() != NodeType.VirtualFolder ? currentFolder.getId() : null);
                        finishToMainActivity("bookmark:create", container.toString());
                    }
                }

                // Create a new user folder
                else if (menuItemId == R.id.folder){
                    LayoutInflater layoutInflater = getLayoutInflater();
                    final View view = layoutInflater.inflate(R.layout.dialog_add_folder, null);

                    AlertDialog dialog = new AlertDialog.Builder(AccountObjectPickerActivity.this)
                        .setTitle("Add Folder")
                        .setView(view)
                        .setPositiveButton("OK", (dialog1, value) -> support.onBackgroundThread(() -> {
                            EditText text = view.findViewById(R.id.title);
                            String title = text.getText().toString();
                            Node currentFolder = hierarchy.getCurrentNode();
                            // A folder created inside a virtual folder gets no parent id, matching
                            // the bookmark case.
                            String parentId = currentFolder.getType() == NodeType.VirtualFolder ? null : currentFolder.getId();
                            service.createNewUserFolder(accountId, title, parentId);
                        }, () -> support.showAlert("Created new folder"),
                        (error) -> support.showAlert(error.getMessage()))
                    )
                    .setNegativeButton("Cancel", null).create();

                    dialog.show();
                    // Called after show() because AlertDialog.getButton returns null until the
                    // dialog has been shown.
                    setUpNameFieldWatcher(dialog, view);
                }

                return true;
            });

            return true;
        }
        else if(id == R.id.sync) {
            syncNow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the OK button disabled while the folder name field is empty.
     */
    private void setUpNameFieldWatcher(AlertDialog dialog, View view) {
        final EditText titleTextfield = view.findViewById(R.id.title);
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        okButton.setEnabled(false);

        titleTextfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text, including only spaces, enables OK.
                if (titleTextfield.getText().length() > 0) okButton.setEnabled(true);
                else okButton.setEnabled(false);
            }
        });
    }

    /**
     * Counts as true before the hierarchy is loaded; a virtual folder qualifies only when its id
     * equals the account id, that is, it is the account's root.
     */
    private boolean isInRootOrUserFolder() {
        if(hierarchy == null) return true;
        Node currentNode = hierarchy.getCurrentNode();
        return currentNode != null && (currentNode.getType() != NodeType.VirtualFolder || currentNode.getId().equals(accountId));
    }

    /**
     * Passing false gives a view id of 0, which removes the spinner view instead of inflating one.
     */
    public void indicateSyncProgress(boolean inProgress) {
        support.animateMenuItemWithImageView(
            toolbarMenu,
            R.id.sync,
            R.anim.rotate_anim,
            inProgress ? R.layout.iv_sync_image_view : 0
        );
    }

    private void syncNow() {
        if(!network.isOnline()) {
            support.showAlert("Can only sync while online");
            return;
        }

        // On-demand syncs are accompanied by a progress indicator on the menu button.
        indicateSyncProgress(true);

        // Only one shallow sync runs at a time; a repeated request while syncing only re-shows the
        // spinner, and both the success and error paths clear the flag and the spinner.
        if (!isSyncing) {
            isSyncing = true;
            support.onBackgroundThread(
                () -> { accountService.shallowSyncAccount(); },
                () -> {
                    indicateSyncProgress(false);
                    isSyncing = false;
                },
                (error) -> {
                    indicateSyncProgress(false);
                    isSyncing = false;
                    support.showAlert(error.getMessage());
                });
        }
    }

    /**
     * A null target resolves to the current node's id, or to the account id when no hierarchy or
     * node exists; for example, before the first load null yields the account id.
     */
    private String getFolderIdToDisplay(String targetFolderId) {
        if(targetFolderId == null) {
            if(hierarchy != null && hierarchy.getCurrentNode() != null) targetFolderId = hierarchy.getCurrentNode().getId();
            else targetFolderId = accountId;
        }

        return targetFolderId;
    }

    private void finishToMainActivity(String action, String payload) {
        Intent result = new Intent(action);
        result.putExtra("payload", payload);
        // Main reads the chosen item back from "folder_item": a bookmark's target folder, else the opened object.
        IJSONObject json = payload.startsWith("{") ? RuntimeProperties.getJSONProvider().getJSONObject(payload) : null;
        // "open/track" maps to UserTrack, "open/geo-image" to GeoImage and every other action to
        // CollaborativeMap; for example "open/track" with payload t7 yields a UserTrack item with
        // id t7.
        FolderItem.Type type = action.equals("open/track") ? FolderItem.Type.UserTrack : action.equals("open/geo-image") ? FolderItem.Type.GeoImage : FolderItem.Type.CollaborativeMap;
        result.putExtra("folder_item", action.equals("bookmark:create") ? new FolderItemViewModel(FolderItem.Type.UserFolder, null, json.getString("folderId"), accountId)
                : new FolderItemViewModel(type, null, json == null ? payload : json.getString("id"), accountId));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The details screen's result comes back to accountObjectDetailsLauncher, which reloads the
     * folder it names.
     */
    private void launchDetailsScreen(String payload) {
        Intent launchApp = new Intent(AccountObjectPickerActivity.this, AccountObjectDetailsActivity.class);
        launchApp.putExtra("payload", payload);
        accountObjectDetailsLauncher.launch(launchApp);
    }
}
