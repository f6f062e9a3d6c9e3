/*
 * Base for screens about one account object. onCreate takes the account-object and folder-item
 * services from the graph and works out the item. Subclasses then use the helpers to open the
 * folder list or a PDF in the browser, or to finish with RESULT_OK and an intent whose action
 * tells the main screen what to open. setFolderItem can be overridden to react when the item
 * arrives.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;

import org.welvavio.MobileComponent;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.FolderItem;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.FolderItemService;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

/**
 * Base of the screens that show one account object (details, edit). The item comes in as the
 * "folder_item" extra, or, from the folder list, as the "payload" extra {type, title, id,
 * accountId}. Results for the main screen carry the item as "folder_item".
 */
public abstract class AccountObjectActivity extends SupportActivity {
    protected FolderItemViewModel folderItem;
    protected AccountObjectsService accountObjectsService;
    protected FolderItemService folderItemService;

    public AccountObjectActivity(int layout) {
        super(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileComponent injector = ((CTApplication) getApplication()).getApp().injector;
        accountObjectsService = injector.accountObjectsService();
        folderItemService = injector.folderItemService();

        // The parcelable extra wins; the JSON payload is read only when that extra is absent.
        FolderItemViewModel item = getIntent().getParcelableExtra("folder_item");
        String payload = getIntent().getStringExtra("payload");
        if (item == null && payload != null) {
            IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(payload);
            // FolderItem.Type.valueOf throws IllegalArgumentException for an unknown type name, so
            // a bad payload fails onCreate.
            item = new FolderItemViewModel(FolderItem.Type.valueOf(json.getString("type")), json.getString("title"),
                    json.getString("id"), json.getString("accountId"));
        }
        // With neither extra present, folderItem stays null and setFolderItem is never called, so
        // subclasses must allow for that.
        if (item != null) setFolderItem(item);
    }

    protected void setFolderItem(FolderItemViewModel folderItem) {
        this.folderItem = folderItem;
    }

    /** Date and time of ms since the epoch; null when not set (0 or less). */
    protected String getFormattedTime(long time) {
        // Example: 0 or -5 gives null, so an unset time shows as absent instead of as the epoch.
        if (time <= 0) return null;
        // Medium date plus short time, in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    protected void startFolderItemListActivity(FolderItemViewModel item) {
        startActivity(folderItemListActivityIntent(item));
    }

    protected void finishToMainActivityAndOpenMap(FolderItemViewModel item) {
        finishToMainActivity(MainActivity.IntentActions.OPEN_MAP, item);
    }

    protected void finishToMainActivityAndOpenTrack(FolderItemViewModel item) {
        finishToMainActivity(MainActivity.IntentActions.OPEN_TRACK, item);
    }

    protected void finishToMainActivityAndOpenGeoImage(FolderItemViewModel item) {
        finishToMainActivity(MainActivity.IntentActions.OPEN_GEO_IMAGE, item);
    }

    protected void startBrowserWithPDF(FolderItemViewModel item) {
        // Asks the service for the item's link by id and opens its "url" field in whatever app
        // handles ACTION_VIEW.
        String url = accountObjectsService.getPDFLink(item.getId()).getString("url");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void finishToMainActivity(String action, FolderItemViewModel item) {
        Intent result = new Intent(action);
        // The item goes back under the same "folder_item" key that onCreate reads.
        result.putExtra("folder_item", item);
        setResult(RESULT_OK, result);
        finish();
    }
}
