/*
 * Shows a map's details (name, comments, owner, permission, link and times) and turns the
 * presenter's action bitmask into toolbar items plus open and QR buttons. As in the other detail
 * screens, the mask is stored until the options menu exists and reapplied when it is built. Delete
 * goes through a confirmation, while share and sync dispatch straight from MENU_TO_ACTION. The
 * presenter also drives navigation back to MainActivity with an open-map intent, the system share
 * chooser, and a list-picker dialog whose choices dispatch each item's action and payload.
 */
package org.welvavio.mobile.activities;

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

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.MapDetailsPresenter;

public class MapDetailsActivity extends PresenterActivity<MapDetailsPresenter> implements MapDetailsPresenter.View {

    private Menu toolbarMenu;
    /**
     * Last bitmask from the presenter, reapplied by onCreateOptionsMenu once the menu exists.
     */
    private int enabledActions;
    private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();
    static {
        MENU_TO_ACTION.put(R.id.delete, "map/delete");
        MENU_TO_ACTION.put(R.id.share, "map/share");
        MENU_TO_ACTION.put(R.id.sync, "map/sync");
    }

    public MapDetailsActivity() {
        super(R.layout.activity_map_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both buttons stay hidden until updateMenuActions reveals them according to the mask.
        findViewById(R.id.open_button).setVisibility(View.GONE);
        findViewById(R.id.qr_button).setVisibility(View.GONE);
    }

    public void onButtonClick(View view) {
        // The action name comes from the button's R.id.action tag; the view id is passed along as
        // the third argument.
        Object action = view.getTag(R.id.action);
        presenter.dispatchAction(action.toString(), null, view.getId());
    }

    @Override
    public void gotoMap(String mapId) {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it, including this one, are finished.
        Intent intent = new Intent(MapDetailsActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "map/open");
        // The id is wrapped in double quotes so the payload is a JSON string literal: mapId abc
        // becomes "abc".
        intent.putExtra("payload", "\"" + mapId +  "\"");
        startActivity(intent);
    }

    @Override
    public void launchSharing(String title, String url) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own document task rather than
        // inside this one.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sendIntent, "Share map"));
    }

    @Override
    public void updateMenuActions(int actions) {
        enabledActions = actions;
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.share).setVisible((MapDetailsPresenter.ACTIONS_SHARE & enabledActions) > 0);
            toolbarMenu.findItem(R.id.delete).setVisible((MapDetailsPresenter.ACTIONS_DELETE & enabledActions) > 0);
            toolbarMenu.findItem(R.id.sync).setVisible((MapDetailsPresenter.ACTIONS_SYNC & enabledActions) > 0);
        }
        // The open and QR buttons are layout views, so they are updated even while the menu is
        // still null.
        findViewById(R.id.open_button).setVisibility((MapDetailsPresenter.ACTIONS_OPEN & enabledActions) > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.qr_button).setVisibility((MapDetailsPresenter.ACTIONS_QR & enabledActions) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected MapDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return MapDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_map_details, menu);
        toolbarMenu = menu;
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String action = MENU_TO_ACTION.get(id);
        // Delete is checked first and routed through showConfirm with the map/delete action rather
        // than dispatched at once.
        if (id == R.id.delete) {
            showConfirm("Delete this map?", "map/delete", null);
            return true;
        } else if (action != null) {
            presenter.dispatchAction(action, null, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setMapText(String name, String comments) {
        TextView textView = findViewById(R.id.map_title);
        // A null or empty name shows "Unnamed map" in italics across its whole length.
        if (name == null || name.length() == 0) {
            SpannableString spannableString = new SpannableString("Unnamed map");
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
            textView.setText(spannableString);
        } else {
            textView.setText(name);
        }
        textView = findViewById(R.id.comments);
        textView.setText(comments);
        // The comments view is hidden when comments are null or empty.
        textView.setVisibility((comments == null || comments.length() == 0) ? View.GONE : View.VISIBLE);

    }

    @Override
    public void setOwner(String owner) {
        TextView textView = findViewById(R.id.account);
        textView.setText(owner);
        // Only null hides the value and its label; an empty string keeps both visible.
        int visibility = owner == null ? View.GONE : View.VISIBLE;
        textView.setVisibility(visibility);
        findViewById(R.id.account_label).setVisibility(visibility);
    }

    @Override
    public void setPermission(String permission) {
        TextView textView = findViewById(R.id.permission);
        textView.setText(permission);
        int visibility = permission == null ? View.GONE : View.VISIBLE;
        textView.setVisibility(visibility);
        findViewById(R.id.permission_label).setVisibility(visibility);
    }

    @Override
    public void setLocation(String location) {
        TextView textView = findViewById(R.id.link);
        textView.setText(location);
        int visibility = location == null ? View.GONE : View.VISIBLE;
        textView.setVisibility(visibility);
        findViewById(R.id.link_label).setVisibility(visibility);
    }

    @Override
    public void setTimes(Long updateTime, Long syncTime) {
        ((TextView) findViewById(R.id.update_times)).setText(Formatting.fullTimeAutoYear(updateTime));
        ((TextView) findViewById(R.id.sync_time)).setText(syncTime != null ? Formatting.fullTimeAutoYear(syncTime) : "Never");
    }

    @Override
    public void indicateSyncProgress(boolean sync) {
        int id = sync ? R.layout.iv_sync_image_view : 0;
        animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, id);
    }

    @Override
    public void showListPickerDialog(String title, final List<AppMenuItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setAdapter(new ListPickerAdapter(this, items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the same items list given to the adapter, so the
                        // tapped row's action and payload are dispatched.
                        AppMenuItem appMenuItem = items.get(which);
                        presenter.dispatchAction(appMenuItem.getAction(), appMenuItem.getPayload(), 0);
                    }
                })
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
