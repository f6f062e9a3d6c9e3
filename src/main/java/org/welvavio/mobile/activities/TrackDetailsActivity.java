/*
 * Shows one track's title, location and last update time, and turns toolbar items, tagged buttons
 * and dialog choices into action strings for the presenter. The presenter pushes data in through
 * the view callbacks and sends a bit mask to updateMenuActions that decides which of share, show,
 * hide and the open button are visible. The mask is stored so that a toolbar menu created after
 * the call still gets the latest state. Cancelling the list-picker dialog dispatches the
 * export-finish action.
 */
package org.welvavio.mobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.TrackDetailsPresenter;

public class TrackDetailsActivity extends ExportActivity<TrackDetailsPresenter> implements TrackDetailsPresenter.View {

	/**
	 * Each mapped id dispatches its action with no payload and 0 as the third argument.
	 */
	private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();

	static {
		MENU_TO_ACTION.put(R.id.open_button, "track/center");
		MENU_TO_ACTION.put(R.id.share, "track/share");
		MENU_TO_ACTION.put(R.id.show, "track/show");
		MENU_TO_ACTION.put(R.id.hide, "track/hide");
	}

	private Menu toolbarMenu;
	/**
	 * Last mask received from the presenter, kept so onCreateOptionsMenu can apply it; it is 0
	 * until the first call, which hides every flagged item.
	 */
	private int enabledActions;

	public TrackDetailsActivity() {
		super(R.layout.activity_track_details);
	}

	@Override
	protected TrackDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
		return TrackDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The open button stays hidden until a mask with the ACTIONS_OPEN bit arrives.
		findViewById(R.id.open_button).setVisibility(View.GONE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_track_details, menu);
		this.toolbarMenu = menu;
		updateMenuActions(enabledActions);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// The toolbar's up arrow behaves like the back button.
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (MENU_TO_ACTION.get(id) != null) {
			presenter.dispatchAction(MENU_TO_ACTION.get(id), null, 0);
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void setTrackText(String desc) {
		TextView trackText = findViewById(R.id.track_title);
		// A null or empty title is replaced by an italic placeholder spanning the whole text.
		if (desc != null && desc.length() != 0) {
			trackText.setText(desc);
		} else {
			SpannableString string = new SpannableString("Unnamed track");
			string.setSpan(new StyleSpan(Typeface.ITALIC), 0, string.length(), 0);
			trackText.setText(string);
		}
	}

	@Override
	public void setLocation(String text) {
		TextView linkView = findViewById(R.id.link);
		// A null text still sets "Location: null", but the view is hidden, so nothing shows.
		linkView.setText("Location: " + text);
		linkView.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTimes(Long updateTime) {
		TextView textView = findViewById(R.id.update_times);
		textView.setText(Formatting.fullTimeAutoYear(updateTime));
	}

	@Override
	public void showListPickerDialog(String menuDescription, final List<AppMenuItem> menuItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(menuDescription)
				.setAdapter(new ListPickerAdapter(this, menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into menuItems, the same list the adapter was built
						// from, so positions line up.
						AppMenuItem item = menuItems.get(which);
						presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
					}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling tells the presenter the export flow has ended without a
						// choice.
						dispatchExportFinish();
					}});
		builder.create().show();
	}

	@Override
	protected void dispatchExportFinish() {
		presenter.dispatchAction("track/export/finish", null, 0);
	}

	@Override
	protected String getExportType() {
		return "Track";
	}

	public void onButtonClick(View button) {
		// Any button routed here must carry a tag under R.id.action; the button's own id goes
		// along as the third argument.
		String action = button.getTag(R.id.action).toString();
		presenter.dispatchAction(action, null, button.getId());
	}

	@Override
	public void launchSharing(String subject, String bodyText) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// FLAG_ACTIVITY_NEW_DOCUMENT makes the chosen share target open in its own task.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		startActivity(Intent.createChooser(sendIntent, "Share track"));
	}

	@Override
	public void updateMenuActions(int actionSelector) {
		// Stored before the menu check so a menu created later applies the same mask.
		enabledActions = actionSelector;
		if (toolbarMenu != null) {
			// For example, 10 (ACTIONS_SHARE | ACTIONS_SHOW) shows share and show, and hides hide
			// and the open button.
			toolbarMenu.findItem(R.id.share).setVisible((actionSelector & TrackDetailsPresenter.ACTIONS_SHARE) > 0);
			toolbarMenu.findItem(R.id.show).setVisible((actionSelector & TrackDetailsPresenter.ACTIONS_SHOW) > 0);
			toolbarMenu.findItem(R.id.hide).setVisible((actionSelector & TrackDetailsPresenter.ACTIONS_HIDE) > 0);
		}
		// The open button is part of the layout, not the menu, so it is updated even while the
		// menu is absent.
		findViewById(R.id.open_button).setVisibility((actionSelector & TrackDetailsPresenter.ACTIONS_OPEN) > 0 ? View.VISIBLE : View.GONE);
	}
}
