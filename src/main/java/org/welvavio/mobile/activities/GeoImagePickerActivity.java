/*
 * Lists geo images and lets the user act on one row or, in modal multi-select, on many rows at
 * once through a bottom app bar. The presenter pushes rows through refreshList, which sets up the
 * adapter and every listener on the first call and only refills the data afterwards. While
 * selecting, the activity keeps counts of synced and other checked rows plus their total
 * downloadable size, and uses them to show the download and delete buttons and the action mode
 * title. Bulk actions gather the matching rows' payloads into a JSON array string and dispatch it
 * with the bottom bar's action.
 */
package org.welvavio.mobile.activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.GeoImagePickerPresenter;

public class GeoImagePickerActivity extends PresenterActivity<GeoImagePickerPresenter> implements GeoImagePickerPresenter.View {

    /**
     * Top toolbar items; the bottom bar uses the separate map below.
     */
    private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();
    private static final SparseArray<String> BOTTOM_NAV_MENU_TO_ACTION = new SparseArray<>();

    private Menu topAppBarMenu;
    private Menu actionMenu;
    private ListPickerAdapter adapter;
    private ListView listView;
    private BottomAppBar bottomAppBar;

    /**
     * Checked rows split by sync state: offlineSelected counts rows with the synced icon,
     * downloadSelected all others. Both are reset in onCreateActionMode.
     */
    private int downloadSelected, offlineSelected;
    /**
     * Sum of the downloadableSize property over checked rows, formatted as bytes in the action
     * mode title.
     */
    private long selectedSize;

    static {
        MENU_TO_ACTION.put(R.id.sync, "geo-image/list/sync");
        BOTTOM_NAV_MENU_TO_ACTION.put(R.id.download, "geo-image/list/download");
        BOTTOM_NAV_MENU_TO_ACTION.put(R.id.delete, "geo-image/list/delete");
    }


    public GeoImagePickerActivity() {
        super(R.layout.activity_list_picker);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bottomAppBar = findViewById(R.id.bottom_app_bar);

        //Uses a different menu contents in the bottom app bar.
        bottomAppBar.replaceMenu(R.menu.menu_geo_image_actions);

        bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Ids with no bottom bar action return false so the click is not consumed.
                if (BOTTOM_NAV_MENU_TO_ACTION.get(id) == null) {
                    return false;
                }
                IJSONArray jsonArray = RuntimeProperties.getJSONProvider().getJSONArray();
                // Positions come from the adapter's own selection set, which
                // onItemCheckedStateChanged updates through toggleSelection.
                for (Integer index : adapter.getSelectedPositions()) {
                    // The selected positions include -1, the placeholder position kept checked during
                    // selection. It maps to no row and is skipped.
                    if (index == -1) {
                        continue;
                    }
                    AppMenuItem item = (AppMenuItem) listView.getItemAtPosition(index);
                    // only include items whose sync state fits the chosen action:
                    // synced ones for delete, remote ones for download
                    if ((id == R.id.delete && "ic_list_syncstate_synced".equals(item.getIcon()))
                            || (id == R.id.download && "ic_list_syncstate_remote".equals(item.getIcon()))){
                        jsonArray.add(item.getPayload());
                    }
                }
                //The action is submitted based on the selected menu item and an array of the selected payloads
                presenter.dispatchAction(BOTTOM_NAV_MENU_TO_ACTION.get(id), jsonArray.toString(), 0);
                return true;
            }
        });
    }


    @Override
    protected GeoImagePickerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return GeoImagePickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_geo_image_picker, menu);
        topAppBarMenu = menu;
        updateMenuActions();
        return true;
    }

    /**
     * Sync is always shown; the null check covers calls made before the options menu is inflated.
     */
    public void updateMenuActions() {
        if (topAppBarMenu != null) {
            topAppBarMenu.findItem(R.id.sync).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Checking the placeholder position -1 in CHOICE_MODE_MULTIPLE_MODAL starts the selection
        // action mode. The list is looked up by id here because the listView field is only set
        // once refreshList has run.
        if (id == R.id.list_multi_select) {
            ListView listView = findViewById(R.id.list);
            listView.setItemChecked(-1, true);
            return true;
        }

        String action = MENU_TO_ACTION.get(id);
        if (action != null) {
            presenter.dispatchAction(action, null, 0);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void refreshList(final List<AppMenuItem> items) {
        // Stored in the field so the bottom bar listener and the multi-choice callbacks can read
        // rows and checked counts.
        listView = findViewById(R.id.list);

        //set multi select mode
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // On later calls the adapter already exists, so the listeners below are attached only on
        // the first call.
        adapter = (ListPickerAdapter) listView.getAdapter();

        if (adapter == null) {
            adapter = new ListPickerAdapter(this, items);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppMenuItem appMenuItem = (AppMenuItem) parent.getItemAtPosition(position);
                    // A plain tap dispatches the row's own action and payload.
                    presenter.dispatchAction(appMenuItem.getAction(), appMenuItem.getPayload(), 0);
                }
            });
            // Held in a local so onDestroyActionMode can reattach the same listener after
            // selection ends.
            ListPickerAdapter.MoreActionsListener listener = new ListPickerAdapter.MoreActionsListener() {
                @Override
                public void onClickMore(View view, String action, String payload) {
                    presenter.dispatchAction(action, payload, 0);
                }
            };
            adapter.setMoreListener(listener);

            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int position,
                                                      long id, boolean checked) {
                    // Every change, including the placeholder at -1, is mirrored into the
                    // adapter's selection set.
                    adapter.toggleSelection(position);
                    if (position != -1) {
                        //keep the placeholder entry at -1 checked
                        listView.setItemChecked(-1, true);
                        AppMenuItem item = (AppMenuItem) adapter.getItem(position);
                        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(item.getPayload());
                        // The payload must be a JSON object with properties.downloadableSize.
                        // Example: checking rows of 1000000 and 500000 gives 1500000; unchecking
                        // the first leaves 500000.
                        selectedSize += (checked ? 1 : -1)* json.getJSONObject("properties").getLong("downloadableSize");
                        if("ic_list_syncstate_synced".equals(item.getIcon())) {
                            offlineSelected += checked ? 1 : -1;
                        } else {
                            downloadSelected += checked ? 1 : -1;
                        }

                        //download and delete are toggled based on what is selected
                        findViewById(R.id.download).setVisibility(downloadSelected > 0 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.delete).setVisibility(offlineSelected > 0 ? View.VISIBLE : View.GONE);

                        //show the bottom bar once a real item is checked besides the placeholder
                        bottomAppBar.setVisibility(listView.getCheckedItemCount() > 1 ? View.VISIBLE : View.GONE);
                    }

                    String size = Formatting.humanReadableBytes(selectedSize);
                    //this is just showing the user how much space their selection would be to download,
                    // regardless if it is already on the disk. -1 leaves out the placeholder entry
                    actionMode.setTitle(listView.getCheckedItemCount() - 1 + " Selected ("+size+')');
                }

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // Inflate menu
                    actionMode.getMenuInflater().inflate(R.menu.menu_list_multi_select, menu);
                    actionMenu = menu;
                    // The more-actions listener is detached while selecting and restored in
                    // onDestroyActionMode.
                    adapter.setMoreListener(null);
                    //reset the counts for when this selection session is entered
                    offlineSelected = 0;
                    downloadSelected = 0;
                    selectedSize = 0;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    // Any other item returns false and is left unhandled.
                    if (id != R.id.select_all && id != R.id.select_none) {
                        return false;
                    }
                    // select all checks every row, select none unchecks them
                    boolean selected = menuItem.getItemId() == R.id.select_all;
                    // Only rows whose state differs are changed, so each row's size and count are
                    // added or removed once; the loop covers 0 to count-1 and leaves the
                    // placeholder at -1 untouched.
                    for (int i = 0; i < listView.getCount(); ++i) {
                        if (listView.isItemChecked(i) != selected)
                            listView.setItemChecked(i, selected);
                    }
                    // Swap the menu items
                    actionMenu.findItem(R.id.select_all).setVisible(!selected);
                    actionMenu.findItem(R.id.select_none).setVisible(selected);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Reattaches the per-row more-actions listener removed in onCreateActionMode.
                    adapter.setMoreListener(listener);
                    // Clear selections so they aren't saved
                    adapter.clearSelections();
                    //make sure the bottom nav bar is hidden
                    findViewById(R.id.bottom_app_bar).setVisibility(View.GONE);
                }
            });
        } else {
            // Later refreshes reuse the existing adapter, so the listeners set up above stay
            // attached.
            adapter.refill(items);
        }
    }

    @Override
    public void indicateSyncProgress(boolean sync) {
        // The layout id 0 is passed when syncing stops instead of the rotating sync view.
        int id = sync ? R.layout.iv_sync_image_view : 0;
        animateMenuItemWithImageView(topAppBarMenu, R.id.sync, R.anim.rotate_anim, id);
    }

}
