/*
 * Lists tracks, lets the user pick several of them in a multi-select mode and send a bulk action
 * from a bottom app bar, next to sync, share and export flows driven by the presenter. While
 * selecting, the list checks position -1 as an extra entry that enters and holds the multi-select
 * mode; counts subtract it and loops skip it. The adapter keeps its own set of selected positions,
 * and the bulk action turns each selected row's payload, trimmed of its first and last character,
 * into an element of a JSON array sent as the payload. Returning from the share chooser and
 * cancelling a dialog both dispatch "tracklist/export/finish".
 */
package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.TrackPickerPresenter;

public class TrackPickerActivity extends ExportActivity<TrackPickerPresenter> implements TrackPickerPresenter.View {
	/**
	 * Request code that lets onActivityResult recognise the return from the share chooser.
	 */
	private static final int SHARE_LINK_CODE = 8;
	/**
	 * Bottom app bar item ids mapped to the bulk actions applied to the selected tracks.
	 */
	private static final SparseArray<String> BOTTOM_NAV_MENU_TO_ACTION = new SparseArray<>();

	private BottomAppBar bottomAppBar;
	private Menu topAppBarMenu;
	private Menu actionMenu;
	private ListView listView;
	/**
	 * Kept in a field because the bottom bar and the selection callbacks read its selected
	 * positions.
	 */
	private ListPickerAdapter adapter;

	static {
		BOTTOM_NAV_MENU_TO_ACTION.put(R.id.show, "tracklist/show");
		BOTTOM_NAV_MENU_TO_ACTION.put(R.id.hide, "tracklist/hide");
		BOTTOM_NAV_MENU_TO_ACTION.put(R.id.export, "tracklist/export");
		BOTTOM_NAV_MENU_TO_ACTION.put(R.id.share, "tracklist/share");
	}

	public TrackPickerActivity() {
		super(R.layout.activity_list_picker);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bottomAppBar = findViewById(R.id.bottom_app_bar);
		// The bar starts with the bulk-action menu; it is only shown once real rows are checked.
		bottomAppBar.replaceMenu(R.menu.menu_track_actions);
		bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				String action = BOTTOM_NAV_MENU_TO_ACTION.get(id);
				// Ids outside the table are reported as unhandled.
				if (action == null) {
					return false;
				} else {
					IJSONArray selectedIds = RuntimeProperties.getJSONProvider().getJSONArray();
					for (int pos : adapter.getSelectedPositions()) {
						// The adapter's selection can include the -1 entry, because
						// toggleSelection is also called for it.
						if (pos == -1) {
							continue;
						}
						String trackJsonList = ((AppMenuItem) listView.getItemAtPosition(pos)).getPayload();
						// Keeps characters 1 to n-2 of an n-character payload, so a
						// seven-character payload adds a five-character element; a payload shorter
						// than two characters makes substring throw.
						selectedIds.add(trackJsonList.substring(1, trackJsonList.length() - 1));
					}
					// The whole selection goes as one JSON array string.
					presenter.dispatchAction(BOTTOM_NAV_MENU_TO_ACTION.get(id), selectedIds.toString(), 0);
					return true;
				}
			}
		});

	}

	@Override
	protected TrackPickerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
		return TrackPickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_track_picker, menu);
		this.topAppBarMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == R.id.list_multi_select) {
			ListView tracks = findViewById(R.id.list);

			// Checking -1 enters the multi-select mode without picking a real row.
			tracks.setItemChecked(-1, true);

			// pre-check the tracks that are currently visible
			for (int i = 0; i < tracks.getCount(); i++) {
				AppMenuItem item = (AppMenuItem) tracks.getItemAtPosition(i);
				// Rows whose icon is "ic_list_visible" start checked; every row must have a
				// non-null icon here.
				if (item.getIcon().equals("ic_list_visible")) {
					tracks.setItemChecked(i, true);
				}
			}
			return true;
		} else if (id == R.id.sync) {
			// Sync is dispatched with an empty payload, not null.
			presenter.dispatchAction("tracklist/sync", "", 0);
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void shareLink(String linkName, String bodyText) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TITLE, linkName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		// Started for a result so the return from the chooser can end the export flow.
		startActivityForResult(Intent.createChooser(sendIntent, "Share Link"), SHARE_LINK_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHARE_LINK_CODE) {
			// Any return from the chooser finishes the export, whatever the result code.
			dispatchExportFinish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A non-fatal alert only offers OK; a fatal one adds Cancel, which ends the export flow.
	 */
	private void alertShareFailure(String errorTitle, String errorMessage, Boolean isFatal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(errorTitle)
				.setMessage(errorMessage)
				.setPositiveButton("OK", null);
		if (isFatal) {
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dispatchExportFinish();
				}
			});
		}
		builder.create().show();
	}

	@Override
	public void alertSyncFailure(String trackName) {
		// Sync failures are always shown as fatal, so Cancel is offered.
		alertShareFailure("Unable to Sync Requested Track(s)", "Could not sync track '" + trackName + "'", true);
	}

	@Override
	protected void dispatchExportFinish() {
		presenter.dispatchAction("tracklist/export/finish", null, 0);
	}

	@Override
	protected String getExportType() {
		return "Track";
	}

	@Override
	public void indicateSyncProgress(boolean isSyncing) {
		int ivId = isSyncing ? R.layout.iv_sync_image_view : 0;
		animateMenuItemWithImageView(topAppBarMenu, R.id.sync, R.anim.rotate_anim, ivId);
	}

	@Override
	public void refreshList(List<AppMenuItem> menuItemList) {
		listView = findViewById(R.id.list);
		// Long-pressing a row starts the multi-select mode in this choice mode.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// The first call builds the adapter and the listeners; later calls only refill the
		// existing adapter.
		if (listView.getAdapter() == null) {
			adapter = new ListPickerAdapter(this, menuItemList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppMenuItem item = (AppMenuItem) parent.getItemAtPosition(position);
					presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
				}
			});

			final ListPickerAdapter.MoreActionsListener moreListener = new ListPickerAdapter.MoreActionsListener() {
				@Override
				public void onClickMore(View view, String action, String payload) {
					presenter.dispatchAction(action, payload, 0);
				}
			};

			adapter.setMoreListener(moreListener);

			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position,
				                                      long id, boolean checked) {

					// The count includes the -1 entry, so two checked tracks give a count of 3 and
					// the title "2 Selected".
					mode.setTitle((listView.getCheckedItemCount() - 1) + " Selected");
					adapter.toggleSelection(position);
					// For a real row, -1 is checked again so the mode stays open, and the bar
					// shows while at least one real row is checked (count above 1).
					if (position != -1) {
						listView.setItemChecked(-1, true);
						bottomAppBar.setVisibility(listView.getCheckedItemCount() > 1 ? View.VISIBLE : View.GONE);
					}
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.menu_list_multi_select, menu);
					actionMenu = menu;
					// Per-row "more" taps are disabled while selecting, so taps only change the
					// selection.
					adapter.setMoreListener(null);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

					int id = item.getItemId();

					// Each changed row fires onItemCheckedStateChanged, which updates the title,
					// the adapter's selection and the bar; then the menu shows only the opposite
					// choice.
					if (id == R.id.select_all || id == R.id.select_none) {
						boolean selectAll = item.getItemId() == R.id.select_all;
						for (int i = 0; i < listView.getCount(); i++) {
							boolean alreadySelected = listView.isItemChecked(i);
							if (alreadySelected != selectAll) {
								listView.setItemChecked(i, selectAll);
							}
						}

						actionMenu.findItem(R.id.select_all).setVisible(!selectAll);
						actionMenu.findItem(R.id.select_none).setVisible(selectAll);
						return true;
					}
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Leaving the mode restores the "more" listener, clears the adapter's
					// selection and hides the bulk-action bar.
					adapter.setMoreListener(moreListener);
					adapter.clearSelections();
					findViewById(R.id.bottom_app_bar).setVisibility(View.GONE);
				}
			});
		} else {
			((ListPickerAdapter) listView.getAdapter()).refill(menuItemList);
		}
	}

	@Override
	public void showListPickerDialog(String menuDescription, final List<AppMenuItem> menuItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(menuDescription)
				.setAdapter(new ListPickerAdapter(this, menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// which indexes menuItems, the list the dialog's adapter was built from.
						AppMenuItem item = menuItems.get(which);
						presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling tells the presenter the export flow has ended without a
						// choice.
						dispatchExportFinish();
					}
				});

		builder.create().show();
	}
}
