/*
 * An Android edit screen for one account object: it loads the object's editable fields on a
 * background thread, shows them as spinners, switches and text fields, and saves or deletes the
 * object. onCreate subscribes to id-change events and sets up inset padding, onStart replays
 * queued events and calls loadEdit, and loadEdit passes the fetched data to renderEdit on the UI
 * thread. The widget listeners that renderEdit wires write each user choice into the shared
 * properties object. onButtonClick then adds the text fields, asks for confirmation when a move
 * needs it, and sends properties through saveAccountObject. The data, selectOptions and properties
 * fields are replaced on every load.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

import org.welvavio.MobileComponent;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.Permission;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.adapters.FolderAdapter;
import org.welvavio.mobile.adapters.SingleLineAdapter;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;
import org.welvavio.offline.NetworkInformation;

public class AccountObjectEditActivity extends AccountObjectActivity {
	private AccountService accountService;
	private NetworkInformation network;
	/**
	 * Edit-items response from the last load; renderEdit and the setup helpers read visibility,
	 * current values and titles from it.
	 */
	private IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject();
	/**
	 * Object sent on save; widget listeners write into it. Each loadEdit replaces it with fresh
	 * server values, so edits made before a reload are not kept.
	 */
	private IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
	/**
	 * Stays null until the first load completes; setupSpinnerIfExists reads option lists from it.
	 */
	private IJSONObject selectOptions;
	private String idChangedSubscriptionId;
	/**
	 * Holds id-change events that arrive while the activity is below STARTED; onStart replays them
	 * in arrival order.
	 */
	private Queue<AccountObjectIdChangeEvent> backgroundEventQueue = new LinkedList<>();
	/**
	 * All zero until the first insets callback runs, so early padding uses no system-bar space.
	 */
	private Insets safeContentInsets = Insets.of(0, 0, 0, 0);
	/**
	 * Measured height of the button bar, added to the scroll view's bottom padding so the content
	 * can scroll clear of the buttons.
	 */
	private int buttonContainerHeight;

	public AccountObjectEditActivity() {
		super(R.layout.activity_account_object_edit);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final MobileComponent injector = ((CTApplication) getApplication()).getApp().injector;
		network = injector.networkInformationProvider();
		accountService = injector.accountService();

		// The callback may run on any thread, so it moves to the UI thread before it checks the
		// lifecycle or touches views.
		final IJSONObject subscription =
				accountObjectsService.subscribeToIdChangedEvents(change -> {
					runOnUiThread(() -> {
						// If we're past onStop it's not safe to complete the transaction, let's enqueue
						// this event to handle when the activity becomes "started" again onStart
						if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
							updateId((AccountObjectIdChangeEvent) change);
						} else {
							backgroundEventQueue.add((AccountObjectIdChangeEvent) change);
						}
					});
				});
		// The id is kept so onDestroy can unsubscribe; onDestroy clears it so the unsubscribe happens at
		// most once.
		idChangedSubscriptionId = subscription.getString("id");

		EdgeToEdge.enable(this);
		// Bar and cutout insets pad the button bar directly and feed into the scroll view padding
		// through updateButtonContainerHeight.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scroll_view), (v, windowInsets) -> {
			safeContentInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

			// Move buttons from default behavior into navigation bar
			findViewById(R.id.button_container).setPadding(
					safeContentInsets.left, 0, safeContentInsets.right, safeContentInsets.bottom);

			updateButtonContainerHeight();

			// Returning CONSUMED stops the same insets from also being applied by child views.
			return WindowInsetsCompat.CONSUMED;
		});

		// Also run once at creation so the scroll padding is set even if no insets callback
		// arrives.
		updateButtonContainerHeight();
	}

	private void updateButtonContainerHeight() {
		// Posting defers the read until after layout; a height read before layout would be zero
		// and leave the buttons covering content.
		findViewById(R.id.button_container).post(() -> {
			buttonContainerHeight = findViewById(R.id.button_container).getHeight();
			updateScrollViewPadding();
		});
	}

	private void updateScrollViewPadding() {
		// Top padding adds the app bar height to the top inset, and bottom padding adds the button
		// bar height to the bottom inset, so content sits between the two bars.
		findViewById(R.id.scroll_view).setPadding(
				safeContentInsets.left,
				safeContentInsets.top + findViewById(R.id.top_app_bar).getLayoutParams().height,
				safeContentInsets.right,
				safeContentInsets.bottom + buttonContainerHeight);
	}

	@Override
    protected void onStart() {
		super.onStart();
		// Queued events are applied before loading so the load uses the latest id; each matching
		// event also triggers its own loadEdit.
		while (!backgroundEventQueue.isEmpty()) {
			updateId(backgroundEventQueue.poll());
		}
		loadEdit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the id after unsubscribing makes any repeat call a no-op.
		if (idChangedSubscriptionId != null) {
			accountObjectsService.unsubscribe(idChangedSubscriptionId);
			idChangedSubscriptionId = null;
		}
	}

	@Override
	protected void setFolderItem(FolderItemViewModel item) {
		super.setFolderItem(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the superclass with request code 2, whatever code it arrived with.
		super.onActivityResult(2, resultCode, data);
	}

	private void updateId(AccountObjectIdChangeEvent change) {
		// Only events for the item shown here count. Example: with the current id "a", an event
		// from "a" to "b" rebuilds the item as "b" and reloads, while an event from "c" is
		// ignored.
		if (change != null && change.oldId.equals(folderItem.getId())) {
			setFolderItem(new FolderItemViewModel(change.newId, folderItem));
			loadEdit();
		}
	}

	public void loadEdit() {
		// The progress bar is shown at once and hidden by renderEdit; on failure it stays shown,
		// and the alert closes the screen when dismissed.
		runOnUiThread(() -> findViewById(R.id.progressBar).setVisibility(View.VISIBLE));
		support.onBackgroundThread(
				() -> {
					data = accountObjectsService.getEditItems(folderItem.getAccountId(), folderItem.getFolderId(),
							folderItem.getId(), folderItem.getType());
					selectOptions = data.getJSONObject("selectOptions");
					properties = accountObjectsService.getObjProperties(folderItem.getAccountId(), folderItem.getFolderId(),
							folderItem.getId(), folderItem.getType());
					// These two keys are removed so they are not sent back on save.
					properties.remove("state");
					properties.remove("maxZoom");
					return data;
				},
				this::renderEdit,
				(e) -> support.showAlert(e.getMessage(), this::finish)
		);
	}

	private void renderEdit(IJSONObject data) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		super.setTitle(data.getString("pageTitle"));
		setTitleText(data.getString("title"), data.getString("description"));

		// When a different account is picked, folder options for that account are fetched and the
		// folder spinner is rebuilt. accountId in properties is updated right away, before the
		// fetch ends. The equality check skips the fetch when the selection still matches the
		// stored account.
		setupSpinnerIfExists("accountId", R.id.account, R.id.account_label, (value) -> {
			if (!value.equals(properties.getString("accountId"))) {
				support.onBackgroundThread(() -> accountObjectsService.getFolderOptions(
						value, folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType()),
						(IJSONObject folderOptionsObject) -> {
							setupFolderSpinner(folderOptionsObject);
						}, this::showErrorAlert);
				properties.put("accountId", value);
			}
		});

		setupSpinnerIfExists("sharing", R.id.sharing, R.id.sharing_label);
		setupSpinnerIfExists("mode", R.id.mode, R.id.mode_label);
		setupSpinnerIfExists("size", R.id.size, R.id.size_label);
		setupSpinnerIfExists("expires", R.id.expires, R.id.expires_label);

		// The switch is always set up. It is visible when the object is locked or "canLock" is set,
		// and its checked state is taken from "locked".
		setupSwitch("locked", R.id.locked, R.id.locked_label,
				this.data.getBoolean("locked", false) || this.data.getBoolean("canLock", false),
				this.data.getBoolean("locked"));
		setupSwitchIfExists("synced", R.id.synced, R.id.synced_label);
		setupSwitchIfExists("colorable", R.id.colorable, R.id.colorable_label);
		setupSwitchIfExists("rotatable", R.id.rotatable, R.id.rotatable_label);
		// The presence check uses getString, but the value read is the object under "folder",
		// which carries the options and the initial index.
		if (data.getString("folder") != null) {
			setupFolderSpinner(data.getJSONObject("folder"));
		}
	}

	private void setupSwitchIfExists(String key, int id, int labelId) {
		// A missing key gives null, which hides the switch; a present key shows it with its value.
		Boolean checked = data.getBoolean(key);
		setupSwitch(key, id, labelId, checked != null, checked);
	}

	private void setupSwitch(String key, int id, int labelId, boolean visible, Boolean checked) {
		// When not visible nothing is touched, so the switch and label keep their layout state.
		if (visible) {
			SwitchCompat switchView = findViewById(id);
			// Boolean.TRUE.equals treats a null checked value as unchecked.
			switchView.setChecked(Boolean.TRUE.equals(checked));

			switchView.setVisibility(View.VISIBLE);
			switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
				properties.put(key, isChecked);
			});
			findViewById(labelId).setVisibility(View.VISIBLE);
		}
	}

	private void setupSpinnerIfExists(String key, int id, int labelId) {
		setupSpinnerIfExists(key, id, labelId, (value) -> properties.put(key, value));
	}

	private void setupSpinnerIfExists(String key, int id, int labelId, Consumer<String> selectAction) {
		// The spinner appears only when data has a value for the key. Options come from
		// selectOptions[key] as [value, label] pairs, and the initial position is data[key] read
		// as an integer. Example: options [["0","Private"],["1","Shared"]] with data.sharing 1
		// select "Shared", and picking "Private" writes "0" into properties.
		if (data.getString(key) == null) return;
		IJSONArray rawOptions = selectOptions.getJSONArray(key);
		String[][] options = new String[rawOptions.size()][2];
		for (int i = 0; i < rawOptions.size(); i++) {
			options[i][0] = rawOptions.getJSONArray(i).getString(0);
			options[i][1] = rawOptions.getJSONArray(i).getString(1);
		}
		SingleLineAdapter adapter = new SingleLineAdapter(this, R.layout.item_left_aligned, android.R.id.text1,
				ArrayAdapterUtils.extractText(options)
		);
		setupSpinner(options, data.getInteger(key), adapter, id, labelId, selectAction);
	}

	private void setupFolderSpinner(IJSONObject selectObj) {
		IJSONArray rawOptions = selectObj.getJSONArray("folderOptions");
		// Folder options are triples; only the first entry, the folder id, is passed to the select
		// action, and all three go to FolderAdapter.
		String[][] options = new String[rawOptions.size()][3];
		for (int i = 0; i < rawOptions.size(); i++) {
			options[i][0] = rawOptions.getJSONArray(i).getString(0);
			options[i][1] = rawOptions.getJSONArray(i).getString(1);
			options[i][2] = rawOptions.getJSONArray(i).getString(2);
		}
		FolderAdapter adapter = new FolderAdapter(this, R.layout.item_left_aligned, options);
		adapter.setDropDownViewResource(R.layout.spinner_text);
		setupSpinner(options, selectObj.getInteger("initialIndex"), adapter, R.id.folder, R.id.folder_label, (selectedFolderId) -> {
			// A null folder id is stored as JSON null rather than being left out.
			if (selectedFolderId == null) {
				properties.putNull("folderId");
			} else {
				properties.put("folderId", selectedFolderId);
			}
		});

		// The drop-down width is 80% of the physical screen width, e.g. 1080 px gives 864 px.
		int maxWidth = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * .8);
		((Spinner) findViewById(R.id.folder)).setDropDownWidth(maxWidth);
	}

	private void setupSpinner(String[][] options, int selected, ArrayAdapter<?> adapter, int id, int labelId, Consumer<String> selectAction) {
		final Spinner spinner = findViewById(id);
		spinner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		spinner.setGravity(Gravity.START);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		findViewById(labelId).setVisibility(View.VISIBLE);
		// The listener is attached before setSelection, so the selection made here can also reach
		// selectAction. Consumer.accept may throw a checked exception, which is shown as an alert
		// instead of being passed on.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				String selectedValue = options[i][0];
				try {
					selectAction.accept(selectedValue);
				} catch (Exception ex) {
					showErrorAlert(ex);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		spinner.setSelection(selected);
	}

	public void onButtonClick(View view) {
		int id = view.getId();
		if (id == R.id.save_button) {
			// Text fields are copied into properties only at save time; the comments field is read
			// just for collaborative maps, the only type that shows it.
			updatePropsFromTextView(R.id.map_title, "title", properties);
			if (folderItem.getType() == FolderItem.Type.CollaborativeMap) {
				updatePropsFromTextView(R.id.comments, "description", properties);
			}

			String destinationAccountId = properties.getString("accountId");
			final IJSONObject permissionObj = accountService.checkGroupPermission(destinationAccountId);
			Integer permission = permissionObj.getInteger("permission");
			// Moving to another account with permission WRITE or MANAGE needs confirmation. Cancelling
			// saves nothing. Staying in the same account, or having any other permission, saves
			// directly.
			if (!Objects.equals(destinationAccountId, folderItem.getAccountId()) && (permission == Permission.WRITE.getLevel() || permission == Permission.MANAGE.getLevel())) {
				support.showConfirm("Once this object is moved to the chosen destination you will NOT be able to move it back due to your permission level. Are you sure you want to continue?", () -> {
					saveAccountObject(folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType(), properties);
				}, null);
			} else {
				saveAccountObject(folderItem.getAccountId(), folderItem.getFolderId(), folderItem.getId(), folderItem.getType(), properties);
			}
		}
	}

	private void saveAccountObject(String originalAccountId, String originalFolderId, String originalId, FolderItem.Type type, final IJSONObject props) {
		// Checks run in order: a missing name first, then offline saving of an item that is not
		// pending; only when both pass does the request run in the background.
		String invalidReason = checkPropsAreValid();
		if (invalidReason != null) {
			support.showAlert(invalidReason);
		} else if (folderItem.getSyncState() != AccountObject.State.PENDING && !network.canMakeGeneralRequest()) {
			support.showAlert("Cannot save a synced " + folderItem.getType().getTypeTitle().toLowerCase() + " while offline");
		} else {
			support.onBackgroundThread(() -> {
				accountObjectsService.saveAccountObject(originalAccountId,
					originalFolderId, originalId, type, props.toString());
			}, () -> {
				final Intent intent = new Intent();
				// The result reports the destination account, falling back to the original account
				// id when properties has no accountId.
				intent.putExtra("account_id", props.getString("accountId", originalAccountId));
				setResult(RESULT_OK, intent);
				finish();
			}, this::showErrorAlert);
		}
	}

	private void updatePropsFromTextView(int id, String propName, IJSONObject props) {
		TextView cTextView = findViewById(id);
		props.put(propName, cTextView.getText().toString());
	}

	private String checkPropsAreValid() {
		TextView titleTextView = findViewById(R.id.map_title);
		// The name is required for every type except PDFLink; an absent title view skips the
		// check.
		if (folderItem.getType() != FolderItem.Type.PDFLink && titleTextView != null && titleTextView.getText().toString().isEmpty()) {
			return "The Name field is required.";
		}
		return null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.delete) {
			// Deletion runs only after confirmation. On success the caller gets close_details=true
			// so it can also close its detail view.
			support.showConfirm("Are you sure you want to delete this " + folderItem.getType().getTypeTitle().toLowerCase() + "?",
					() -> support.onBackgroundThread(() -> {
								accountObjectsService.deleteAccountObject(folderItem.getAccountId(), folderItem.getFolderId(),
										folderItem.getId(), folderItem.getType());
							},
							() -> {
								final Intent intent = new Intent();
								intent.putExtra("close_details", true);
								setResult(RESULT_OK, intent);
								finish();
							}, this::showErrorAlert), null);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflating the menu also makes the delete item and the save button visible.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_act_object_edit, menu);
		if (menu != null) {
			menu.findItem(R.id.delete).setVisible(true);
		}
		findViewById(R.id.save_button).setVisibility(View.VISIBLE);
		return true;
	}

	public void setTitleText(String title, String description) {
		TextView titleText = findViewById(R.id.map_title);
		// An empty or null title leaves the field blank with an italic "Unnamed" hint. A non-empty
		// title is shown and, for MapRel items, cannot be edited.
		if (title == null || title.length() == 0) {
			SpannableString dummyText = new SpannableString("Unnamed");
			dummyText.setSpan(new StyleSpan(Typeface.ITALIC), 0, dummyText.length(), 0);
			titleText.setText(null);
			titleText.setHint(dummyText);

		} else {
			titleText.setText(title);

			if (folderItem.getType() == FolderItem.Type.MapRel) {
				titleText.setEnabled(false);
			}
		}
		titleText.setVisibility(View.VISIBLE);
		TextView commentTextView = findViewById(R.id.comments);
		// The description is always set, but the field becomes visible only for collaborative
		// maps.
		commentTextView.setText(description);

		if (folderItem.getType() == FolderItem.Type.CollaborativeMap) {
			commentTextView.setVisibility(View.VISIBLE);
		}
	}

	private void showErrorAlert(Throwable ex) {
		support.showAlert(ex.getMessage());
	}
}
