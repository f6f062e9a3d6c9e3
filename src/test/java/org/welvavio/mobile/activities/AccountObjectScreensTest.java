/*
 * Drives the map folder screens: opening a map from the drawer's folder list, editing a map's
 * title, refusing an empty title or an offline edit of a synced map, and the new-folder dialog.
 * Screens are built separately, so a picker's or edit screen's result is handed back to its caller
 * with receiveResult. settle runs after every action. Maps come from the fixture's syncedMap for
 * the signed-in account.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.FolderItem;
import org.welvavio.mobile.R;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

@RunWith(RobolectricTestRunner.class)
public class AccountObjectScreensTest extends ScreensFixture {

	/** The main screen, with its drawer open and the row showing text tapped. */
	private static MainActivity tapDrawerRow(MainActivity main, String text) throws Exception {
		// The home button opens the drawer; the row is found by its text once the list is laid
		// out.
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle();
		row(laidOut(main.findViewById(R.id.nav_list)), text).performClick();
		settle();
		return main;
	}

	@Test
	public void drawerFolderListOpensTheChosenMap() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Before the pick, the loaded page is not the map's; the URL serves as the failure
		// message.
		assertFalse(loadedUrl(main), loadedUrl(main).contains(mapId));
		// Your Data starts the picker for a result, and its intent is reused to build the picker.
		Intent folders = shadowOf(tapDrawerRow(main, "Your Data")).getNextStartedActivityForResult().intent;
		assertEquals(AccountObjectPickerActivity.class.getName(), folders.getComponent().getClassName());
		AccountObjectPickerActivity picker = Robolectric.buildActivity(AccountObjectPickerActivity.class, folders).setup().get();
		settle();
		ListView list = laidOut(picker.findViewById(R.id.list));
		// Clicks the list position of the row showing Ridge.
		shadowOf(list).performItemClick(list.getPositionForView(row(list, "Ridge")));
		settle();
		assertTrue(picker.isFinishing());
		// The picker's result is handed to the main screen, which then loads the map.
		shadowOf(main).receiveResult(folders, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
		assertTrue(loadedUrl(main), loadedUrl(main).contains(mapId));
	}

	@Test
	public void mapDetailsEditKeepsTheNewTitle() throws Exception {
		String mapId = syncedMap(signIn(), "Ridge");
		// Opens the map before the main screen starts, so the details row below applies to it.
		app().injector.openMapOptionsService().switchToMap(mapId);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Intent shown = shadowOf(tapDrawerRow(main, main.getString(R.string.nav_show_details))).getNextStartedActivityForResult().intent;
		AccountObjectDetailsActivity details = Robolectric.buildActivity(AccountObjectDetailsActivity.class, shown).setup().get();
		settle();
		assertEquals("Ridge", ((TextView) details.findViewById(R.id.map_title)).getText().toString());
		shadowOf(details).clickMenuItem(R.id.edit);
		// Edit starts the edit screen for a result.
		Intent editing = shadowOf(details).getNextStartedActivityForResult().intent;
		AccountObjectEditActivity edit = Robolectric.buildActivity(AccountObjectEditActivity.class, editing).setup().get();
		settle();
		((TextView) edit.findViewById(R.id.map_title)).setText("Summit");
		edit.findViewById(R.id.save_button).performClick();
		settle();
		assertTrue(edit.isFinishing());
		// Once the edit result is handed back, the details screen shows the new title, and the DAO
		// holds it as well.
		shadowOf(details).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		settle();
		assertEquals("Summit", ((TextView) details.findViewById(R.id.map_title)).getText().toString());
		assertEquals("Summit", app().getDAO().getAccountObject(CollaborativeMap.class, mapId).getTitle());
	}

	/** A screen of map mapId of account aid, started as the main and details screens start it. */
	private static <A extends Activity> A mapScreen(Class<A> screen, String aid, String mapId) throws Exception {
		// The map travels as a folder_item view model titled Ridge.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("folder_item", new FolderItemViewModel(FolderItem.Type.CollaborativeMap, "Ridge", mapId, aid));
		A activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Message of the most recent alert dialog.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void editRefusesAnEmptyTitle() throws Exception {
		String aid = signIn();
		String mapId = syncedMap(aid, "Ridge");
		AccountObjectEditActivity edit = mapScreen(AccountObjectEditActivity.class, aid, mapId);
		((TextView) edit.findViewById(R.id.map_title)).setText("");
		// Saving an empty title shows an alert, keeps the screen open and leaves the stored title
		// unchanged.
		edit.findViewById(R.id.save_button).performClick();
		settle();
		assertEquals("The Name field is required.", alert());
		assertFalse(edit.isFinishing());
		assertEquals("Ridge", app().getDAO().getAccountObject(CollaborativeMap.class, mapId).getTitle());
	}

	@Test
	public void detailsRefusesToEditASyncedMapOffline() throws Exception {
		String aid = signIn();
		String mapId = syncedMap(aid, "Ridge");
		// Forces offline through the injector's network provider before the details screen opens.
		app().injector.networkInformationProvider().setOfflineForced(true);
		AccountObjectDetailsActivity details = mapScreen(AccountObjectDetailsActivity.class, aid, mapId);
		shadowOf(details).clickMenuItem(R.id.edit);
		assertEquals("Synced objects are only editable while online", alert());
		// After the refusal, no screen is started.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void pickerKeepsANewFolderUnsavableWhileItsNameIsEmpty() throws Exception {
		// The payload names the signed-in account's id, with the title Your Data.
		Intent folders = new Intent(RuntimeEnvironment.getApplication(), AccountObjectPickerActivity.class)
				.putExtra("payload", "{\"id\":\"" + signIn() + "\",\"title\":\"Your Data\"}");
		AccountObjectPickerActivity picker = Robolectric.buildActivity(AccountObjectPickerActivity.class, folders).setup().get();
		settle();
		shadowOf(picker).clickMenuItem(R.id.additem);
		PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the folder item, as a tap would call it.
		shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(R.id.folder));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK follows the name field: disabled while it is empty, enabled once text is typed,
		// disabled again when it is cleared.
		assertFalse(ok.isEnabled());
		TextView name = dialog.findViewById(R.id.title);
		name.setText("Trips");
		assertTrue(ok.isEnabled());
		name.setText("");
		assertFalse(ok.isEnabled());
	}
}
