/*
 * Shows the details of one geo image and turns the presenter's action bitmask into visible toolbar
 * items and an open button. The presenter may report actions before the options menu exists, so
 * the mask is stored in enabledActions and reapplied when the menu is built. Toolbar choices are
 * looked up in MENU_TO_ACTION and dispatched with a null payload and id 0. Button clicks dispatch
 * the view's action tag with the view id.
 */
package org.welvavio.mobile.activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.GeoImageDetailsPresenter;

public class GeoImageDetailsActivity extends PresenterActivity<GeoImageDetailsPresenter> implements GeoImageDetailsPresenter.View {

    private Menu toolbarMenu;
    /**
     * Last bitmask passed to updateMenuActions, kept so onCreateOptionsMenu can apply it to a menu
     * that is created later.
     */
    private int enabledActions;
    /**
     * Static map from menu item id to presenter action string, filled once in the static block
     * below.
     */
    private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();

    static {
        MENU_TO_ACTION.put(R.id.download, "geo-image/download");
        MENU_TO_ACTION.put(R.id.delete, "geo-image/delete");
        MENU_TO_ACTION.put(R.id.sync, "geo-image/sync");
        MENU_TO_ACTION.put(R.id.open_button, "geo-image/open");
    }

    public GeoImageDetailsActivity() {
        super(R.layout.activity_geo_image_details);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //the open button stays hidden until updateMenuActions enables it
        findViewById(R.id.open_button).setVisibility(View.GONE);
    }


    /**
     * The button's tag under R.id.action holds the action name; the clicked view's id is passed as
     * the third argument.
     */
    public void onButtonClick(View view) {
        Object action = view.getTag(R.id.action);
        presenter.dispatchAction(action.toString(), null, view.getId());
    }

    @Override
    public void updateMenuActions(int actions) {
        enabledActions = actions;
        // Until onCreateOptionsMenu runs the menu is null and only the stored mask changes.
        // Example: a mask with only the ACTIONS_SYNC bit set shows sync and hides download and
        // delete, since each test is (flag & mask) > 0.
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.download).setVisible((GeoImageDetailsPresenter.ACTIONS_DOWNLOAD & enabledActions) > 0);
            toolbarMenu.findItem(R.id.delete).setVisible((GeoImageDetailsPresenter.ACTIONS_DELETE & enabledActions) > 0);
            toolbarMenu.findItem(R.id.sync).setVisible((GeoImageDetailsPresenter.ACTIONS_SYNC & enabledActions) > 0);
        }
        // The open button lives in the layout rather than the menu, so it is updated whether or
        // not the menu exists yet.
        findViewById(R.id.open_button).setVisibility((GeoImageDetailsPresenter.ACTIONS_OPEN & enabledActions) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected GeoImageDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return GeoImageDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_geo_image_details, menu);
        toolbarMenu = menu;
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids not in the map give null and fall through to the default handling.
        String action = MENU_TO_ACTION.get(id);
        if (action != null) {
            presenter.dispatchAction(action, null, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setGeoImageText(String name, String downloadableSize, String offlineSize) {
        ((TextView) findViewById(R.id.geo_image_title)).setText(name);
        ((TextView) findViewById(R.id.downloadable_size)).setText(downloadableSize);
        ((TextView) findViewById(R.id.offline)).setText(offlineSize);
    }



    @Override
    public void indicateSyncProgress(boolean sync) {
        int id = sync ? R.layout.iv_sync_image_view : 0;
        animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, id);
    }
}
