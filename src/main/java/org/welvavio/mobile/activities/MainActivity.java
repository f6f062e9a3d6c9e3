/*
 * Hosts the app's main screen: a WebView that renders the map page, plus a navigation drawer whose
 * items are rebuilt from account and map state. onCreate injects the services, builds the support
 * modules and reads the login state; only once logged in does afterBootChecks create the WebView,
 * assign openMapCallback, subscribe to map-id and settings events and open the startup map. Native
 * code calls into the page through runInWebView and evaluateInWebView, and the page calls back
 * through MainWebViewShim, registered as "AppDispatch", whose methods hop onto the UI thread. Map
 * switches follow one path: a service call on a background thread updates openMapOptionsService,
 * then openMapCallback resolves the map URL against localUrl and loads it. The loading state in
 * isLoadingMap and mapLoadingDialog lasts until the page reports mapLoaded. Dialogs share
 * inputDialogView and folderSelectList, so at most one input dialog at a time can use them.
 */
package org.welvavio.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.WebviewException;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectIdChangeEvent;
import org.welvavio.common.model.FolderItem;
import org.welvavio.common.model.Permission;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.AndroidNetworkInformation;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.CTWebViewClient;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.AppMenuItemAdapter;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.adapters.FolderAdapter;
import org.welvavio.mobile.adapters.MenuItemListAdapter;
import org.welvavio.mobile.adapters.SimpleDropdownAdapter;
import org.welvavio.mobile.adapters.SimpleOption;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.model.OpenMapOptions;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.service.AppService;
import org.welvavio.mobile.service.FolderItemService;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.service.MediaService;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.mobile.service.SettingsService;
import org.welvavio.mobile.support.ActivitySupport;
import org.welvavio.mobile.support.EmailSupport;
import org.welvavio.mobile.support.ExportSupport;
import org.welvavio.mobile.support.LinkSupport;
import org.welvavio.mobile.support.LocationSupport;
import org.welvavio.mobile.support.MediaSupport;
import org.welvavio.mobile.support.SyncSupport;
import org.welvavio.mobile.support.WebViewShim;
import org.welvavio.mobile.viewmodel.DetailedFolderItemViewModel;
import org.welvavio.mobile.viewmodel.FolderItemViewModel;

/**
 * The main map view for Navigator. In two parts, this is:
 *  1. A menu for opening/changing maps, adding saved items, and getting tracks
 *  2. A viewer/web interface to the map
 */
public class MainActivity extends SupportActivity {

    /**
     * Boolean extra read by onNewIntent; when true the page is reloaded before the new intent's
     * actions and links are handled.
     */
    public static final String EXTRA_INTENT_SHOULD_RELOAD = "should_reload";

    public static final int LOCATION_NOTIFICATION_REQUEST_CODE = 2;

    // Main menu
    private RecyclerView navMenuRecyclerView;
    /**
     * Renders the flattened drawer list built by updateMainNav; the nav view's insets listener
     * also hands it the current safe insets.
     */
    private MenuItemListAdapter navMenuListAdapter;
    /**
     * Static, so the measured drawer width outlives a single activity instance; 0 means "not
     * measured yet", and once set the drawer width is this value plus the left inset.
     */
    private static int defaultNavViewWidth;
    /**
     * True while the drawer is open. showMainNav, the drawer listener and hideMainNav keep it
     * current; hideMainNav only closes the drawer (and may prompt for a rating) when it is true,
     * and mapNotifyCanCreate rebuilds the menu only then.
     */
    private boolean mainNavShown;
    /**
     * Folder rows for the open save or bookmark dialog, each a 3-string row from the service, of
     * which only column 0 (the folder id) is read; spinner position i maps to row i. Null means no
     * list has loaded, and OK handlers then pass a null folder id.
     */
    private String[][] folderSelectList;

    // Web view
    private WebView webView;
    /**
     * Pending file-chooser callback from the page; set by onShowFileChooser and answered then
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> importCallback;
    /**
     * Request code for the content picker started by onShowFileChooser; onActivityResult routes
     * only this code with a pending callback to the page.
     */
    public static final int IMPORT_GET_FILE_CODE = 1;
    /**
     * Base URI from the application; map page paths from openMapOptionsService are resolved
     * against it with java.net.URI.resolve before loading.
     */
    private URI localUrl;

    // Web interface
    MobileSettingsProvider settings;

    // Services
    private AccountObjectsService accountObjectsService;
    private AccountService accountService;
    private AppService appService;
    private FolderItemService folderItemService;
    private GpsService gpsService;
    private MediaService mediaService;
    private OpenMapOptionsService openMapOptionsService;
    private SettingsService settingsService;
    /**
     * Kept as the concrete Android type because the activity also forces offline mode and
     * registers change listeners on it.
     */
    private AndroidNetworkInformation networkInformation;

    // Service support
    private final ActivitySupport support = new ActivitySupport(this);
    /**
     * The support modules from here down are created in setupSupportComponents and stay null
     * before it runs, which is why onResume and onPause check locationSupport for null.
     */
    private MediaSupport mediaSupport;
    private LinkSupport linkSupport;
    private LocationSupport locationSupport;
    private EmailSupport emailSupport;
    private ExportSupport exportSupport;
    /**
     * Subscription id from settingsService, removed in clearEvents when the activity is destroyed.
     */
    private String settingsChangedSubscriptionId;
    /**
     * Shared "load the currently chosen map" action, assigned in setupUIAndListeners and run after
     * every background call that changes the open map (startup, open, close, create, bookmark,
     * deletion); it stays null until the logged-in setup has run.
     */
    private Action openMapCallback;
    /**
     * Subscription id for map-id change events, created with openMapCallback and removed in
     * clearEvents.
     */
    private String mapIdChangeSubscriptionId;
    /**
     * True from the moment a map URL load or reload starts until mapDidLoad runs; while true, id
     * changes trigger a full URL load instead of a call into the page, and closing or resetting
     * the map ends the loading state first.
     */
    private boolean isLoadingMap;
    /**
     * Set from the account service by setLoginState; gates the logged-in setup, the
     * upstream-server prompt and network-change handling.
     */
    private boolean isLoggedIn;
    /**
     * True between onResume and onPause; network change notifications are ignored while false and
     * caught up in onResume.
     */
    private boolean isVisible;
    /**
     * Suppresses exactly one login launch: set when the login screen is started so the onResume
     * that follows its return does not start it again.
     */
    private boolean ignoreNextLoginCheck;
    /**
     * Last tile-request availability pushed to the page; starts false, so the first check that
     * finds the network usable triggers a switch to online mode.
     */
    private boolean oldCanMakeTileRequest;
    /**
     * Mirror of the network's satellite state, refreshed in handleNetworkInformationChange.
     */
    private boolean isSatellite;

    /**
     * Empty insets built once and reused when neither the listener nor the decor view can supply
     * real insets.
     */
    private WindowInsetsCompat cachedInsets = null;

    // Disposables for rx-java observables
    private final CompositeDisposable asyncTaskSubscriptions = new CompositeDisposable();
    /**
     * Id of the list-changed subscription, non-null only between onStart and onStop.
     */
    private String listChangedSubscriptionId;

    // Used to get activity results
    private final ActivityResultLauncher<Intent> loginActivityLauncher;
    /**
     * Launchers are created in the constructor because androidx only accepts
     * registerForActivityResult before the activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<Intent> accountObjectsActivityLauncher;
    private final ActivityResultLauncher<Intent> qrScannerActivityLauncher;

    private Typeface defaultTitleTypeface = null;

    /**
     * Result code a login screen can return to signal failure; with RESULT_OK being -1 and
     * RESULT_CANCELED 0, the value 2 is distinct from both.
     */
    public static final int RESULT_ERROR = 2;


    /**
     * Passes the layout to SupportActivity and registers the three result launchers up front, each
     * routing its ActivityResult to the matching handle method.
     */
    public MainActivity() {
        super(R.layout.activity_main);
        Log.i(getClass().getSimpleName(), "MainActivity constructor");

        loginActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleLoginReturn
        );

        accountObjectsActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleAccountObjectsReturn
        );

        qrScannerActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleQrScannerReturn
        );

    }

    /** Performs a series of setup steps for each part of Navigator:
     * 1) Preliminary setup (e.g. set layout view, default style, non-account related UI)
     * 2) Setup of app services
     * 3) Setup of supporting modules (e.g. location support, media support, etc.)
     * 4) Setup of login state and prompt about an outdated upstream server
     * 5) If logged in, then set up the map viewer and its listeners and open the startup map **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated from the layout pick it up.
        setTheme(R.style.MainActivityTheme);
        super.onCreate(savedInstanceState);
        Log.i(getClass().getSimpleName(), "MainActivity onCreate");
        // The order is required: services must exist before the support modules that wrap them,
        // and setLoginState must run before the upstream prompt and afterBootChecks, which both
        // read isLoggedIn.
        setupBaseUI();
        setupAppServices();
        setupSupportComponents();
        setLoginState();
        checkAndPromptUpstreamServer();
        afterBootChecks();
        // Cached here for the dialog title inputs, which show the soft keyboard through it.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onStart() {
        // starting to become visible
        super.onStart();
        // Subscribes only once per start, keeping the returned id so onStop can unsubscribe.
        if(listChangedSubscriptionId == null) {
            listChangedSubscriptionId = accountObjectsService.subscribeToListChangedEvents((eventObject) -> {
                // On the UI thread, after the open map's id change that was queued there first.
                runOnUiThread(this::closeMapIfDeleted);
            }).getString("id");
        }
        // Also checks on every start, since a map deleted while the activity was stopped raised no
        // event here.
        closeMapIfDeleted();
    }

    @Override
    protected void onResume() {
        // Order matters: isVisible is set before the network check so later change notifications
        // are honoured, and checkAndStartLogin may hand the screen to the login activity.
        Log.i(getClass().getSimpleName(), "MainActivity Active");
        isVisible = true;
        checkAndStartLogin();
        if (locationSupport != null) {
            locationSupport.subscribeToLocationEvents();
        }
        // Reapplies the user agent on each resume since RuntimeProperties may have changed it
        // while another screen was in front.
        setUserAgent(RuntimeProperties.getUserAgent());
        // Catches up on network changes that happened while the listener ignored them because the
        // activity was not visible.
        handleNetworkInformationChange();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(getClass().getSimpleName(), "MainActivity No Longer Active");
        // Cleared before location subscriptions are dropped so network notifications arriving from
        // now on are ignored.
        isVisible = false;
        if (locationSupport != null) {
            locationSupport.clearLocationSubscriptions();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // clear disposes pending page evaluations such as the tile-viewer payload but leaves the
        // CompositeDisposable usable for the next start, unlike dispose.
        asyncTaskSubscriptions.clear();
        if(listChangedSubscriptionId != null) {
            accountObjectsService.unsubscribe(listChangedSubscriptionId);
            listChangedSubscriptionId = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the map-id and settings subscriptions made during the logged-in setup.
        clearEvents();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.i(getClass().getSimpleName(), "onNewIntent");
        // A reload request is applied first, then the intent is treated both as an account-objects
        // action and as an app link; each handler ignores intents that are not its kind.
        if(newIntent.getBooleanExtra(EXTRA_INTENT_SHOULD_RELOAD, false)) {
            reloadMap();
        }
        this.handleAccountObjectsReturn(newIntent);
        this.handleAppLinkFromIntent(newIntent);
    }

    // Handle auxiliary returned activities (e.g. import file)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // The WebView expects every file-chooser callback to be answered exactly once, so the
        // callback is always answered and then cleared; results with other request codes fall
        // through to the base class.
        if (requestCode == IMPORT_GET_FILE_CODE && importCallback != null) {
            // Any result other than RESULT_OK hands null to the chooser callback, which
            // counts as a cancel.
            if(resultCode == Activity.RESULT_OK) {
                importCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else {
                importCallback.onReceiveValue(null);
            }
            importCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // If the user clicks the back button, then see which sidebar or menu is visible,
    // and dismiss it. Otherwise fall back to the default back behavior.
    @Override
    public void onBackPressed() {
        // Order of dismissal: the drawer first, then any menu the page has open, and only then the
        // default back action.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            hideMainNav(null);
        } else if(this.webView != null){
            // evaluateJavascript returns the page's value JSON-encoded, so a true result arrives
            // as the string "true"; null, "null" or "false" means nothing was closed and back
            // proceeds normally.
            webView.evaluateJavascript(
                "page.ui.hideMenuIfVisible();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String didCloseMenu) {
                        if(didCloseMenu == null || !didCloseMenu.equalsIgnoreCase("true")) {
                            MainActivity.super.onBackPressed();
                        }
                    }
                });
        } else {
            super.onBackPressed();
        }
    }

    // Setup main nav option menu
    private MenuItem addMapItemMenuItem = null;
    /**
     * Write permission reported by the page; it may arrive before the options menu exists, so
     * updateAddItemButton applies it once the menu item is found.
     */
    private boolean canWriteMap = true;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the add-item entry so later write-permission changes can enable or disable it.
        getMenuInflater().inflate(R.menu.menu_main_actions, menu);
        this.addMapItemMenuItem = menu.findItem(R.id.addItemIcon);
        updateAddItemButton();
        return true;
    }

    // Handle main menu selections:
    //  - Search
    //  - Measure (switch to map measure dialog)
    //  - Add map item
    //  - Map items list
    //  - Layers
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The home button opens the drawer; the remaining icons forward to topbar functions in
            // the page through runInWebView.
            showMainNav();
            return false;
        } else if(item.getItemId() == R.id.searchIcon) {
            runInWebView("topbar.showSearchDialog()");
            return true;
        } else if(item.getItemId() == R.id.wrenchIcon) {
            runInWebView("topbar.showMeasureDialog()");
            return true;
        } else if(item.getItemId() == R.id.addItemIcon) {
            runInWebView("topbar.addMapItem()");
            return true;
        } else if(item.getItemId() == R.id.listIcon) {
            runInWebView("topbar.openMapItems()");
            return true;
        } else if(item.getItemId() == R.id.layersIcon) {
            runInWebView("topbar.openLayers()");
            return true;
        }

        // Unmatched items go to the base class so its own menu handling still works.
        return super.onOptionsItemSelected(item);
    }

    /** -----------------
     * Activity Launchers Related To The Map View
     * ------------------ **/
    private void handleLoginReturn(ActivityResult result) {
        // After a successful login the state is re-read and the logged-in setup runs, building the
        // map viewer and opening the startup map.
        if(result.getResultCode() == Activity.RESULT_OK) {
            setLoginState();
            afterBootChecks();

            // Reset explicit offline state in case the login state changed
            networkInformation.setOfflineForced(false);
        } else if(result.getResultCode() == RESULT_ERROR) {
            // An error clears the one-shot guard, so the next onResume launches the login screen
            // again if the user is still logged out.
            ignoreNextLoginCheck = false;
            setLoginState();
        } else {
            // Any other result, such as the user backing out of login, is treated like pressing
            // back on this screen.
            super.onBackPressed();
        }
    }

    /**
     * Cancelled results and results without data are ignored; everything else goes through the
     * same intent dispatch used by onNewIntent.
     */
    private void handleAccountObjectsReturn(ActivityResult result) {
        Intent intent = result.getData();
        if(result.getResultCode() != Activity.RESULT_CANCELED && intent != null) {
            handleAccountObjectsReturn(intent);
        }
    }

    /**
     * Intents with an action are dispatched on it using the "folder_item" extra; unknown actions
     * do nothing. Intents without an action are only handled when their "action" extra is
     * "map/open".
     */
    private void handleAccountObjectsReturn(@NonNull Intent intent) {
        if (intent.getAction() != null) {
            FolderItemViewModel folderItem = intent.getParcelableExtra("folder_item");
            switch(intent.getAction()) {
                case IntentActions.OPEN_MAP:
                    openMap(folderItem);
                    break;
                case IntentActions.BOOKMARK_CREATE:
                    showNewBookmarkDialogForAccount(folderItem);
                    break;
                case IntentActions.OPEN_TRACK:
                    showTrackOnMap(folderItem);
                    break;
                case IntentActions.OPEN_GEO_IMAGE:
                    // The detailed item carries the geo-image JSON that is passed straight into
                    // the page; a null result skips the call.
                    DetailedFolderItemViewModel detailedFolderItem = (DetailedFolderItemViewModel) folderItemService.getDetailedFolderItem(folderItem);
                    if(detailedFolderItem != null) {
                        runInWebView("showGeoImage(" + detailedFolderItem.getGeoImageJSON() + ")");
                    }
                    break;
            }
        } else if ("map/open".equals(intent.getStringExtra("action"))) {
            // The presenter screens (map details) name the map in their extras, its id a JSON string.
            String mapId = intent.getStringExtra("payload").replace("\"", "");
            openMap(new FolderItemViewModel(FolderItem.Type.CollaborativeMap, null, mapId, null));
        }
    }

    /**
     * A scan result carries a JSON payload with scheme, server, fragment and a segments array; it
     * is turned into the same pieces handleAppLinkFromIntent derives from a URI and routed through
     * handleAppLink.
     */
    private void handleQrScannerReturn(ActivityResult result) {
        Intent intent = result.getData();
        if(result.getResultCode() != Activity.RESULT_CANCELED && intent != null) {
            if(IntentActions.QR_SCAN_RESULT.equals(intent.getAction())) {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(intent.getStringExtra("payload"));
                IJSONArray segments = payload.getJSONArray("segments");
                List<String> pathSegments = new ArrayList<>();
                for(int i = 0; i < segments.size(); i++) {
                    pathSegments.add(segments.getString(i));
                }
                // Scheme and server are lower-cased, as for links arriving by intent; a missing
                // value becomes an empty string.
                handleAppLink(payload.getString("scheme", "").toLowerCase(),
                             payload.getString("server", "").toLowerCase(),
                             pathSegments,
                             payload.getString("fragment", ""));
            }
        }
    }

    // Sets up supporting modules for Navigator
    private void setupSupportComponents() {
        // Media callbacks are posted to the UI thread before touching the page, because WebView
        // calls belong on the UI thread.
        mediaSupport = new MediaSupport(mediaService, support, this, this, support.metrics());
        mediaSupport.onCancel(() -> {
            this.runOnUiThread(() -> runInWebView("cancelCaptureMedia()"));
        });
        mediaSupport.onCaptureResult(response -> {
            this.runOnUiThread(() -> runInWebView("handleCaptureMediaResults("+response.toString()+")"));
        });
        locationSupport = new LocationSupport(gpsService, this.support, this);
        // Subscribes right away; onResume subscribes again and onPause clears, so the subscription
        // follows visibility afterwards.
        locationSupport.subscribeToLocationEvents();

        // Link handling gets runInWebView so it can drive the page directly.
        linkSupport = new LinkSupport(appService, this.support, this::runInWebView);

        // The three strings are the share chooser texts; handleExportResult is called with whether
        // the export went through.
        exportSupport = new ExportSupport("Share Map Items", "Exported Map Items", "View my exported Map Items!",
                this, this, support.metrics(), this::handleExportResult);
        emailSupport = new EmailSupport(appService, support);
    }

    // Check if logging in is required to get started (isLoggedIn = false)
    private void setLoginState() {
        // On failure isLoggedIn keeps its previous value (false on first start) and a modal
        // reports the error, so the logged-in setup does not run.
        try {
            IJSONObject loginState = this.accountService.checkLoginAtAppStart();
            isLoggedIn = loginState.getBoolean("isLoggedIn");
        } catch(HandlerStatusException exc) {
            Log.i(getClass().getSimpleName(), "Error getting login state: " + exc.getMessage());
            support.showModal("Error starting app: " + exc.getMessage());
        }
    }

    // Start the login activity if the user isn't logged in
    private boolean checkAndStartLogin() {
        // Two-step guard: when logged out, the first resume launches login and sets
        // ignoreNextLoginCheck; the resume after login returns takes the else branch and clears
        // it, so login is not relaunched. A RESULT_ERROR return clears it early so the next resume
        // does relaunch.
        boolean didStartLogin = false;
        if (!isLoggedIn && !ignoreNextLoginCheck) {
            Intent startLoginNavigation = new Intent(this, LoginActivity.class);
            loginActivityLauncher.launch(startLoginNavigation);
            overridePendingTransition(R.anim.slide_in_bottom, 0);
            didStartLogin = true;
            ignoreNextLoginCheck = true;
        } else {
            ignoreNextLoginCheck = false;
        }
        return didStartLogin;
    }

    /**
     * Only asks the service when logged in. The second action given to showConfirm re-runs this
     * check, so the prompt returns for as long as the service keeps answering shouldShowPrompt
     * true.
     */
    private boolean checkAndPromptUpstreamServer() {
        boolean didShowPrompt = false;
        try {
            if (isLoggedIn && this.appService.shouldShowRenewLoginPrompt().getBoolean("shouldShowPrompt")) {
                support.showConfirm(
                        null,
                        "You are currently synced to an old version of the app. Sign " +
                            "out and log in again to be able to access links and QR codes from maps.example",
                        "Sign out",
                        () -> startActivity(new Intent(this, AccountDetailsActivity.class)),
                        this::checkAndPromptUpstreamServer
                );
                didShowPrompt = true;
            }
        } catch(HandlerStatusException exc) {
            support.showModal("Can't start app: " + exc.getMessage());
        }
        return didShowPrompt;
    }

    // View building helper
    private void afterBootChecks() {
        // Does nothing when logged out; handleLoginReturn calls it again after a successful login.
        if (isLoggedIn) {
            if (locationSupport != null) {
                // When a track is recovered, the intent that launched the activity is replayed as
                // an app link so a link that arrived during startup is still handled.
                locationSupport.setOnRecoverTrackEvent(() -> {
                    handleAppLinkFromIntent(getIntent());
                });
            }
            // The viewer setup must precede opening the startup map because it assigns
            // openMapCallback, which the startup map load runs.
            setupUIAndListeners();
            openStartupMap();
        }
    }

    // Initializes the MainActivity's underlying UI logic (e.g. map viewer, rating, listening for map updates)
    private void setupUIAndListeners() {
        // Setup map view behavior
        setupMapViewerUI();  // Run first because some other methods rely on setup actions

        // Setup sidebar view events
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Sets up in this order: drawer listener, review manager, base URL, openMapCallback, then
        // the map-id and settings subscriptions. The drawer listener switches the status bar to
        // light icons while the drawer is open and back to dark icons on close.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
                mainNavShown = true;
                // Opening the drawer by swipe also refreshes the menu, not just showMainNav.
                updateMainNav();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mainNavShown = false;
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Created here, so initializeAppRatingPrompt returns early until the logged-in setup has
        // run.
        reviewManager = ReviewManagerFactory.create(this);

        this.localUrl = ((CTApplication)this.getApplication()).getApp().getLocalUrl();

        // Resolves the chosen map's relative URL against localUrl and loads it. The loading dialog
        // appears only when the URL differs from the page already shown and no dialog is up; its
        // cancel action closes the map. The load, the open flag and isLoadingMap happen in every
        // case.
        openMapCallback = () -> {
            URI url = localUrl.resolve(openMapOptionsService.getOpenMapOptions().getUrl());
            String urlString = url.toString();
            if (!Objects.equals(webView.getUrl(), urlString)) {
                if(mapLoadingDialog == null) {
                    support.metrics().log("Open map " + urlString);
                    mapLoadingDialog = support.showLoading(this::closeMap);
                }
            }
            isLoadingMap = true;
            openMapOptionsService.setMapOpenFlag();
            loadUrl(url);
        };

        // Follow the open map when its ID changes
        mapIdChangeSubscriptionId = accountObjectsService.subscribeToMapIdChangedEvents(
            (mapIdChangeEvent) -> {
                this.runOnUiThread(() -> {
                    AccountObjectIdChangeEvent idChangeEvent = (AccountObjectIdChangeEvent) mapIdChangeEvent;
                    if(idChangeEvent.oldId.equals(openMapOptionsService.getOpenMapOptions().getId())) {
                        openMapOptionsService.switchToMap(idChangeEvent.newId);
                        if(isLoadingMap) {
                            loadUrl(localUrl.resolve(openMapOptionsService.getOpenMapOptions().getUrl()));
                        } else {
                            runInWebView("changeMapId('" + idChangeEvent.newId + "')");
                        }
                    }
                });
        }).getString("id");

        // Settings changes are replayed into the page on the UI thread.
        settingsChangedSubscriptionId = settingsService.subscribeToSettingsChangedEvents(
            (settingsChangedEvent) ->
                this.runOnUiThread(this::handleSettingsChanged)
        ).getString("id");
    }

    // Initialize backend and local state dependencies
    private void setupAppServices() {
        // Every service comes from the application's injector, so this activity shares instances
        // with the rest of the app.
        MobileApp mobileApp = this.getMobileApp();
        settings = mobileApp.injector.mobileSettingsProvider();
        gpsService = mobileApp.injector.gpsService();
        appService = mobileApp.injector.appService();
        accountService = mobileApp.injector.accountService();
        networkInformation = (AndroidNetworkInformation) mobileApp.injector.networkInformationProvider();
        accountObjectsService = mobileApp.injector.accountObjectsService();
        folderItemService = mobileApp.injector.folderItemService();
        openMapOptionsService = mobileApp.injector.openMapOptionsService();
        mediaService = mobileApp.injector.mediaService();
        settingsService = mobileApp.injector.settingsService();

        // Network changes are ignored unless logged in and visible; onResume runs the same check
        // to catch up.
        networkInformation.addChangeListener(() -> {
            this.runOnUiThread(() -> {
                if (isLoggedIn && this.isVisible) {
                    handleNetworkInformationChange();
                }
            });
        });
    }

    // Setup main map browser properties (e.g. settings, client to handle in-webview changes).
    private void setupMapViewerUI() {
        // Page debugging is enabled only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Falls back to the application context if the WebView cannot be created with the activity
        // context.
        try {
            this.webView = new WebView(this);
        } catch (Resources.NotFoundException ex) {
            this.webView = new WebView(getApplicationContext());
        }

        FrameLayout layout = findViewById(R.id.webviewFrame);
        layout.addView(webView);

        // Insets are returned unconsumed so other views still receive them after the page's CSS
        // variables are updated.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
            updateWebViewInsets(windowInsets);
            return windowInsets;
        });

        // In night mode, force-dark is enabled with the web-theme-only strategy, so darkening
        // comes from the page's own dark theme rather than from the WebView inverting colours.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
        }

        // An HTTP status of 400 or more from the page load is logged and closes the map, which
        // reloads the default view.
        webView.setWebViewClient(new CTWebViewClient(appService, this, statusCode -> {
            if (statusCode >= 400) {
                support.metrics().log("Web finished with error " + statusCode);
                closeMap();
            }
        }));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The page reaches MainWebViewShim as window.AppDispatch.
        webView.addJavascriptInterface(new MainWebViewShim(appService, getApplicationContext()), "AppDispatch");
        // Returning true tells the WebView the app handles the chooser; an earlier pending
        // callback is answered with null (cancel) first so it is not left waiting.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if(importCallback != null) {
                    importCallback.onReceiveValue(null);
                }
                importCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type may be picked; the page decides what it accepts.
                intent.setType("*/*");

                startActivityForResult(intent, IMPORT_GET_FILE_CODE);
                return true;
            }
        });
        setUserAgent(RuntimeProperties.getUserAgent());
    }

    // Setup the left-hand, main view menu UI elements
    private ReviewInfo reviewInfo;
    /**
     * reviewInfo above holds the result of a successful review-flow request until
     * launchAppRatingPrompt consumes it.
     */
    private ReviewManager reviewManager;
    private InputMethodManager inputMethodManager;
    /**
     * Builds the drawer list and its insets handling; runs before login, so nothing here depends
     * on the services.
     */
    private void setupBaseUI() {
        EdgeToEdge.enable(this);
        navMenuRecyclerView = findViewById(R.id.nav_list);
        ImageView gradientProtectionView = findViewById(R.id.gradient_protection_view);

        navMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navMenuRecyclerView.setItemAnimator(null);
        navMenuListAdapter = new MenuItemListAdapter();
        navMenuRecyclerView.setAdapter(navMenuListAdapter);

        // Handle account items list
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.nav_view), (v, windowInsets) -> {

            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());

            // The drawer's own width is unknown until it has been measured, so the first pass
            // posts to run after layout; e.g. a 300 px drawer with a 48 px left cutout inset
            // becomes 348 px wide.
            if(defaultNavViewWidth == 0) {
                v.post(() -> {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    // Checked again inside the posted runnable because several insets passes can
                    // queue posts before the first one runs.
                    if(defaultNavViewWidth == 0) {
                        defaultNavViewWidth = v.getMeasuredWidth();
                    }
                    layoutParams.width = insets.left + defaultNavViewWidth;
                    v.setLayoutParams(layoutParams);
                });

            } else {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = insets.left + defaultNavViewWidth;
                v.setLayoutParams(layoutParams);
            }

            // The gradient behind the status bar is exactly as tall as the top inset.
            ViewGroup.LayoutParams gradientLayoutParams = gradientProtectionView.getLayoutParams();
            gradientLayoutParams.height = insets.top;
            gradientProtectionView.setLayoutParams(gradientLayoutParams);

            // Update the RecyclerView's adapter.
            navMenuListAdapter.setSafeInsets(insets);
            // Setting the adapter again forces the rows to rebind with the new insets.
            navMenuRecyclerView.setAdapter(navMenuListAdapter);

            return windowInsets;
        });
        // Items are matched by menu id; account rows added by updateMainNav have no id but carry
        // an intent, and every click closes the drawer afterwards.
        navMenuListAdapter.setMenuItemClickListener((index, item) -> {
            if(item.getItemId() == R.id.show_details) {
                showDetailsForOpenMap();
            } else if(item.getItemId() == R.id.close_map) {
                closeMap();
            } else if(item.getItemId() == R.id.save_map) {
                showNewMapDialog();
            } else if(item.getItemId() == R.id.clear_map) {
                closeMapCheckDraft(null);
            } else if(item.getItemId() == R.id.scan_code) {
                showQRScanner();
            } else if(item.getItemId() == R.id.download_layers) {
                showTileViewer();
            } else if(item.getItemId() == R.id.settings) {
                showSettings();
            } else if(item.getItemId() == R.id.account) {
                showAccount();
            } else if(item.getItemId() == R.id.help) {
                showHelp();
            } else if(item.getItemId() == Menu.NONE && item.getIntent() != null) {
                showRootFolderForAccount(item.getIntent());
            }
            hideMainNav(null);
        });

        // Hides the action bar title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }


    /**
     * Uses Activity.getDisplay on API 30 and later, and the window manager's default display
     * before that.
     */
    private Display getDisplayCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return this.getDisplay();
        } else {
            return this.getWindowManager().getDefaultDisplay();
        }
    }

    // Helper for handling changes to the DisplaySettings values (apply changes to webview)
    private void handleSettingsChanged() {
        // Display settings are inserted as-is and the two location values as quoted strings,
        // giving applyDisplaySettings(<display>,'<showHeading>','<northReference>').
        MobileSettingsProvider.Location locationSettings = this.settings.getLocation();
        runInWebView("applyDisplaySettings(" + this.settings.getDisplay() + ",'" + locationSettings.getShowHeading() + "','" + locationSettings.getNorthReference() + "')");
    }

    /** -----------------
     * App Links / Routes / Map Links
     * ------------------ **/
    // Link handler routing when the app initializes from a URL/link
    private void handleAppLinkFromIntent(Intent intent) {
        // Only VIEW and SEND intents with a URI (from data, else EXTRA_STREAM) are handled.
        // content and file URIs go to content handling, geo URIs to geo handling sized by the
        // smaller screen side, and all others are split into scheme, server, path segments and
        // fragment for handleAppLink.
        String action = intent.getAction();
        Uri url = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) && url != null) {
            if (url.getScheme().equalsIgnoreCase("content") || url.getScheme().equalsIgnoreCase("file")) {
                linkSupport.handleContentLink(url, getContentResolver());
            } else if (url.getScheme().equals("geo")){
                resetMapView(() -> {
                    linkSupport.handleGeoLink(url.toString(), getMinDeviceResolution());
                });
            } else {
                resetMapView(() -> {
                    // Literal double quotes in the encoded fragment are replaced with %22 before
                    // it moves on.
                    String fragment = url.getEncodedFragment() != null ?
                            url.getEncodedFragment().replaceAll("\"", "%22") :
                            "";
                    String scheme = url.getScheme() != null ? url.getScheme().toLowerCase() : "";
                    String server = url.getAuthority() != null ? url.getAuthority().toLowerCase() : "";
                    List<String> segments = url.getPathSegments();
                    handleAppLink(scheme, server, segments, fragment);
                });
            }
            // The handled intent becomes the activity's intent, so the recover-track handler
            // replays this link rather than the launch intent.
            setIntent(intent);
        }
    }

    /**
     * Routes by the first path segment. /m/abcd/xyz opens map ABCD with auth XYZ; /l/... is a
     * short link resolved first; /map.html closes the map and navigates to the fragment;
     * /group/<id>/signup/<token> joins a team. Anything else opens in the browser. A link with no
     * segments is ignored.
     */
    private void handleAppLink(String scheme, String server, List<String> segments, String fragment) {
        if(segments.size() == 0) { return; }

        String mapId = "";
        String auth = "";
        if("m".equals(segments.get(0))) {
            // formatting for /m/...
            mapId = segments.size() <= 1 ? "" : segments.get(1).toUpperCase();
            mapId = this.linkSupport.ensureOpenAppLinkServer(server, mapId, "view this map");
            if(mapId == null) { return; }
            if(segments.size() > 2) { auth = segments.get(2).toUpperCase(); }
            if(mapId.length() < 4) { return; }
            handleNewBookmarkLink(mapId, auth, fragment);
        } else if("l".equals(segments.get(0))) {
            // formatting for /l/...
            this.linkSupport.handleShortLink(scheme, server, segments, fragment, (parsed) -> {
                // The resolved path loses its leading slash and is split, so "/m/ABCD/X" becomes
                // ["m","ABCD","X"] and goes through this method again.
                this.handleAppLink(scheme, server, Arrays.asList(parsed.getPath().replaceFirst("^/", "").split("/")), parsed.getRawFragment());
            });
        } else if("map.html".equals(segments.get(0))) {
            // formatting for /map.html...
            mapId = this.linkSupport.ensureOpenAppLinkServer(server, "", "view this map");
            if(mapId == null) { return; }
            // we'll ignore the id past this point and close the map
            this.closeMapCheckDraft(fragment);
        } else if("group".equals(segments.get(0)) && segments.size() > 3 && "signup".equals(segments.get(2))) {
            // formatting for /group/<group-id>/signup/<join-token>
            mapId = this.linkSupport.ensureOpenAppLinkServer(server, "", "join this group");
            if(mapId == null) { return; }
            this.joinTeam(segments.get(1), segments.get(3));
        } else {
            String url = this.linkSupport.formatAppLink(scheme, server, segments);
            support.metrics().log("Received unhandled url: " + url);
            this.openWebpage(url);
        }
    }

    // Reopen the current map options if the open map was deleted
    private void closeMapIfDeleted() {
        // The service reports true when it has closed a deleted open map, and the fallback map is
        // then loaded; failures are logged, not shown.
        if(this.openMapOptionsService.closeMapIfDeleted()) {
            runOnUiThread(() -> {
                try {
                    openMapCallback.run();
                } catch(Exception exc) {
                    Log.e(getClass().getSimpleName(), "Error closing Map in map viewer", exc);
                }
            });
        }
    }

    /**
     * Loads a URI already resolved against localUrl.
     */
    private void loadUrl(URI uri) {
        webView.loadUrl(uri.toString());
    }

    // Reload the current page URL in the webview
    private void reloadMap() {
        // Marks the load so the page's mapLoaded callback ends it; unlike openMapCallback, no
        // loading dialog is shown.
        isLoadingMap = true;
        webView.reload();
    }

    // Run JavaScript in the web page (changes map elements; do NOT run in another thread)
    public void runInWebView(String javascript) {
        // The guard makes the call a no-op until the page has defined WebViewAppInterface, e.g.
        // mid-load; before login there is no WebView and nothing runs. The result is discarded.
        if(this.webView != null) {
            this.webView.evaluateJavascript("window.WebViewAppInterface && " +
                    "window.WebViewAppInterface." + javascript,
                null
            );
        }
    }

    // Run JavaScript in the web page and parse its result as a JSON object
    private Single<IJSONObject> evaluateInWebView(String javascript) {
        // Lazy: the JavaScript runs only when the Single is subscribed, and the subscription calls
        // evaluateJavascript directly, so subscribe on the UI thread. The page's JSON-encoded
        // result is parsed into an object.
        @NonNull
        Single<IJSONObject> evalLogicObservable = Single.create(emitter -> {
            // Setup call flow
            this.webView.evaluateJavascript("window.WebViewAppInterface && " +
                    "window.WebViewAppInterface." + javascript,
                result -> {
                    if (StringUtils.isEmpty(result)) {
                        // Empty results are treated as an empty object so they can be parsed
                        result = "{}";
                    }
                    emitter.onSuccess(RuntimeProperties.getJSONProvider().getJSONObject(result));
                }
            );
        });

        return evalLogicObservable;
    }

    // Wrappers
    public void setUserAgent(String userAgent) {
        // Skipped before the WebView exists; setupMapViewerUI applies the user agent itself once
        // it creates one.
        if(this.webView != null) {
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    /** -----------------
     * Main Navigation Menu Actions
     * ------------------ **/
    // Show/hide main nav
    public void showMainNav() {
        // Timed with a Firebase Performance trace. The menu reload is started before the drawer
        // opens, and the list is scrolled back to the top each time.
        Trace showMainNavTrace = FirebasePerformance.getInstance().newTrace("MainActivity.showMainNav");
        showMainNavTrace.start();
        mainNavShown = true;
        updateMainNav();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        LinearLayoutManager layoutManager = (LinearLayoutManager) navMenuRecyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
        drawer.openDrawer(Gravity.START);
        showMainNavTrace.stop();
    }

    /**
     * With the drawer open, closing it runs the callback if given, otherwise tries the rating
     * prompt. With the drawer closed, only the callback runs, so no rating prompt.
     */
    private void hideMainNav(Runnable callback) {
        if(mainNavShown) {
            mainNavShown = false;
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            if(callback != null) {
                callback.run();
            } else {
                initializeAppRatingPrompt();
            }
        } else if(callback != null) {
            callback.run();
        }
    }

    // Update the text of the options on the main nav menu based on the users available objects
    private void updateMainNav() {
        // Map state and workspaces are fetched off the UI thread, then the drawer list is rebuilt:
        // the map menu, one entry per workspace, then the account and configuration menus, all
        // flattened into the adapter. A load failure shows an alert and leaves the list unchanged.
        this.support.onBackgroundThread(
            () -> {
                Trace getMenuData = FirebasePerformance.getInstance().newTrace("MainActivity.updateMainNav_background");
                getMenuData.start();
                List<IJSONObject> results = Arrays.asList(
                        this.openMapOptionsService.getCurrentMapState(),
                        this.accountService.getWorkspaces(false)
                );
                getMenuData.stop();
                return results;
            },
            (responses) -> {
                Trace buildMenuData = FirebasePerformance.getInstance().newTrace("MainActivity.updateMainNav_ui");
                buildMenuData.start();
                IJSONObject getMapStateResponse = responses.get(0);
                IJSONObject getAccountListResponse = responses.get(1);

                OpenMapOptions.DraftMode draftMode = getMapStateResponse.getEnum(
                    OpenMapOptions.DraftMode.class,
                    "draftMode"
                );

                NavigationView menu = findViewById(R.id.nav_view);
                menu.getMenu().clear();
                menu.inflateMenu(R.menu.menu_main_nav_map);

                MenuItem title = menu.getMenu().findItem(R.id.nav_header);
                // A saved map shows its title, or "N/A" when empty; a draft gets a fixed title and
                // icon, and other modes keep the menu's own header.
                if(draftMode == OpenMapOptions.DraftMode.SAVED) {
                    String mapTitle = getMapStateResponse.getString("mapTitle");
                    title.setTitle(StringUtils.isEmpty(mapTitle) ? "N/A" : mapTitle);
                } else if(draftMode == OpenMapOptions.DraftMode.DRAFT) {
                    title.setTitle("Unsaved map");
                    title.setIcon(R.drawable.ic_menu_map_unsaved);
                }

                // Saved-map actions show only for SAVED; draft actions show otherwise but are
                // disabled when CLEAN, e.g. an untouched new map lists them greyed out.
                menu.getMenu().setGroupVisible(R.id.menugroup_saved_map_actions, draftMode == OpenMapOptions.DraftMode.SAVED);
                menu.getMenu().setGroupVisible(R.id.menugroup_draft_map_actions, draftMode != OpenMapOptions.DraftMode.SAVED);
                menu.getMenu().setGroupEnabled(R.id.menugroup_draft_map_actions, draftMode != OpenMapOptions.DraftMode.CLEAN);

                if (getAccountListResponse != null && getAccountListResponse.getJSONArray("workspaces") != null) {
                    IJSONArray accounts = getAccountListResponse.getJSONArray("workspaces");
                    //Add account info
                    for (int i = 0; i < accounts.size(); i++) {
                        IJSONObject account = accounts.getJSONObject(i);
                        String alias;
                        // The user's own workspace reads "Your Data", a team workspace "<alias>
                        // Data"; each entry opens that workspace's root folder through its intent.
                        if (account.getBoolean("isUser")) {
                            alias = "Your Data";
                        } else {
                            alias = account.getString("alias") + " Data";
                        }
                        String id = account.getString("id");
                        MenuItem item = menu.getMenu().add(R.id.menugroup_accounts, Menu.NONE, 0, alias);
                        item.setIcon(R.drawable.ic_menu_maps);
                        item.setIntent(folderItemListActivityIntent(new FolderItemViewModel(FolderItem.Type.VirtualFolder, alias, id, id)));
                    }

                    menu.inflateMenu(R.menu.menu_main_nav_account);
                    menu.inflateMenu(R.menu.menu_main_nav_configuration);

                    List<MenuItem> items = new ArrayList<>();
                    // Flatten visible items and sub-menu items into a single top level list
                    for (int i = 0; i < menu.getMenu().size(); i++) {
                        MenuItem group = menu.getMenu().getItem(i);
                        if (group.isVisible()) {
                            items.add(group);
                        }
                        if (group.hasSubMenu()) {
                            for (int j = 0; j < group.getSubMenu().size(); j++) {
                                MenuItem item = group.getSubMenu().getItem(j);

                                items.add(item);
                            }
                        }
                    }

                    menu.getMenu().clear();
                    navMenuListAdapter.submitList(items);
                } else {
                    support.showAlert("Could not load accounts");
                }

                buildMenuData.stop();
            },
            (exc) -> {
                support.showAlert("Error loading menu");
            }
        );
    }

    // Recover Track Context Menu Option
    private void showRecoverTrackMenu() {
        // Continue resumes with an empty JSON object as track data; Finish and Delete save or
        // discard the recovered track.
        List<AppMenuItem> items = new ArrayList<AppMenuItem>();
        IJSONObject trackData = RuntimeProperties.getJSONProvider().getJSONObject();
        items.add(AppMenuItem.createMenuItem("Continue Track", () -> gpsService.recoverTrackContinue(trackData)));
        items.add(AppMenuItem.createMenuItem("Finish Track", () -> gpsService.recoverTrackSave()));
        items.add(AppMenuItem.createMenuItem("Delete Track", () -> gpsService.recoverTrackDiscard()));
        showListDialog("Recover Track", items);
    }

    // Show details for a track of the user's account
    private void showTrackDetails(String trackId) {
        // The current account id is fetched off the UI thread because the details screen needs the
        // track's owner.
        this.support.onBackgroundThread(
            () -> {
                return accountService.getAccountInfo().getString("id");
            },
            (accountId) -> {
                startActivity(folderItemDetailsActivityIntent(new FolderItemViewModel(FolderItem.Type.UserTrack, null, trackId, accountId)));
            },
            (exc) -> {
                Log.e(getClass().getSimpleName(), "While getting account information to show track", exc);
                support.showAlert("Unable to get account information.");
            }
        );
    }

    /** -----------------
     * Dialog Helpers
     * ------------------ **/
    private void showListDialog(String title, List<AppMenuItem> items) {
        // Choosing a row runs that item's callback, if it has one; the dialog is kept in
        // this.dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(title)
            .setAdapter(new AppMenuItemAdapter(this, items), (dialog, which) -> {
                AppMenuItem item = items.get(which);
                if(item.getCallback() != null) {
                    item.getCallback().run();
                }
            })
            .setNegativeButton("Cancel", null);
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Last dialog shown through showListDialog or a guest-account alert.
     */
    private AlertDialog dialog = null;
    /**
     * Content view of the open input dialog; OK and Cancel set it to null, and
     * setFolderSelectOptions drops late results when it is null.
     */
    private View inputDialogView;
    /**
     * Non-null while a map-loading dialog is up; openMapCallback will not show a second one, and
     * mapDidLoad dismisses it.
     */
    private AlertDialog mapLoadingDialog = null;
    /**
     * Workspaces and account info are fetched off the UI thread; the guest flag comes from the
     * account's properties.
     */
    private void showNewMapDialog() {
        this.support.onBackgroundThread(
            () -> {
                return Arrays.asList(
                        this.accountService.getWorkspaces(true),
                        this.accountService.getAccountInfo()
                );
            },
            (responses) -> {
                showNewMapDialog(
                        responses.get(0).getJSONArray("workspaces"),
                        responses.get(1).getJSONObject("properties").getBoolean("guest")
                );
            },
            (error) -> {
                support.showAlert(error.getMessage());
            }
        );
    }

    /**
     * Updates the add-item button, and rebuilds the drawer through showMainNav when it is open so
     * its actions reflect the new permission.
     */
    private void mapNotifyCanCreate(boolean newCanCreate) {
        setCanWriteMap(newCanCreate);
        if(mainNavShown) {
            showMainNav(); // Rebuild menu
        }
    }

    /**
     * If the map is already present for the user, it is switched to (with the link's fragment) and
     * loaded; otherwise a bookmark dialog is offered with the user's workspaces and guest status.
     */
    private void handleNewBookmarkLink(String mapId, String auth, String fragment) {
        this.support.onBackgroundThread(
            () -> {
                // The requested level is READ without auth and MANAGE with an auth code.
                return this.accountObjectsService.mapIsPresent(
                    null,
                    mapId,
                    auth.length() == 0 ? Permission.READ.getLevel() : Permission.MANAGE.getLevel()
                );
            },
            presence -> {
                if(presence.getBoolean("isPresent", false)) {
                    this.support.onBackgroundThread(
                        () -> { this.openMapOptionsService.switchToMap(mapId, fragment); },
                        openMapCallback
                    );
                } else {
                    this.support.onBackgroundThread(
                        () -> {
                            IJSONObject bookmarkCheckResponse = RuntimeProperties.getJSONProvider().getJSONObject();
                            // Stored in a JSON object so it travels with the workspace list; a
                            // null from checkForGuest reads back later as false.
                            bookmarkCheckResponse.put("guest", checkForGuest());
                            return Arrays.asList(this.accountService.getWorkspaces(true), bookmarkCheckResponse);
                        },
                        (responses) -> {
                            showNewBookmarkDialogForLink(
                                    mapId, auth, responses.get(0).getJSONArray("workspaces"),
                                    responses.get(1).getBoolean("guest", false)
                            );
                        },
                        (error) -> {
                            support.showAlert(error.getMessage());
                        }
                    );
                }
            }
        );

    }

    /**
     * Null when no account info is returned, otherwise the account's "guest" property.
     */
    private Boolean checkForGuest() throws HandlerStatusException {
        Boolean isGuest = null;
        IJSONObject accountInfoResponse = this.accountService.getAccountInfo();
        if(accountInfoResponse != null) {
            isGuest = accountInfoResponse.getJSONObject("properties").getBoolean("guest");
        }
        return isGuest;
    }

    // OK in the new-map dialog (reached through NewMapDialogOkListener)
    final void onNewMapDialogOk(EditText titleView, List<Pair<String,String>> mapModes,
            Spinner modeSpinner, IJSONArray workspaces, Spinner accountSpinner, Spinner folderSpinner, DialogInterface di, int i) {
        // Reads the dialog's choices: mode is null when no map modes exist and folder id is null
        // when no folder list has loaded. The folder row must be read before folderSelectComplete
        // clears the list, and inputDialogView is cleared so late folder results are dropped.
        String title = titleView.getText().toString();
        String mode = !mapModes.isEmpty() ? mapModes.get(modeSpinner.getSelectedItemPosition()).getFirst() : null;
        String accountId = workspaces.getJSONObject(accountSpinner.getSelectedItemPosition()).getString("id", "");
        String folderId = folderSelectList != null ? folderSelectList[folderSpinner.getSelectedItemPosition()][0] : null;
        this.inputDialogView = null;
        mapCreateUserResponse(title, accountId, mode, folderId);
        folderSelectComplete();
    }

    // Show the dialog for saving the open map to a workspace
    private void showNewMapDialog(IJSONArray workspaces, boolean isGuest) {
        // Map modes from RuntimeProperties become (key, label) pairs in map order; with none, the
        // mode row stays hidden.
        List<Pair<String,String>> mapModes = new ArrayList<>();
        if (RuntimeProperties.getMapModes() != null) {
            for (Map.Entry<String, String> entry : RuntimeProperties.getMapModes().entrySet()) {
                mapModes.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
        }

        // An empty workspace list means there is nowhere to save, so only an alert is shown.
        if(workspaces.size() < 1) {
            this.dialog = support.showAlert("Can't save maps to a guest account. Log out and create a normal account or join a team to save maps.");
            return;
        }

        this.inputDialogView = getLayoutInflater().inflate(R.layout.dialog_input_with_groups, null);
        final Spinner accountSpinner = inputDialogView.findViewById(R.id.account);
        final EditText titleView = inputDialogView.findViewById(R.id.title);
        ((TextView) this.inputDialogView.findViewById(R.id.intro_text)).setText("Create a map named");
        ((TextView) this.inputDialogView.findViewById(R.id.pick_account_text)).setText("Save map to");
        final Spinner modeSpinner = inputDialogView.findViewById(R.id.mode);
        final Spinner folderSpinner = inputDialogView.findViewById(R.id.folder);


        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Create Map")
                .setView(this.inputDialogView)
                .setPositiveButton("OK", new NewMapDialogOkListener(this, titleView, mapModes, modeSpinner, workspaces, accountSpinner, folderSpinner))
                .setNegativeButton("Cancel", (di, i) -> {
                    this.inputDialogView = null;
                    folderSelectComplete();
                })
                .create();

        // Setup event listener for enter behavior for text input in user dialog
        titleView.requestFocus();
        titleView.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_GO) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                return true;
            }
            return false;
        });

        // Setup UI with values from supporting parts
        // Map account
        this.setupAccountSpinner(accountSpinner, workspaces, isGuest, false);

        // Map mode
        if(!mapModes.isEmpty()) {
            this.inputDialogView.findViewById(R.id.mode_text).setVisibility(View.VISIBLE);
            // The saved mode is located by matching key and label; a missing mode gives -1, which
            // Math.max turns into the first option.
            String currentMode = SettingsActivity.getCurrentMapModeSetting(this);
            int mapModeIndex = mapModes.indexOf(new Pair<String,String>(
                 currentMode, RuntimeProperties.getMapModes().get(currentMode)
            ));

            // Show dropdown options
            modeSpinner.setVisibility(View.VISIBLE);
            modeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, ArrayAdapterUtils.extractText(mapModes)));
            modeSpinner.setSelection(Math.max(mapModeIndex, 0));
        }

        // Map folder
        this.inputDialogView.findViewById(R.id.folder_text).setVisibility(View.VISIBLE);
        // Loads folders for the initially selected workspace; the account spinner's listener
        // reloads them on each change.
        setFolderSelectOptions(workspaces.getJSONObject(accountSpinner.getSelectedItemPosition()), false);

        // The dialog must be shown first because AlertDialog.getButton returns null until then,
        // and the title setup disables the OK button.
        dialog.show();
        setupNewAnyMapDialogTitleInput(dialog, titleView, null); // Require a title before the map can be created
    }

    /**
     * Bookmarks a typed map id into a given folder. The permission chooser appears only when the
     * folder's account is not the user's own; if account info cannot be read, the dialog is
     * abandoned.
     */
    private void showNewBookmarkDialogForAccount(FolderItemViewModel folderItem) {
        this.inputDialogView = getLayoutInflater().inflate(R.layout.dialog_input_with_groups, null);
        final EditText titleView = this.inputDialogView.findViewById(R.id.title);
        titleView.setHint("4 to 7 character map ID");
        ((TextView) this.inputDialogView.findViewById(R.id.intro_text)).setText("Enter map ID to add new bookmark");
        ((TextView) this.inputDialogView.findViewById(R.id.pick_account_text)).setText("Bookmark this map for");

        // Check if user is bookmarking a map for another user (need to select permissions)
        Spinner accessLevelSpinner = this.inputDialogView.findViewById(R.id.permission);
        SimpleDropdownAdapter<Integer> accessLevelAdapter = new SimpleDropdownAdapter<>(this);
        try {
            if (!this.accountService.getAccountInfo().getString("id").equals(folderItem.getAccountId())) {
                accessLevelSpinner.setVisibility(View.VISIBLE);
                accessLevelAdapter.setDropDownViewResource(R.layout.spinner_text);
                accessLevelSpinner.setAdapter(accessLevelAdapter);
                this.inputDialogView.findViewById(R.id.permission_label).setVisibility(View.VISIBLE);
            }
        } catch (HandlerStatusException exc) {
            support.showAlert("Failed to setup bookmark dialog");
            this.inputDialogView = null;
            return; // Don't show the rest of the dialog
        }

        // Build the UI
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Create Bookmark")
                .setView(this.inputDialogView)
                .setPositiveButton("OK", (di, i) -> {
                    // Ids are upper-cased; a permission level is sent only when the chooser was
                    // shown, otherwise null, and the folder item's own id is used as the folder.
                    String mapId = titleView.getText().toString().toUpperCase();
                    this.inputDialogView = null;
                    Integer permissionLevel = null;
                    if (accessLevelSpinner.getVisibility() == View.VISIBLE) {
                        permissionLevel = accessLevelAdapter.getItem(accessLevelSpinner.getSelectedItemPosition()).getValue();
                    }
                    bookmarkCreateUserResponse(mapId, folderItem.getAccountId(), folderItem.getId(), "", permissionLevel);
                    folderSelectComplete();
                })
                .setNegativeButton("Cancel", (di, i) -> {
                    this.inputDialogView = null;
                    folderSelectComplete();
                })
                .create();

        // Handle user keyboard enter input behavior on the map ID box
        titleView.requestFocus();
        titleView.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_GO) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                return true;
            }
            return false;
        });

        // Automatically trim loose URLs to get an ID to search
        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int pos, int removedCount, int addedCount) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Strips pasted URLs down to a trailing id of at least 4 letters or digits:
                // "site/m/AB12CD" becomes "AB12CD". The replacement fires this listener again,
                // which stops because the text is now 7 or fewer characters or unchanged.
                if(editable.length() > 7) {
                    String id = editable.toString().replaceFirst("^.*/([\\p{Alpha}\\d]{4,}+)[\\W]*$", "$1");
                    if(!id.isEmpty() && id.length() < editable.length()) {
                        editable.replace(0, editable.length(), id);
                    }
                }
            }
        });

        // Each edit re-queries the permission levels for the upper-cased id, and the empty-id call
        // sets the initial options.
        dialog.show();
        setupNewAnyMapDialogTitleInput(dialog, titleView, (newTitle) -> setBookmarkDialogPermissionsForMap(newTitle.toUpperCase(Locale.ROOT), accessLevelSpinner, accessLevelAdapter));
        setBookmarkDialogPermissionsForMap("", accessLevelSpinner, accessLevelAdapter); // Default permissions state for new bookmark
    }

    /**
     * No-op while the chooser is hidden. A failed lookup leaves the level at READ; the chooser is
     * then refilled and reset to its last option, READ.
     */
    private void setBookmarkDialogPermissionsForMap(String title, Spinner accessLevelSpinner, SimpleDropdownAdapter<Integer> accessLevelDropdownAdapter) {
        if(accessLevelSpinner.getVisibility() != View.VISIBLE) { return; }
        int userAccessLevel = Permission.READ.getLevel();
        try {
            IJSONObject accessLevelInformation = this.accountObjectsService.getPermissionOnMap(title);
            // Both a missing permission and a failed lookup count as level READ, the lowest in the
            // list.
            userAccessLevel = accessLevelInformation.getInteger("permission", Permission.READ.getLevel());
        } catch(HandlerStatusException exc) {
            // Fall back to the lowest access level
        }
        accessLevelDropdownAdapter.clear();
        // Options are listed from highest (MANAGE) to lowest (READ). The last argument is true when
        // the user's own level reaches that option; for example, a user at WRITE gets true for WRITE,
        // UPDATE and READ.
        accessLevelDropdownAdapter.add(new SimpleOption<Integer>(Permission.getAccessText(Permission.MANAGE.getLevel()), Permission.MANAGE.getLevel(), userAccessLevel >= Permission.MANAGE.getLevel()));
        accessLevelDropdownAdapter.add(new SimpleOption<Integer>(Permission.getAccessText(Permission.WRITE.getLevel()), Permission.WRITE.getLevel(), userAccessLevel >= Permission.WRITE.getLevel()));
        accessLevelDropdownAdapter.add(new SimpleOption<Integer>(Permission.getAccessText(Permission.UPDATE.getLevel()), Permission.UPDATE.getLevel(), userAccessLevel >= Permission.UPDATE.getLevel()));
        accessLevelDropdownAdapter.add(new SimpleOption<Integer>(Permission.getAccessText(Permission.READ.getLevel()), Permission.READ.getLevel(), userAccessLevel >= Permission.READ.getLevel()));
        // Selects the last option (READ), so a higher level must be chosen explicitly.
        accessLevelSpinner.setSelection(accessLevelDropdownAdapter.getCount() - 1);
    }

    // Handle using a link to bookmark a map (builds the map bookmark dialog.
    // Called when the linked map isn't present yet)
    private void showNewBookmarkDialogForLink(String mapId, String auth, IJSONArray workspaces, boolean isGuest) {
        // Reached from links, so the map id is already known: the title field is hidden and the id
        // appears in the intro text. Guest accounts with no workspaces get an alert instead.
        if(workspaces.size() < 1) {
            this.dialog = support.showAlert("Can't bookmark maps on a guest account. Log out and create a normal account or join a team to bookmark maps.");
            return;
        }

        this.inputDialogView = getLayoutInflater().inflate(R.layout.dialog_input_with_groups, null);
        final Spinner accountSpinner = inputDialogView.findViewById(R.id.account);
        final EditText titleView = inputDialogView.findViewById(R.id.title);
        ((TextView) this.inputDialogView.findViewById(R.id.intro_text)).setText("Add bookmark for map ID " + mapId + "?");
        ((TextView) this.inputDialogView.findViewById(R.id.pick_account_text)).setText("Bookmark this map for");

        final Spinner folderSpinner = this.inputDialogView.findViewById(R.id.folder);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Create Bookmark")
                .setView(this.inputDialogView)
                .setPositiveButton("OK", (di, i) -> {
                    // The workspace row matches the spinner position, which stays 0 when the
                    // spinner is hidden; auth is upper-cased and no permission level is sent.
                    String accountId = workspaces.getJSONObject(accountSpinner.getSelectedItemPosition()).getString("id", "");
                    String folderId = folderSelectList != null ? folderSelectList[folderSpinner.getSelectedItemPosition()][0] : null;
                    this.inputDialogView = null;
                    bookmarkCreateUserResponse(mapId, accountId, folderId, auth.toUpperCase(), null);
                    folderSelectComplete();
                })
                .setNegativeButton("Cancel", (di, i) -> {
                    this.inputDialogView = null;
                    folderSelectComplete();
                })
                .create();

        titleView.setVisibility(View.GONE);
        setupAccountSpinner(accountSpinner, workspaces, isGuest, true);

        this.inputDialogView.findViewById(R.id.folder_text).setVisibility(View.VISIBLE);
        setFolderSelectOptions(workspaces.getJSONObject(accountSpinner.getSelectedItemPosition()), true);
        dialog.show();
    }

    /**
     * The chooser is shown only with more than one workspace or for a guest; otherwise it stays
     * hidden at position 0. Each selection reloads the folder list for the chosen workspace.
     */
    private void setupAccountSpinner(Spinner accountSpinner, IJSONArray workspaces, boolean isGuest, boolean resetFoldersOnSelect) {
        accountSpinner.setSelection(0);
        if (workspaces.size() > 1 || isGuest) {
            this.inputDialogView.findViewById(R.id.pick_account_text).setVisibility(View.VISIBLE);
            accountSpinner.setVisibility(View.VISIBLE);
            accountSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, getWorkspaceAliases(workspaces, isGuest)));
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setFolderSelectOptions(workspaces.getJSONObject(accountSpinner.getSelectedItemPosition()), resetFoldersOnSelect);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * OK is disabled until the title is non-empty, and every edit also goes to the optional
     * editHandler, whose errors become alerts. The dialog must already be showing so the button
     * exists.
     */
    private void setupNewAnyMapDialogTitleInput(AlertDialog dialog, EditText titleView, Consumer<String> editHandler) {
        // Make the input title required to create a map (disable the OK button if empty)
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String newTitle = titleView.getText().toString();
                okButton.setEnabled(!newTitle.isEmpty());
                if(editHandler != null) {
                    try {
                        editHandler.accept(newTitle);
                    } catch(Exception exc) {
                        support.showAlert(exc.getMessage());
                    }
                }
            }
        });

        //Activate on screen keyboard, after dialog gets drawn
        titleView.postDelayed(() -> inputMethodManager.showSoftInput(titleView, InputMethodManager.SHOW_IMPLICIT), 150);
    }

    // Helper to get the display aliases of the workspaces
    private String[] getWorkspaceAliases(IJSONArray workspaces, boolean isGuest) {
        // Labels follow workspace order; the user's own workspace is "My Account" unless the user
        // is a guest, in which case its slot stays null, e.g. a guest with [own, "Ops"] gets
        // [null, "Ops"].
        String[] aliases = new String[workspaces.size()];
        for (int i = 0; i < workspaces.size(); i++) {
            IJSONObject workspace = workspaces.getJSONObject(i);
            if (workspace.getBoolean("isUser")) {
                if (!isGuest) {
                    aliases[i] = "My Account";
                }
            } else {
                aliases[i] = workspace.getString("alias");
            }
        }
        return aliases;
    }

    // Get user folder list for the map saving and bookmark dialogs
    private void setFolderSelectOptions(IJSONObject activeWorkspace, boolean isBookmark) {
        // Fetches the folders for a workspace off the UI thread, filtered by bookmark or map type.
        // Results are dropped if the dialog has closed or has no folder spinner; otherwise rows
        // are copied into folderSelectList and the spinner shown.
        this.support.onBackgroundThread(
            () -> {
                return this.accountObjectsService.getFolderOptions(
                    activeWorkspace.getString("id"),
                    null,
                    isBookmark ? FolderItem.Type.MapRel : FolderItem.Type.CollaborativeMap);
            },
            folderOptionsResponse -> {
                if(folderOptionsResponse == null || this.inputDialogView == null) {
                    return;
                }
                Spinner folderSpinner = this.inputDialogView.findViewById(R.id.folder);
                if (folderSpinner == null) {
                    return;
                }
                IJSONArray folderOptions = folderOptionsResponse.getJSONArray("folderOptions");
                String[][] select = new String[folderOptions.size()][3];
                for (int i = 0; i < folderOptions.size(); i++) {
                    select[i][0] = folderOptions.getJSONArray(i).getString(0);
                    select[i][1] = folderOptions.getJSONArray(i).getString(1);
                    select[i][2] = folderOptions.getJSONArray(i).getString(2);
                }
                this.folderSelectList = select;

                FolderAdapter adapter = new FolderAdapter(this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, select);
                adapter.setDropDownViewResource(R.layout.spinner_text);
                folderSpinner.setAdapter(adapter);
                folderSpinner.setVisibility(View.VISIBLE);
            }
        );
    }
    /**
     * Clears the folder rows after a save or bookmark dialog ends so the next dialog does not read
     * them.
     */
    private void folderSelectComplete() {
        this.folderSelectList = null;
    }

    /** -----------------
     * Helper Methods For Link Interaction/Handling
     * ------------------ **/
    // Show specific URL
    private void openWebpage(String link) {
        // Hands the link to whichever app handles VIEW for it.
        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(linkIntent);
    }

    // Gets the type of exported object to use in user facing dialogs
    protected String getExportType() {
        return "Map Item";
    }

    // Share a map location
    private void shareLocation(String url, String locationJson) {
        // Page coordinates arrive as floats and are truncated to ints, e.g. 12.7 becomes 12; only
        // the URL reaches the share text.
        int[] location;
        IJSONObject locationObj = RuntimeProperties.getJSONProvider().getJSONObject(locationJson);
        location = new int[] {
                locationObj.getFloat("left").intValue(),
                locationObj.getFloat("top").intValue(),
                locationObj.getFloat("width").intValue(),
                locationObj.getFloat("height").intValue(),
        };
        shareLocation(url, location);
    }

    /**
     * Offers the URL as plain text through the system chooser.
     */
    private void shareLocation(String url, int[] location) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        String title = "Share location";
        Intent shareIntent = Intent.createChooser(intent, title);

        startActivity(shareIntent);
    }

    // Get the current screen size (smallest portion) used when handling geo links
    private int getMinDeviceResolution() {
        // The smaller screen side in pixels, e.g. 1080 for a 1080×2340 screen.
        final DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        return Math.min(metrics.heightPixels, metrics.widthPixels);
    }

    // Use link activity to join a team
    private void joinTeam(String id, String token) {
        // Hands the group id and join token to the join screen.
        Intent intent = new Intent(this, TeamJoinActivity.class);
        intent.putExtra("groupId", id);
        intent.putExtra("groupJoinCode", token);
        startActivity(intent);
    }


    /** -----------------
     * Web UI / Activity Helpers
     * ------------------ **/
    private void updateAddItemButton() {
        // Skipped until the options menu has been created.
        if(this.addMapItemMenuItem != null) {
            this.addMapItemMenuItem.setEnabled(this.canWriteMap);
        }
    }

    /**
     * Stores the flag first so a menu created later picks it up.
     */
    private void setCanWriteMap(boolean canWriteMap) {
        this.canWriteMap = canWriteMap;
        updateAddItemButton();
    }

    /** -----------------
     * Web Event Handlers
     * ------------------ **/
    public void updateWebViewInsets(@Nullable WindowInsetsCompat windowInsets) {
        // Without insets, falls back to the decor view's root insets (API 23 and later), else to
        // empty insets. Bars, cutout and keyboard insets are combined and the app bar's height is
        // added to the top.
        if (windowInsets == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowInsets rootWindowInsets = this.getWindow().getDecorView().getRootWindowInsets();
                windowInsets = rootWindowInsets != null
                        ? WindowInsetsCompat.toWindowInsetsCompat(rootWindowInsets)
                        : null;
            }
            if (windowInsets == null) {
                if (cachedInsets == null) {
                    cachedInsets = new WindowInsetsCompat.Builder().build();
                }
                windowInsets = cachedInsets;
            }
        }

        Insets safeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

        View appBar = findViewById(R.id.top_app_bar);
        safeInsets = Insets.of(
                safeInsets.left,
                safeInsets.top + appBar.getLayoutParams().height,
                safeInsets.right,
                safeInsets.bottom);

        // Converted from pixels to CSS pixels: a 63 px inset plus a 147 px app bar at density
        // 2.625 gives a top of 80px.
        float density = this.getResources().getDisplayMetrics().density;
        int top = Math.round(safeInsets.top / density);
        int right = Math.round(safeInsets.right / density);
        int bottom = Math.round(safeInsets.bottom / density);
        int left = Math.round(safeInsets.left / density);

        // Generate secondary JS to run
        String javascriptCode = "document.documentElement.style.setProperty('--safe-area-inset-top', '" + top + "px');";
        javascriptCode += "document.documentElement.style.setProperty('--safe-area-inset-right', '" + right + "px');";
        javascriptCode += "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + bottom + "px');";
        javascriptCode += "document.documentElement.style.setProperty('--safe-area-inset-left', '" + left + "px');";
        // Skipped if the document has no root element yet; the page reads these as
        // --safe-area-inset-* CSS variables.
        webView.evaluateJavascript("if (document.documentElement) {" + javascriptCode + "}", null);
    }

    // Start driving directions with maps
    private void startDrivingDirections(String coordinateJson) {
        // Input coordinate JSON format: {"lat":<lat>, "lon":<lon>}
        IJSONObject location = RuntimeProperties.getJSONProvider().getJSONObject(coordinateJson);
        // Coordinates arrive as JSON with lat and lon fields.
        getDrivingDirections(location.getFloat("lat"), location.getFloat("lon"));
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator: lat 45.5, lon -122.25 gives
     * "geo:0,0?q=45.500000,-122.250000". On API 23 and later MATCH_ALL lists every handler, not
     * just defaults, before this app is removed.
     */
    private void getDrivingDirections(float lat, float lon) {
        // Pull up list of navigation applications to use to get directions to the point
        Uri intentUri = Uri.parse(String.format(Locale.ROOT, "geo:0,0?q=%f,%f",lat,lon));

        // First, remove the current app from the list of provided options for navigation applications
        Intent navAppIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        final int matchFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> navigationApplicationPackages =
                getPackageManager().queryIntentActivities(navAppIntent, matchFlags);
        List<Intent> applicationIntents = removeCurrentApp(navAppIntent, navigationApplicationPackages);

        Intent chooser;
        // The first remaining app becomes the chooser target and the rest are offered as extra
        // initial intents; with none left, the intent is pinned to a fixed maps package.
        if (!applicationIntents.isEmpty()) {
            // Found navigational application options excluding the current application
            chooser = Intent.createChooser(applicationIntents.get(0), "Select Navigation App");
            applicationIntents.remove(0);
            Intent[] otherIntents = applicationIntents.toArray(new Intent[applicationIntents.size()]);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents);
        } else {
            // Fall back to Google Maps
            chooser = navAppIntent;
            navAppIntent.setPackage("com.google.android.apps.maps");
        }
        startActivity(chooser);
    }

    // Allow the web page to adjust the "keep screen on" setting
    private void setKeepScreenOn(boolean on) {
        // The flag applies to this window only, so it lasts while this screen is shown.
        if(on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Requests review info, then asks the app service off the UI thread, using the first-install
     * time, whether to prompt; its errors are ignored. Before the logged-in setup the review
     * manager is null and nothing happens.
     */
    public void initializeAppRatingPrompt() {
        if (this.reviewManager == null) {
            return;
        }
        Task<ReviewInfo> request = this.reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                this.reviewInfo = task.getResult();
                this.support.onBackgroundThread(
                        () -> {
                            return this.appService.appStoreReviewReady(getFirstInstallTime());
                        },
                        (doShowReviewPrompt) -> {
                            if(doShowReviewPrompt.getBoolean("doShowReviewPrompt", false)) {
                                this.launchAppRatingPrompt();
                            }
                        },
                        (err) -> { /* nop */ }
                );
            } else {
                reviewInfo = null;
                Exception err = task.getException();
                if(err != null) {
                    Log.e(getClass().getSimpleName(), "Error requesting review", err);
                }
            }
        });
    }

    /**
     * reviewInfo is cleared after the flow ends, so each requested review can be launched at most
     * once.
     */
    public void launchAppRatingPrompt() {
        if(reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> {
                this.reviewInfo = null;
                Log.d(getClass().getSimpleName(), "App store review complete");
            });
        }
    }

    /**
     * uriString is used as a file path; the authority "<package>.fileprovider" must match the
     * app's declared FileProvider, and the read grant lets the viewer open it.
     */
    public void openPDF(String uriString) {
        Uri pdfUri = FileProvider.getUriForFile(
            this,
            getPackageName() + ".fileprovider",
            new File(uriString)
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    // Remove current app from possible navigation app options
    private List<Intent> removeCurrentApp(Intent originalIntent, List<ResolveInfo> packageList) {
        // Each remaining handler gets its own clone of the intent, made explicit with that
        // activity's component; entries without activity info are skipped.
        String currentAppPackageName = getApplicationContext().getPackageName();
        List<Intent> returnedIntents = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageList) {
            if(resolveInfo.activityInfo == null || currentAppPackageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                continue;
            }
            Intent defaultIntent = (Intent) originalIntent.clone();
            defaultIntent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            defaultIntent.setPackage(resolveInfo.activityInfo.packageName);
            returnedIntents.add(defaultIntent);
        }
        return returnedIntents;
    }

    // Helpers to handle website behavior while the app is open
    private void openStartupMap() {
        // Picks the startup map off the UI thread, then loads it; failures are logged and shown.
        this.support.onBackgroundThread(
                this.openMapOptionsService::getStartupMap,
                () -> openMapCallback.run(),
                this::handleError
        );
    }

    /**
     * A bookmark (MapRel) opens its referenced map, other items their own id; nothing happens if
     * that map is already open.
     */
    private void openMap(FolderItemViewModel activeItem) {
        String newMapId = activeItem.getType() == FolderItem.Type.MapRel ? activeItem.getReferenceId() : activeItem.getId();
        if(!newMapId.equals(this.openMapOptionsService.getOpenMapOptions().getId())) {
            this.support.onBackgroundThread(
                () -> { this.openMapOptionsService.switchToMap(newMapId); },
                openMapCallback,
                this::handleError
            );
        }
    }

    /**
     * Waits until the track has synced, then adds it to the page as the layer "tracks_<accountId>"
     * with the whole track object.
     */
    private void showTrackOnMap(FolderItemViewModel trackItem) {
        SyncSupport syncSupport = new SyncSupport(this, support, accountObjectsService, support.metrics());
        syncSupport.waitForSyncedAccountObject(
                "UserTrack",
            trackItem.getId(),
            "track",
    (trackObj) -> {
                String showTrackCommand = "showLayer('tracks_" + trackObj.getJSONObject("properties").getString("accountId") + "', " + trackObj + ")";
                runInWebView(showTrackCommand);
            },
            support::showAlert
        );
    }

    /**
     * Clears the page's dialogs, ends any loading state, and runs the callback after closing the
     * drawer (directly if it is already closed).
     */
    private void resetMapView(Runnable callback) {
        runInWebView("clearDialogStack()");
        if(isLoadingMap) {
            mapDidLoad();
        }
        hideMainNav(callback);
    }

    /**
     * Only drafts need confirmation, since closing discards unsaved objects; saved and clean maps
     * close at once.
     */
    private void closeMapCheckDraft(String fragment) {
        OpenMapOptions options = openMapOptionsService.getOpenMapOptions();
        if(options.getDraftMode() == OpenMapOptions.DraftMode.DRAFT) {
            support.showConfirm("Close map draft? Unsaved objects will be lost.",
                    () -> { closeMap(fragment); },
                    null
            );
        } else {
            closeMap(fragment);
        }
    }

    // Show details for the current map
    private void showDetailsForOpenMap() {
        // Opens the details screen for the open map through the account-objects launcher, so
        // actions from there come back to handleAccountObjectsReturn.
        try {
            IJSONObject activeMap = openMapOptionsService.getCurrentMapState();
            Intent intent = folderItemDetailsActivityIntent(new FolderItemViewModel(FolderItem.Type.CollaborativeMap,
                    activeMap.getString("mapTitle"),
                    activeMap.getString("mapId"),
                    activeMap.getString("accountId")));
            this.accountObjectsActivityLauncher.launch(intent);
        } catch (HandlerStatusException ex) {
            Log.e(getClass().getSimpleName(), "Error getting map state", ex);
        }
    }

    // Close the open map
    private void closeMap() {
        // Closes without a navigation target.
        closeMap(null);
    }

    /**
     * Ends any loading state, then closes and reloads only when the service reports cleanup is
     * needed or a URL was given; e.g. closing an untouched map reloads nothing and only hides the
     * drawer.
     */
    private void closeMap(String navigateUrl) {
        if(isLoadingMap) {
            mapDidLoad();
        }
        IJSONObject cleanupResponse = openMapOptionsService.mapNeedsCleanup();
        if(cleanupResponse.getBoolean("needsCleanup") || navigateUrl != null) {
            this.support.onBackgroundThread(
                () -> { openMapOptionsService.closeCurrentMap(navigateUrl); },
                () -> { openMapCallback.run(); },
                this::handleError
            );
        }
        hideMainNav(null);
    }

    // Show a QR Activity for scanning a QR code
    private void showQRScanner() {
        // The scan result comes back through handleQrScannerReturn.
        qrScannerActivityLauncher.launch(new Intent(this, QRScannerActivity.class));
    }

    // Show offline tile viewer (offer subscription info if not unlocked)
    private void showTileViewer() {
        // Accounts with offline tiles get the page's tile payload handed over through
        // TileViewerActivity.mapState before that screen starts; others are offered subscription
        // info by email. The evaluation is tracked so onStop disposes it.
        try {
            IJSONObject userAccountData = this.accountService.getAccountInfo();
            if(userAccountData.getJSONObject("properties").getBoolean("hasOfflineTiles")) {
                asyncTaskSubscriptions.add(evaluateInWebView("getTileDownloaderPayload()").subscribe(
                        (mapPayload) -> {
                            TileViewerActivity.mapState = mapPayload;
                            startActivity(new Intent(this, TileViewerActivity.class));
                        }, (exc) -> {
                            support.showAlert("Failed to start tile viewer");
                        }
                ));
            } else {
                emailSupport.sendSubscriptionInfoEmail("For access to offline layer downloads, please upgrade your account\n\nReceive an " +
                                "email with more information about downloading layers?", null);
            }
        } catch(HandlerStatusException exc) {
            Log.e(getClass().getSimpleName(), "Error getting account info", exc);
        }
    }

    // Start the settings, account details and help activities
    private void showSettings() {
        // The settings screen's changes come back through the settings subscription.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Account details also host sign-out, which the upstream prompt relies on.
     */
    private void showAccount() {
        startActivity(new Intent(this, AccountDetailsActivity.class));
    }

    /**
     * Opens the help screen.
     */
    private void showHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Launched for a result so folder actions come back to handleAccountObjectsReturn.
     */
    private void showRootFolderForAccount(Intent intent) {
        this.accountObjectsActivityLauncher.launch(intent);
    }

    /** -----------------
     * Map Creation / Bookmark Handlers
     * ------------------ **/
    // Handle creation of a map with a server-side custom ID, then need to switch the current map instance to load the new one
    private void mapCreateUserResponse(String title, String accountId, String mode, String folderId) {
        // Takes the page's map state and layers first, then off the UI thread creates the map from
        // that state, closes the current map and switches to the new map's id, then loads it;
        // failures show an alert.
        evaluateInWebView("getMapStateAndLayers()").flatMap(value -> Single.fromCallable(() -> {
            this.support.onBackgroundThread(
                () -> {
                    IJSONObject responsePayload = this.accountObjectsService.createMap(title, accountId, mode, folderId, value);
                    this.openMapOptionsService.closeCurrentMap();
                    this.openMapOptionsService.switchToMap(responsePayload.getString("mapId"));
                },
                openMapCallback,
                (exc) -> support.showAlert(exc.getMessage())
            );
            return new Object();
        })).subscribe();
    }

    // Bookmark a map with a server-side custom ID, then need to switch the open webview instance for the new map
    private void bookmarkCreateUserResponse(String mapId, String accountId, String folderId, String auth, Integer permission) {
        // Off the UI thread: if the map is already present, its message is returned; otherwise the
        // bookmark is created and opened. An empty string marks success and triggers the load.
        this.support.onBackgroundThread(
            () -> {
                IJSONObject mapPresenceResponse = this.accountObjectsService.mapIsPresent(accountId, mapId, auth.length() == 0 ? Permission.READ.getLevel() : Permission.MANAGE.getLevel());
                if(mapPresenceResponse.getBoolean("isPresent")) {
                    return mapPresenceResponse.getString("message");
                }
                this.accountObjectsService.createBookmark(accountId, mapId, folderId, auth, permission);
                this.openMapOptionsService.switchToMap(mapId);
                return "";
            },
            (message) -> {
                if(message.length() > 0) {
                    support.showAlert(message);
                } else {
                    openMapCallback.run();
                }
            },
            (exc) -> {
                support.showAlert(exc.getMessage());
            }
        );
    }

    // Called when the map has finished loading in the map viewer
    private void mapDidLoad() {
        // Ends the loading state set by openMapCallback or reloadMap: dismisses the loading dialog
        // and clears the service's open flag.
        isLoadingMap = false;
        if(mapLoadingDialog != null && mapLoadingDialog.isShowing()) {
            mapLoadingDialog.dismiss();
            mapLoadingDialog = null;
        }
        openMapOptionsService.clearMapOpenFlag();
    }

    // Run when the activity is destroyed
    private void clearEvents() {
        // Each subscription is removed only if it was made, since they are created only after
        // login.
        if(this.mapIdChangeSubscriptionId != null) {
            accountObjectsService.unsubscribe(this.mapIdChangeSubscriptionId);
        }
        if(this.settingsChangedSubscriptionId != null) {
            settingsService.unsubscribe(this.settingsChangedSubscriptionId);
        }
    }

    /**
     * Records the exception in metrics before showing its message.
     */
    private void handleError(Throwable exception) {
        support.metrics().logException(exception);
        support.showAlert(exception.getMessage());
    }

    /**
     * Returns Long.MAX_VALUE when the package cannot be found.
     */
    private long getFirstInstallTime() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return Long.MAX_VALUE;
        }
        return packageInfo.firstInstallTime;
    }

    /**
     * Builds the export file off the UI thread, then hands it to the share flow.
     */
    private void exportMapObjects(String format, String scopeParam, String folderId) {
        this.support.onBackgroundThread(
            () -> {
                return this.openMapOptionsService.exportMapObjects(format, scopeParam, folderId);
            },
            (exportedMapFile) -> {
                this.exportSupport.startExport(exportedMapFile);
            },
            (exc) -> {
                support.showAlert(exc.getMessage());
            }
        );
    }

    /**
     * Only success shows a toast; failures pass silently.
     */
    private void handleExportResult(boolean result) {
        if(result) {
            Toast.makeText(this, "Map Items exported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes sure the media is available first; a PDF opens in an external viewer from its file
     * path, anything else in ImageActivity with the JSON payload.
     */
    private void launchMediaViewer(int index, int total, String mediaKey) {
        mediaSupport.ensureMedia(mediaKey, () -> {
            try {
                IJSONObject appImageState = mediaService.getMediaViewerPayload(index, total, mediaKey);
                if("pdf".equals(appImageState.getString("format", ""))) {
                    this.openPDF(appImageState.getString("fileUri"));
                } else {
                    Intent intent = new Intent(this, ImageActivity.class);
                    intent.putExtra("payload", appImageState.toString());
                    startActivity(intent);
                }
            } catch (HandlerStatusException e) {
                support.showAlert(e.getMessage());
            }
        });
    }

    /**
     * Makes sure the media is available first, then passes the service's export file to the share
     * flow.
     */
    private void downloadMediaFile(String ownerId, String mediaKey) {
        mediaSupport.ensureMedia(mediaKey, () -> {
            try {
                exportSupport.startMediaExport(mediaService.getMediaExportFile(ownerId, mediaKey));
            } catch (HandlerStatusException e) {
                support.showAlert(e.getMessage());
            }
        });
    }

    /**
     * Applies the page's night-layer choice as a setting, which then comes back through the
     * settings subscription.
     */
    private void setDarkLayers(boolean useDarkLayers) {
        settingsService.setNightLayers(useDarkLayers);
    }

    /**
     * Acts only on a change. The first check after start turns tiles on if the network allows,
     * since the stored value starts false. The satellite flag is just mirrored.
     */
    private void handleNetworkInformationChange() {
        boolean oldCanMakeTileRequest = this.oldCanMakeTileRequest;

        boolean canMakeTileRequest = this.networkInformation.canMakeTileRequest();
        if(oldCanMakeTileRequest != canMakeTileRequest) {
            this.oldCanMakeTileRequest = canMakeTileRequest;
            setCanMakeTileRequestOnMap(canMakeTileRequest);
        }

        if(isSatellite != this.networkInformation.isSatellite()) {
            isSatellite = this.networkInformation.isSatellite();
        }
    }

    /**
     * Pending requests are cancelled and the cache cleared before the mode flips, then the page
     * reloads its tiles under the new mode.
     */
    private void setCanMakeTileRequestOnMap(boolean canMakeTileRequest) {
        Log.i(getClass().getSimpleName(), (canMakeTileRequest ? "Tile Requests Enabled" : "Tile Requests Disabled"));
        getMobileApp().cancelServerRequests();
        getMobileApp().clearCache();
        settingsService.setOfflineMode(!canMakeTileRequest);
        runInWebView("reloadTiles()");
    }

    /** -----------------
     * Helper Interface Extensions
     * ------------------ **/
    class MainWebViewShim extends WebViewShim {
        /**
         * The page calls these methods on a WebView bridge thread, so each one posts its work to
         * the UI thread.
         */
        public MainWebViewShim(AppService appService, Context context) {
            super(appService, context);
        }

        /**
         * Script from the base shim goes through the same guarded runInWebView path.
         */
        @Override
        protected void runJavascript(String javascript) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.runInWebView(javascript));
        }

        @JavascriptInterface
        public void openLink(String link) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.openWebpage(link));
        }

        @JavascriptInterface
        public void showAlert(String html) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.support.showAlert(html));
        }

        @JavascriptInterface
        public void startDrivingDirections(String coordinateJson) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.startDrivingDirections(coordinateJson));
        }

        @JavascriptInterface
        public void setKeepScreenOn(boolean on) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.setKeepScreenOn(on));
        }

        @JavascriptInterface
        public void shareLocation(String url, String locationJSON) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.shareLocation(url, locationJSON));
        }

        @JavascriptInterface
        public void showRecoverTrackMenu() {
            MainActivity.this.runOnUiThread(MainActivity.this::showRecoverTrackMenu);
        }

        @JavascriptInterface
        public void showTrackDetails(String trackId) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.showTrackDetails(trackId));
        }

        @JavascriptInterface
        public void captureMedia(String ownerId, String owningCollection, String mediaCollection, boolean allowMultiple, boolean allowAllMimetypes) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.mediaSupport.captureMedia(ownerId, owningCollection, mediaCollection, allowMultiple, allowAllMimetypes));
        }

        @JavascriptInterface
        public void mapLoaded() {
            MainActivity.this.runOnUiThread(MainActivity.this::mapDidLoad);
        }

        @JavascriptInterface
        public void mapCreate() {
            MainActivity.this.runOnUiThread(MainActivity.this::showNewMapDialog);
        }

        @JavascriptInterface
        public void mapOpen(String mapId) {
            // A map opened from the page goes through the link path with no auth and no fragment,
            // so presence is checked at READ level.
            MainActivity.this.runOnUiThread(() -> MainActivity.this.handleNewBookmarkLink(mapId, "", null));
        }

        @JavascriptInterface
        public void mapNotifyCanCreate(boolean canCreate) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.mapNotifyCanCreate(canCreate));
        }

        @JavascriptInterface
        public void sendSubscriptionInfoEmail(String message) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.emailSupport.sendSubscriptionInfoEmail(message, null));
        }

        @JavascriptInterface
        public void send3DSubscriptionInfoEmail(String message) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.emailSupport.sendSubscriptionInfoEmail(message, "3D"));
        }

        @JavascriptInterface
        public void saveExport(String format, String scopeParam, String folderId) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.exportMapObjects(format, scopeParam, folderId));
        }

        @JavascriptInterface
        public void launchMediaViewer(int index, int total, String mediaKey) {
            MainActivity.this.runOnUiThread(() ->
                MainActivity.this.launchMediaViewer(index, total, mediaKey)
            );
        }

        @JavascriptInterface
        public void downloadMediaFile(String ownerId, String mediaKey) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.downloadMediaFile(ownerId, mediaKey));
        }

        @JavascriptInterface
        public void setDarkLayers(boolean isDark) {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.setDarkLayers(isDark));
        }

        @JavascriptInterface
        public void toggleOffline() {
            // Flips forced-offline mode in the shared network information.
            MainActivity.this.runOnUiThread(() ->
                MainActivity.this.networkInformation.setOfflineForced(!MainActivity.this.networkInformation.isOfflineForced())
            );
        }

        @JavascriptInterface
        public void abortAppWebData(String endpointSuffix) {
            // Runs on the bridge thread without a UI hop, since it only calls the inherited
            // abortRequest.
            abortRequest(endpointSuffix);
        }

        @JavascriptInterface
        public void sendError(String message) {
            // Page errors are wrapped in WebviewException so metrics record them as exceptions.
            MainActivity.this.runOnUiThread(() -> MainActivity.this.support.metrics().logException(new WebviewException(message)));
        }

        @JavascriptInterface
        public void recordLog(String message) {
            // Page log lines go to the same metrics log as native messages.
            MainActivity.this.runOnUiThread(() -> MainActivity.this.support.metrics().log(message));
        }
    }

    /** -----------------
     * Intent Actions
     * ------------------ **/
    public static class IntentActions {
        /* Opens a dialog for creating a new bookmark from an ID */
        public static final String BOOKMARK_CREATE = "bookmark:create";

        /* Opens a loaded map for the calling activity */
        public static final String OPEN_MAP = "open/map";

        /* Opens a loaded track path on the map */
        public static final String OPEN_TRACK = "open/track";

        /* Opens a loaded geo img */
        public static final String OPEN_GEO_IMAGE = "open/geo-image";

        /* Interpret contents as a QR Code scan result */
        public static final String QR_SCAN_RESULT = "qr/scan_result";
    }
}
