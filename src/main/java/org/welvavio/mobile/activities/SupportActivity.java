package org.welvavio.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.support.ActivitySupport;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

/**
 * Base of the service-era screens: sets the layout, boots the app (showing the upgrade modal when
 * needed) and sets up the toolbar before the subclass's own onCreate continues.
 */
public abstract class SupportActivity extends AppCompatActivity {

    protected final ActivitySupport support = new ActivitySupport(this);

    private MobileApp mobileApp;

    public SupportActivity(int layout) {
        super(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileApp = support.setupApp((CTApplication) getApplication());
        support.setupToolbar();
    }

    @Override
    protected void onDestroy() {
        support.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public MobileApp getMobileApp() {
        if (mobileApp == null) mobileApp = ((CTApplication) getApplication()).getApp();
        return mobileApp;
    }

    /** The details screen of one folder item. */
    public Intent folderItemDetailsActivityIntent(FolderItemViewModel folderItem) {
        Intent intent = new Intent(this, AccountObjectDetailsActivity.class);
        intent.putExtra("folder_item", folderItem);
        return intent;
    }

    /**
     * The list screen of one folder item: the picker, opened on the item's account and, when the
     * item is not the account itself, on the item as its folder.
     */
    public Intent folderItemListActivityIntent(FolderItemViewModel folderItem) {
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        payload.put("id", folderItem.getAccountId());
        payload.put("title", folderItem.getTitle());
        if (folderItem.getId() != null && !folderItem.getId().equals(folderItem.getAccountId())) {
            payload.put("folderId", folderItem.getId());
        }
        Intent intent = new Intent(this, AccountObjectPickerActivity.class);
        intent.putExtra("payload", payload.toString());
        intent.putExtra("folder_item", folderItem);
        return intent;
    }
}
