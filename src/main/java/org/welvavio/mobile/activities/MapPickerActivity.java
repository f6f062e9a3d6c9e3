/*
 * Shows a list of map entries supplied by a presenter and turns toolbar taps, list-row taps and
 * per-row "more" taps into action strings sent to the presenter's dispatchAction. The presenter
 * drives the screen through the view callbacks: it fills or refills the list, supplies the add
 * action and switches the sync spinner. The toolbar menu may exist before or after the add action
 * arrives, so both paths end in updateMenuActions, which does nothing until the menu has been
 * stored.
 */
package org.welvavio.mobile.activities;

import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.MapPickerPresenter;

public class MapPickerActivity extends PresenterActivity<MapPickerPresenter> implements MapPickerPresenter.View {

	/**
	 * Maps toolbar item ids to fixed action strings; the add item is not in this table because its
	 * action is only known once the presenter supplies it.
	 */
	private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();
	static {
		MENU_TO_ACTION.put(R.id.sync, "list:sync");
	}

	private Menu toolbarMenu;
	private String addAction;

	public MapPickerActivity() {
		super(R.layout.activity_list_picker);
	}

	@Override
	protected MapPickerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
		return MapPickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
	}

	@Override
	public void setAddButtonAction(String action, String text) {
		// Only the first action is kept; later calls are ignored, and a null action keeps the add
		// item hidden. Rebuilding the menu runs onCreateOptionsMenu again, which makes the add
		// item visible.
		if (addAction == null) {
			addAction = action;
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_map_picker, menu);
		this.toolbarMenu = menu;
		updateMenuActions();
		return true;
	}

	public void updateMenuActions() {

		// The presenter can call in before onCreateOptionsMenu has stored the menu, so there is
		// nothing to update yet.
		if (toolbarMenu != null) {
			MenuItem item = toolbarMenu.findItem(R.id.additem);
			boolean addActionsEnabled = addAction != null;
			item.setVisible(addActionsEnabled);
			toolbarMenu.findItem(R.id.sync).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		String action = MENU_TO_ACTION.get(id);
		// The add item is tested before the table and dispatches the stored add action with no
		// payload.
		if (id == R.id.additem) {
			presenter.dispatchAction(addAction, null, 0);
			return true;
		} else if (action != null) {
			presenter.dispatchAction(action, null, 0);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void refreshList(List<AppMenuItem> menuItemList) {
		ListView listView = findViewById(R.id.list);
		ListPickerAdapter adapter = (ListPickerAdapter) listView.getAdapter();
		// The first call creates the adapter and attaches the listeners once; later calls only
		// swap the data, so the listeners are not attached twice.
		if (adapter == null) {
			ListPickerAdapter newAdapter = new ListPickerAdapter(this, menuItemList);
			listView.setAdapter(newAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					AppMenuItem item = (AppMenuItem)adapterView.getItemAtPosition(position);
					presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
				}
			});
			newAdapter.setMoreListener(new ListPickerAdapter.MoreActionsListener() {
				@Override
				public void onClickMore(View view, String action, String payload) {
					presenter.dispatchAction(action, payload, 0);
				}
			});
		} else {
			adapter.refill(menuItemList);
		}
	}

	@Override
	public void indicateSyncProgress(boolean isSyncing) {
		// Passes 0 in place of the spinning image layout when syncing has stopped.
		int ivId = isSyncing ? R.layout.iv_sync_image_view : 0;
		animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, ivId);
	}
}
